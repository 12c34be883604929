package cn.uc.paysdk.example;

import cn.uc.paysdk.common.net.HttpConnection;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 示例（非测试）：像应用一样用HttpConnection发送签名POST。
 * mvn -q surefire:test -Dtest=PostExample -Durl=URL[,URL...] -Ducdns.server=URL -Dparams=k=v,k=v
 */
@RunWith(RobolectricTestRunner.class)
public class PostExample {
	@Test
	public void post() throws Exception {
		HttpConnection conn = new HttpConnection(RuntimeEnvironment.getApplication());
		conn.setStateListener(new HttpConnection.StateListener() {
			@Override
			public void onStateChange(int state, String domain, String ip, boolean change, String desc) {
				System.out.println("state " + state + " " + domain + " ip=" + ip + " change=" + change + " " + desc);
			}
		});
		Map<String, String> params = new HashMap<String, String>();
		for (String kv : System.getProperty("params", "").split(",")) {
			if (kv.contains("=")) {
				params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
		}
		for (String url : System.getProperty("url", "").split(",")) {
			byte[] answer = conn.getBodyStrByPostEx(url, params, null);
			System.out.println("answer " + (answer == null ? null : new String(answer, "UTF-8"))
					+ " code " + conn.getRespCode());
		}
	}
}
