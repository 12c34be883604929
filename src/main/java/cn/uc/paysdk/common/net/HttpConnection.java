/*
 * Sends form POSTs whose parameters are signed by NativeApi and returns the response body, falling
 * back from a host name to an IP-based URL when needed. getBodyStrByPostEx chooses a domain or IP
 * URL through UCDNSHelper and reports each stage to an optional StateListener.
 * getBodyByHttpClientPost signs the JSON of the parameters with a random key, sends it through
 * getBodyStrByPost and checks the reply with the same key. getBodyStrByPost picks either a fresh
 * HttpClient or the shared HttpURLConnectionWrapper by SDK level and proxy need. Per-instance
 * fields carry the cancel flag, the current client and the last response code between these calls.
 */
package cn.uc.paysdk.common.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.uc.paysdk.common.dns.UCDNSHelper;
import cn.uc.paysdk.common.dns.UCDNSLog;
import cn.uc.paysdk.common.dns.houyihttpdns.utils.LogUtil;
import cn.uc.paysdk.common.utils.APNUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.common.webtools.ParameterUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpConnection {
	private static final String CLASS_NAME = "HttpConnection";
	/**
	 * Both timeouts are in milliseconds; getTIMEOUT picks between them.
	 */
	private static final int TIMEOUT = 15000; // HTTP请求超时时间
	private static final int TIMEOUT_CMWAP = 40000; // CMWAP代理HTTP请求超时时间
	private static final String ACCEPT_ENCODING_GZIP = "gzip";
	private static final String HEADER_HOST = "Host";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String CHARSET_UTF8 = "UTF-8";
	private static final String CONTENT_TYPE_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private StateListener listener;

	private String mUserAgent = ""; // 客户端标识

	private Context mContext = null;

	private HttpURLConnectionWrapper mHttpURLConn = null;

	private HttpClient mHttpClient = null;

	// 标识当前请求是否被主动撤消
	private boolean mIsCancel = false;

	/**
	 * Starts at 500 so the value is never 200 before a response has been read; only the HttpClient
	 * path updates it.
	 */
	private int mRespCode = 500;// 应答码,，默认值非200

	/**
	 * When false, getBodyByHttpClientPost returns the raw reply without the NativeApi check.
	 */
	private boolean needValidData = true;

	/**
	 * getBodyStrByPostEx always sends CODE_START_REQ first, then one or more of these codes for
	 * the route taken; change is true only on the path where the domain request has already
	 * failed.
	 */
	public interface StateListener {
		public static final int CODE_START_REQ = 0;
		public static final int CODE_START_FAIL = 1;
		public static final int CODE_START_USE_CACHE_IP = 2;

		public static final int CODE_REQ_SUC = 3;
		public static final int CODE_REQ_CACHE_IP_SUC = 4;

		public static final int CODE_REQ_HOUYI_IP_SUC = 5;

		public static final int CODE_REQ_CACHE_IP_FAIL = 6;
		public static final int CODE_REQ_HOUYI_IP_FAIL = 7;
		public static final int CODE_GET_HOUYI_IP_FAIL = 8;

		public void onStateChange(int state, String domain, String ip,
				boolean change, String desc);

	}

	public void setStateListener(StateListener l) {
		listener = l;
	}

	public HttpConnection(Context context) {
		mContext = context;
		mHttpURLConn = new HttpURLConnectionWrapper();
	}

	public HttpConnection(Context context, boolean needValidData) {
		this(context);
		this.needValidData = needValidData;

	}

	/**
	 * 获取一个默认设置的client实例
	 * 
	 * @param context
	 *            调用者的上下文
	 * @param userAgent
	 *            要设置的UA
	 * 			
	 * @return DefaultHttpClient
	 */
	protected static DefaultHttpClient buildDefalutHttpClient(Context context,
			String userAgent) {
		// Builds a new client with its own ThreadSafeClientConnManager; the caller must shut the
		// manager down, as getBodyStrByPostHttpClient does in its finally block.
		DefaultHttpClient client = null;

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		HttpParams params = new BasicHttpParams();

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		// An empty agent keeps the library default; a null one throws NullPointerException here.
		if (userAgent.length() > 0) {
			// 设置使用标识
			HttpProtocolParams.setUserAgent(params, userAgent);
		}

		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(params,
				getTIMEOUT(context));
		// The same value is used for connect and read, so a proxied request may wait up to 40000
		// ms at each stage.
		HttpConnectionParams.setSoTimeout(params, getTIMEOUT(context));

		client = new DefaultHttpClient(cm, params);

		// 配置代理，彩信接入点等
		SSLUtils.setCertificate(context, schemeRegistry, client);

		checkAndSettingProxy(client, context);

		// Asks for gzip on every request unless the caller already set Accept-Encoding, so an
		// existing value is not overwritten.
		client.addRequestInterceptor(new HttpRequestInterceptor() {

			@Override
			public void process(HttpRequest request, HttpContext context)
					throws HttpException, IOException {
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ACCEPT_ENCODING_GZIP);
				}
			}
		});

		// Pairs with the request interceptor: replies whose Content-Encoding lists gzip, compared
		// without case, are unzipped transparently when read.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(final HttpResponse response,
					final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					return;
				}
				Header ceheader = entity.getContentEncoding();
				if (ceheader != null) {
					HeaderElement[] codecs = ceheader.getElements();
					for (int i = 0; i < codecs.length; i++) {
						if (codecs[i].getName().equalsIgnoreCase(
								ACCEPT_ENCODING_GZIP)) {
							response.setEntity(new GzipDecompressingEntity(response.getEntity()));
							// Returns after the first gzip element so the entity is never wrapped
							// twice.
							return;
						}
					}
				}
			}
		});

		return client;

	}

	/**
	 * 检查当前是否需要设置代理，如需要则替换代理
	 * 
	 * @param client
	 *            DefaultHttpClient
	 * @param context
	 *            调用者的上下文
	 */
	private static void checkAndSettingProxy(DefaultHttpClient client,
			Context context) {
		// The proxy is set only when APNUtil reports one is needed and gives a non-null address;
		// otherwise the route stays direct.
		if (APNUtil.needSetProxy(context)) {
			// 需要强制设置代理
			String proxy = APNUtil.getApnProxyIP(context);
			if (proxy != null) {
				HttpHost proxyHost = new HttpHost(proxy, APNUtil
						.getApnPortInt(context));
				client.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
		}
	}

	/*
	 * HTTP通用接口(生成客户的需要的parms)
	 */
	private byte[] getBodyByHttpClientPost(String host, String paramsUrl,
			Map<String, String> params) throws ClientProtocolException,
			IOException, NullPointerException {
		// The whole parameter map is serialized to JSON before signing, so key order in the body
		// follows JSONObject.
		JSONObject jsonObj = new JSONObject(params);

		// The key is in the range 0 to 10000000 inclusive and must be kept, because the same value
		// is passed to vaildData to check the reply.
		int signKey = new Random().nextInt(10000001);
		byte[] signSrc = NativeApi.signData(signKey, jsonObj.toString().getBytes(CHARSET_UTF8),
				0);
		Map<String, String> single_param = new HashMap<String, String>();
		if (signSrc != null) {
			// Every caller parameter is replaced by one form field named d holding the signed
			// bytes as a UTF-8 string.
			single_param.put("d", new String(signSrc, CHARSET_UTF8));
		} else {
			throw new NullPointerException("sign parameter occur error!");
		}

		byte[] resData = getBodyStrByPost(host, paramsUrl, single_param);

		// An empty or null reply returns null without validation; getBodyStrByPostEx then passes
		// that null on as a success.
		if (resData == null || resData.length <= 0) {
			return null;
		}

		if (!needValidData) {
			return resData;
		}

		// Any Throwable from validation becomes an IOException, so getBodyStrByPostEx treats a bad
		// reply like a network failure and marks the IP as unused.
		try {
			resData = NativeApi.vaildData(signKey, resData);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new IOException("data is invalid");
		}

		return resData;
	}

	/*
	 * HTTP POST.(non-encode) 如果在参数比较大，因为中文编码长度大约是单字符的3倍关系，一般情况下，不建议使用
	 */
	private byte[] getBodyStrByPost(String host, String hostHttp,
			Map<String, String> params) throws ClientProtocolException,
			IOException {

		byte[] byteData = null;
		// Routing: below SDK 9 with a proxy, or at SDK 7 and below, the HttpClient path is used;
		// otherwise the wrapper is used. For example, SDK 8 without a proxy uses the wrapper, and
		// SDK 8 with a proxy uses HttpClient.
		if (Integer.parseInt(Build.VERSION.SDK) < 9) {
			if (APNUtil.needSetProxy(mContext)) {
				byteData = getBodyStrByPostHttpClient(mContext, hostHttp,
						params);
			} else if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
				byteData = getBodyStrByPostHttpClient(mContext, hostHttp,
						params);
			} else {
				byteData = mHttpURLConn.getBodyStrByPostHttpUrlConnection(
						mContext, hostHttp, ParameterUtil.mapToUrl(params)
								.getBytes());
			}
		} else {
			byteData = mHttpURLConn.getBodyStrByPostHttpUrlConnection(mContext,
					hostHttp, ParameterUtil.mapToUrl(params).getBytes());
		}
		return byteData;
	}

	/**
	 * 使用HttpClient Post方式请求网络
	 * 
	 * @param tContext
	 *            调用者上下文
	 * @param hostWithPath
	 *            要请求的地址
	 * @param params
	 *            请求参数
	 * @return 请求返回值
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private byte[] getBodyStrByPostHttpClient(Context tContext,
			String hostWithPath, Map<String, String> params)
			throws ClientProtocolException, IOException {

		// 设置默认的返回值(出现异常后调用方认为用户主动放弃请求)
		byte[] postData = null;

		// With no network the method returns null without building a client.
		if (!APNUtil.isNetworkAvailable(tContext)) {
			return null;
		}

		try {
			// A new client is built for every call and stored in mHttpClient so the finally block
			// can shut it down.
			mHttpClient = buildDefalutHttpClient(tContext, mUserAgent);
			HttpPost httpPost = new HttpPost(hostWithPath);

			httpPost.setHeader(HEADER_ACCEPT_ENCODING, CONTENT_TYPE_X_WWW_FORM_URLENCODED);
			String hostName = UCDNSHelper.getHostName(hostWithPath);
			if (!TextUtils.isEmpty(hostName)) {
				httpPost.setHeader(HEADER_HOST, hostName);
			}
			// 构造最简单的字符串数据
			List<NameValuePair> reqParams = new ArrayList<NameValuePair>();

			// A null map yields an empty form body.
			if (params != null) {
				Set<String> keys = params.keySet();
				for (String k : keys) {
					reqParams.add(new BasicNameValuePair(k, params.get(k)));
				}
			}
			httpPost.setEntity(new UrlEncodedFormEntity(reqParams, CHARSET_UTF8));
			// 如果调用cancel方法则不再执行业务请求
			if (!mIsCancel) {
				// 执行Post方法
				HttpResponse response = mHttpClient.execute(httpPost);
				// The body is read before the status code, so if reading fails mRespCode keeps its
				// earlier value.
				postData = EntityUtils.toByteArray(response.getEntity());
				mRespCode = response.getStatusLine().getStatusCode();// 应答码
			} else
				postData = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();

			if (mIsCancel) {
				postData = null;
				LogUtil.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
			} else {
				throw e;
			}

		} catch (IOException e) {
			e.printStackTrace();

			if (mIsCancel) {
				postData = null;
				LogUtil.d("getBodyStrByPostHttpClient", "主动断开HTTP连接");
			} else {
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A cancel always wins: even a completed response is dropped.
			if (mIsCancel)
				postData = null;

			if (mHttpClient != null) {
				// 注意：一定要释放每次请求的HttpClient，这里为了避免内存泄露，终止连接管理器并释放与之有关的所有资源，包括shutdown响应的连接。
				mHttpClient.getConnectionManager().shutdown();
			}
			// Resetting the flag here means one cancel affects only the request in progress.
			mIsCancel = false;
			mHttpClient = null;
		}

		return postData;

	}

	/**
	 * 判断当前网络类型，获取HTTP连接超时时间
	 * @param tContext
	 * @return
	 */
	public static int getTIMEOUT(Context tContext) {
		// Example: when APNUtil.needSetProxy is true the result is 40000, otherwise 15000.
		int time = TIMEOUT;
		if (APNUtil.needSetProxy(tContext))
			time = TIMEOUT_CMWAP;
		return time;
	}

	private void notifyState(int code, String domain, String ip, boolean change, String desc) {
		if (listener != null) {
			listener.onStateChange(code, domain, ip, change, desc);
		}
	}

	/**
	 * UC加密访问网络POST方法，增加了智能DNS解析；
	 * @param hostStr http地址
	 * @param params 请求参数
	 * @param ucdnsLog
	 * @return http返回结果
	 * @throws ClientProtocolException
	 * @throws IOException
	 */

	public byte[] getBodyStrByPostEx(String hostStr, Map<String, String> params, UCDNSLog ucdnsLog)
			throws ClientProtocolException, IOException {

		String ip = null;
		String hostName = UCDNSHelper.getHostName(hostStr);

		// For a host marked to use an IP, a cached IP URL is tried first; if the cache has none, a
		// new IP is requested and made into a URL.
		if (UCDNSHelper.needUserIp(hostName)) {
			// 1.判断当前域名，是否已经失败过一次走HTTPDNS
			// true,本地缓存或者服务器返回非法ip，则使用IP方式
			// false,正常域名请求
			// 此处逻辑应该封装到helper中去
			ip = UCDNSHelper.replaceHostURLToIpURL(hostStr);
			if (TextUtils.isEmpty(ip)) {
				// 域名之前失败过一次，并以本地缓存当前有效的情况为空，则首先请求给出需要新的uchostip
				ip = UCDNSHelper.replaceHostURLToIpURL(hostStr, UCDNSHelper.requestUCDNSForIP(hostName));
			}

		}

		notifyState(StateListener.CODE_START_REQ, hostStr, "", false, "");

		// The IP route gets a single attempt; on IOException that IP is marked unused for the host
		// and the error is rethrown, so the next call will not pick it from the cache.
		if (!TextUtils.isEmpty(ip)) {
			// 2.使用IP方式进行请求
			// true,本地缓存或者服务器返回非法ip，则使用IP方式
			// false,正常域名请求
			notifyState(StateListener.CODE_START_USE_CACHE_IP, hostStr, ip, false, "");
			try {
				LogUtil.d("HTTPDNS_API", "getBodyStrByPostEx 使用后羿缓存的ip：" + ip);
				byte[] _returnData = getBodyByHttpClientPost(hostStr, ip, params);
				notifyState(StateListener.CODE_REQ_CACHE_IP_SUC, hostStr, "", false, "");

				return _returnData;
			} catch (IOException e) {
				UCDNSHelper.setUnusedIPFromCacheByHostName(UCDNSHelper.getHostName(hostStr),
						UCDNSHelper.getHostName(ip));
				notifyState(StateListener.CODE_REQ_CACHE_IP_FAIL, hostStr, "", false, "");
				throw e;
			}
		} else {
			// Domain route: the URL is sent as given and, on success, the reply is returned at
			// once.
			try {
				// 1.正常域名请求
				// true,本地缓存或者服务器返回非法ip，则使用IP方式
				// false,正常域名请求
				LogUtil.d("HTTPDNS_API", "getBodyStrByPostEx 使用域名访问：" + hostStr);
				byte[] _returnData = getBodyByHttpClientPost(hostStr, hostStr, params);

				notifyState(StateListener.CODE_REQ_SUC, hostStr, "", false, "");

				return _returnData;
			} catch (IOException e) {
				e.printStackTrace();

				Log.w(CLASS_NAME, " " + e.getMessage());

				notifyState(StateListener.CODE_START_FAIL, hostStr, "", true, e.getMessage());

				//如果出现问题，则通过服务器获取
				ip = UCDNSHelper.requestUCDNSForIP(UCDNSHelper.getHostName(hostStr));// 第一次访问出现IO异常，才返回
				if (TextUtils.isEmpty(ip)) {
					notifyState(StateListener.CODE_GET_HOUYI_IP_FAIL, hostStr, "", true,
							e.getMessage());
					return null;
				}
			} catch (Exception e) {
				notifyState(StateListener.CODE_START_FAIL, hostStr, "", false, e.getMessage());
				throw e;
			}

			try {
				ip = UCDNSHelper.replaceHostURLToIpURL(hostStr, ip);
				LogUtil.d("HTTPDNS_API", "getBodyStrByPostEx 域名失败使用后羿ip：" + ip);
				byte[] _returnData = getBodyByHttpClientPost(hostStr, ip, params);
				// After the IP retry succeeds, the host is flagged so later calls take the IP
				// route first.
				UCDNSHelper.setNeedUserIp(UCDNSHelper.getHostName(hostStr), true);

				notifyState(StateListener.CODE_REQ_HOUYI_IP_SUC, hostStr, "", true, "");

				return _returnData;
			} catch (IOException e) {
				// Failure here marks the IP unused and rethrows, so the caller sees the second
				// attempt's error, not the first.
				UCDNSHelper.setUnusedIPFromCacheByHostName(UCDNSHelper.getHostName(hostStr),
						UCDNSHelper.getHostName(ip));
				notifyState(StateListener.CODE_REQ_HOUYI_IP_FAIL, hostStr, "", true, "");
				LogUtil.d("HTTPDNS_API", "getBodyStrByPostEx ,无效ip，标记一下：" + ip);
				throw e;
			}
		}
	}

	public int getRespCode() {
		// The constructors always create the wrapper, so this returns the wrapper's code;
		// mRespCode is returned only when the wrapper is null.
		if (mHttpURLConn != null) {
			return mHttpURLConn.getHttpRespCode();
		}

		return mRespCode;
	}

	/**
	 * Wraps an entity so reads go through GZIPInputStream and callers get decompressed bytes.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			// Each call opens a new gzip stream over the wrapped content, so callers should read
			// it only once.
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// -1 means unknown, because the decompressed size cannot be known from the compressed
			// Content-Length.
			return -1;
		}
	}
}
