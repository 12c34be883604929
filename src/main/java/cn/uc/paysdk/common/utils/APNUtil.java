package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

public class APNUtil {
	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 移动网络且系统设置了HTTP代理（如WAP接入点）时需要设置代理
	 */
	public static boolean needSetProxy(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& getApnProxyIP(context) != null;
	}

	public static String getApnProxyIP(Context context) {
		return Proxy.getDefaultHost();
	}

	public static int getApnPortInt(Context context) {
		int port = Proxy.getDefaultPort();
		return port > 0 ? port : 80;
	}
}
