package cn.uc.paysdk.common.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import cn.uc.paysdk.common.dns.UCDNSHelper;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.stub.PayServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private static final String JSON = "{\"item\":\"gold\"}";

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<Integer> mStates = new ArrayList<Integer>();
	private final Map<String, String> mParams = Collections.singletonMap("item", "gold");
	private HttpServer mServer;
	private String mPort;

	@Before
	public void setUp() throws IOException {
		Map<String, String> hosts = new HashMap<String, String>();
		for (String h : new String[] { "a", "b", "c", "d" }) {
			hosts.put(h + ".invalid", "127.0.0.1");
		}
		mServer = PayServerStub.start(0, hosts);
		mServer.createContext("/plain", ex -> {
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("plain".getBytes());
			ex.close();
		});
		mPort = String.valueOf(mServer.getAddress().getPort());
		System.setProperty("ucdns.server", "http://127.0.0.1:" + mPort + "/d");
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		System.clearProperty("ucdns.server");
	}

	private HttpConnection connection(boolean needValidData) {
		HttpConnection conn = new HttpConnection(mContext, needValidData);
		conn.setStateListener((state, domain, ip, change, desc) -> mStates.add(state));
		return conn;
	}

	private String post(HttpConnection conn, String host, String port, String path) throws IOException {
		mStates.clear();
		byte[] answer = conn.getBodyStrByPostEx("http://" + host + ":" + port + path, mParams, null);
		return answer == null ? null : new String(answer, "UTF-8");
	}

	private void assertStates(Integer... states) {
		assertEquals(Arrays.asList(states), mStates);
	}

	// https经ip请求不降为http：替身只说http，握手失败
	private void assertHttpsNotDowngraded(HttpConnection conn, String host, Integer... states) {
		mStates.clear();
		try {
			conn.getBodyStrByPostEx("https://" + host + ":" + mPort + "/pay", mParams, null);
			fail();
		} catch (IOException e) {
			assertStates(states);
		}
	}

	@Test
	public void signedPostByDomain() throws Exception {
		HttpConnection conn = connection(true);
		assertEquals(JSON, post(conn, "localhost", mPort, "/pay"));
		assertEquals(200, conn.getRespCode());
		assertStates(0, 3);
		// 非IO异常：报告后抛出，不用空ip重试
		try {
			post(conn, "localhost", "99999", "/pay");
			fail();
		} catch (IllegalArgumentException e) {
			assertStates(0, 1);
		}
	}

	@Test
	public void answerNotSignedWithKeyFailsCheck() throws Exception {
		try {
			post(connection(true), "127.0.0.1", mPort, "/plain");
			fail();
		} catch (IOException e) {
			assertStates(0, 1, 7);
		}
		assertEquals("plain", post(connection(false), "127.0.0.1", mPort, "/plain"));
		assertStates(0, 3);
	}

	@Test
	public void failedDomainFallsBackToHttpdnsIp() throws Exception {
		HttpConnection conn = connection(true);
		assertEquals(JSON, post(conn, "a.invalid", mPort, "/pay"));
		assertStates(0, 1, 5);
		assertNull(post(conn, "unknown.invalid", mPort, "/pay"));
		assertStates(0, 1, 8);
		assertHttpsNotDowngraded(conn, "d.invalid", 0, 1, 7);
	}

	@Test
	public void nextPostUsesCachedIpAndAsksAgainWhenDropped() throws Exception {
		HttpConnection conn = connection(true);
		post(conn, "b.invalid", mPort, "/pay");
		assertEquals(JSON, post(conn, "b.invalid", mPort, "/pay"));
		assertStates(0, 2, 4);
		UCDNSHelper.setUnusedIPFromCacheByHostName("b.invalid", "127.0.0.1");
		assertEquals(JSON, post(conn, "b.invalid", mPort, "/pay"));
		assertStates(0, 2, 4);
		assertHttpsNotDowngraded(conn, "b.invalid", 0, 2, 6);

		HttpServer gone = PayServerStub.start(0, Collections.<String, String> emptyMap());
		String gonePort = String.valueOf(gone.getAddress().getPort());
		post(conn, "c.invalid", gonePort, "/pay");
		gone.stop(0);
		try {
			post(conn, "c.invalid", gonePort, "/pay");
			fail();
		} catch (IOException e) {
			assertStates(0, 2, 6);
		}
	}

	@Test
	public void apnProxyTimeoutAndNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", mPort);
		try {
			assertEquals(40000, HttpConnection.getTIMEOUT(mContext));
			DefaultHttpClient client = HttpConnection.buildDefalutHttpClient(mContext, "test");
			HttpPost post = new HttpPost("http://proxied.invalid/pay");
			post.setEntity(new StringEntity("d=" + new String(NativeApi.signData(7, JSON.getBytes(), 0))));
			HttpResponse response = client.execute(post);
			assertEquals("gzip", response.getFirstHeader("Content-Encoding").getValue());
			assertArrayEquals(JSON.getBytes(), NativeApi.vaildData(7, EntityUtils.toByteArray(response.getEntity())));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertEquals(15000, HttpConnection.getTIMEOUT(mContext));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(post(connection(true), "localhost", mPort, "/pay"));
	}

	@Test
	public void oldDevicePostsThroughHttpClient() throws Exception {
		String sdk = Build.VERSION.SDK;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
		try {
			HttpConnection conn = connection(true);
			assertEquals(JSON, post(conn, "localhost", mPort, "/pay"));
			// HttpURLConnection未被使用，应答码仍是默认值
			assertEquals(500, conn.getRespCode());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
		}
	}

	@Test
	public void signingRefusesOtherKeyAndAlteredData() {
		byte[] signed = NativeApi.signData(1, JSON.getBytes(), 0);
		try {
			NativeApi.vaildData(2, signed);
			fail();
		} catch (IllegalArgumentException e) {
			// 密钥不同
		}
		signed[2] ^= 1; // 改动数据
		try {
			NativeApi.vaildData(1, signed);
			fail();
		} catch (IllegalArgumentException e) {
			// 数据被改
		}
	}
}
