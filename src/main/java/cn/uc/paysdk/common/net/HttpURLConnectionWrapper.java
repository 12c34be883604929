package cn.uc.paysdk.common.net;

import android.content.Context;

import cn.uc.paysdk.common.utils.APNUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionWrapper {
	private int mRespCode = 500; // 应答码，默认值非200

	/**
	 * 使用HttpURLConnection Post方式请求网络
	 * 
	 * @return 应答内容；无网络时为null
	 */
	public byte[] getBodyStrByPostHttpUrlConnection(Context context,
			String url, byte[] body) throws IOException {
		if (!APNUtil.isNetworkAvailable(context)) {
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int timeout = HttpConnection.getTIMEOUT(context);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			mRespCode = conn.getResponseCode();
			InputStream in = mRespCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				data.write(buf, 0, n);
			}
			return data.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	public int getHttpRespCode() {
		return mRespCode;
	}
}
