package cn.uc.paysdk.common.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 请求签名（原为native库，这里用纯Java实现，只用java.*，stubs也可用）。
 * 签名格式：key:base64(data):md5(key:data)
 */
public class NativeApi {
	private static final Charset ASCII = Charset.forName("US-ASCII");

	/**
	 * 用key对data签名，mode目前只有0
	 */
	public static byte[] signData(int key, byte[] data, int mode) {
		return (key + ":" + Base64.getEncoder().encodeToString(data) + ":"
				+ digest(key, data)).getBytes(ASCII);
	}

	/**
	 * 校验signed是否由signData用同一key签出，是则返回原数据，否则抛异常
	 */
	public static byte[] vaildData(int key, byte[] signed) {
		String[] parts = new String(signed, ASCII).split(":", -1);
		if (parts.length != 3 || !parts[0].equals(String.valueOf(key))) {
			throw new IllegalArgumentException("sign key mismatch");
		}
		byte[] data = Base64.getDecoder().decode(parts[1]);
		if (!digest(key, data).equals(parts[2])) {
			throw new IllegalArgumentException("sign digest mismatch");
		}
		return data;
	}

	private static String digest(int key, byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((key + ":").getBytes(ASCII));
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
