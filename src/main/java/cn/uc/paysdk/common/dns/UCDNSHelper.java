package cn.uc.paysdk.common.dns;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * HTTPDNS客户端：向HTTPDNS服务器(系统属性ucdns.server)查询域名的ip并缓存
 */
public class UCDNSHelper {
	private static final int TIMEOUT = 15000;

	// 域名 -> {ip, 过期时间}
	private static final Map<String, Object[]> mIpCache = Collections
			.synchronizedMap(new HashMap<String, Object[]>());

	// 需要直接使用ip请求的域名
	private static final Set<String> mUseIpHosts = Collections
			.synchronizedSet(new HashSet<String>());

	public static String getHostName(String url) {
		try {
			return new URL(url).getHost();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 向HTTPDNS服务器请求域名的ip，缓存到ttl过期；失败返回null
	 */
	public static String requestUCDNSForIP(String hostName) {
		String server = System.getProperty("ucdns.server");
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(hostName)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(server + "?host="
					+ URLEncoder.encode(hostName, "UTF-8")).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
			JSONObject json = new JSONObject(data.toString("UTF-8"));
			String ip = json.getJSONArray("ips").getString(0);
			long expire = System.currentTimeMillis() + json.getLong("ttl") * 1000;
			mIpCache.put(hostName, new Object[] { ip, expire });
			return ip;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 用缓存中有效的ip替换url的域名；无有效ip返回null
	 */
	public static String replaceHostURLToIpURL(String url) {
		String hostName = getHostName(url);
		Object[] entry = hostName == null ? null : mIpCache.get(hostName);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			return null;
		}
		return replaceHostURLToIpURL(url, (String) entry[0]);
	}

	/**
	 * 用ip替换url的域名，端口、路径和参数不变
	 */
	public static String replaceHostURLToIpURL(String url, String ip) {
		if (TextUtils.isEmpty(ip)) {
			return null;
		}
		try {
			URL u = new URL(url);
			return new URL(u.getProtocol(), ip, u.getPort(), u.getFile()).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean needUserIp(String hostName) {
		return mUseIpHosts.contains(hostName);
	}

	public static void setNeedUserIp(String hostName, boolean need) {
		if (need) {
			mUseIpHosts.add(hostName);
		} else {
			mUseIpHosts.remove(hostName);
		}
	}

	/**
	 * ip不可用，从缓存中删除，下次重新请求服务器
	 */
	public static void setUnusedIPFromCacheByHostName(String hostName, String ip) {
		Object[] entry = hostName == null ? null : mIpCache.get(hostName);
		if (entry != null && entry[0].equals(ip)) {
			mIpCache.remove(hostName);
		}
	}
}
