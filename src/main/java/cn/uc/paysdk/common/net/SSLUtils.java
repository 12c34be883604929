package cn.uc.paysdk.common.net;

import android.content.Context;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class SSLUtils {
	/**
	 * 注册https，使用系统信任的证书
	 */
	public static void setCertificate(Context context,
			SchemeRegistry schemeRegistry, DefaultHttpClient client) {
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory
				.getSocketFactory()));
	}
}
