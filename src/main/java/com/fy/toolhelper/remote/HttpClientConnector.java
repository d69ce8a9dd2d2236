/*
 * Sends GET, POST, PUT and DELETE requests through one pooled Apache HttpClient and one shared
 * HttpClientContext whose cookie store keeps cookies across every call made on the same instance.
 * Each public method builds its URL with handleRequestUrl (optional resolver hook, then "{?}"
 * placeholder substitution, then parameters as a query string), attaches a body for POSTs and
 * hands off to excuteRequest. excuteRequest turns "#"-prefixed keys into headers and "="-prefixed
 * keys into timeouts, runs the resolver's pre-request hook, executes, and passes the response to
 * the response hook and the result resolver before releasing the connection. Keys starting with
 * "=", "#", "%" or "&" are never sent as ordinary form or query fields.
 */
package com.fy.toolhelper.remote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.config.RequestConfig.Builder;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "deprecation" })
public final class HttpClientConnector implements IHttpClientConnector {
	private static final Logger LOG = LoggerFactory.getLogger(HttpClientConnector.class);

	public final static String ENCODE_CHARSET = "utf-8";

	// Checked against the execution count the retry handler receives, which counts the first
	// attempt, so a request runs at most three times in all.
	private static final int MAX_RETRY_TIMES = 3; // 实现重发的次数

	private static final String CONFIG_PARAM_PREFIX = "=";	// 请求开关：=开头自动放入请求配置
	private static final String HEADER_PARAM_PREFIX = "#";	// 请求开关：#开头自动放入HEADER里面, 后面部分作为head的key，value部分作为值
	private static final String HIDDEN_PARAM_PREFIX = "%"; 	// 开关：%开头的参数不作为请求参数传递
	private static final String QUERY_PARAM_PREFIX = "&";	// 强制是queryParams，而不是上下文路由的参数

	// Built once in the constructor and reused by every request, so all calls share the connection
	// pool and the retry handler.
	private final HttpClient httpClient;
	// Passed to every execute call, so cookies set by one response are sent on later requests from
	// this instance; it is also the context handed to the resolver hooks.
	private final HttpClientContext context;

	public HttpClientConnector() {
		// At most 200 pooled connections in total and 20 to any single route.
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(200);
		connManager.setDefaultMaxPerRoute(20);

		// The checks run top to bottom and the first match decides. The count limit comes first,
		// so even a dropped connection is not retried once three executions have happened.
		HttpRequestRetryHandler handler = new HttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (executionCount >= MAX_RETRY_TIMES) { // 如果超过最大重试次数，那么就不要继续了
					return false;
				}
				LOG.debug("进入重试回调处理, 当前次数: {}", executionCount);
				if (exception instanceof NoHttpResponseException) { // 如果服务器丢掉了连接，那么就重试
					LOG.error("服务器丢失连接将重试, 错误信息为: ", exception);
					return true;
				}
				if (exception instanceof SocketException && "Connection reset".equals(exception.getMessage())) { // 如果服务器断开连接，重试
					LOG.error("服务器断开连接将重试, 错误信息为: ", exception);
					return true;
				}
				// SSLHandshakeException is a subclass of SSLException, so the later SSLException
				// check would also reject it.
				if (exception instanceof SSLHandshakeException) { // 不要重试SSL握手异常
					return false;
				}
				// Socket and connect timeouts are InterruptedIOException subclasses, so they land
				// here and are not retried.
				if (exception instanceof InterruptedIOException) { // 超时
					return false;
				}
				if (exception instanceof UnknownHostException) { // 目标服务器不可达
					return false;
				}
				if (exception instanceof ConnectException) { // 连接被拒绝
					return false;
				}
				if (exception instanceof SSLException) { // SSL握手异常
					return false;
				}
				// Any other IOException is retried only for requests without an entity. Among the
				// requests built here, GET and DELETE qualify; POST and PUT enclose an entity and
				// are not retried.
				HttpClientContext clientContext = HttpClientContext.adapt(context);
				HttpRequest request = clientContext.getRequest();
				if (!(request instanceof HttpEntityEnclosingRequest)) { //如果请求是幂等的，就再次尝试
					LOG.error("请求出现错误将重试, 错误信息为: ", exception);
					return true;
				}
				return false;
			}
		};

		// Cookies live in the context rather than the client, so they are only kept because the
		// same context is passed on each execute.
		this.httpClient = HttpClients.custom().setRetryHandler(handler).setConnectionManager(connManager).build();
		this.context = HttpClientContext.create();

		CookieStore cookieStore = new BasicCookieStore();
		this.context.setCookieStore(cookieStore);
	}

	@Override
	public <T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests)
			throws Exception {
		// Passes null params, so only the rest values shape the URL and no header or timeout keys
		// apply.
		return this.doGet(process, result, url, null, rests);
	}

	@Override
	public <T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		// With true, every ordinary parameter is encoded into the query string; GET sends no body.
		HttpGet httpGet = new HttpGet(this.handleRequestUrl(process, url, params, true, rests));

		return this.excuteRequest(process, result, httpGet, params, rests);
	}

	@Override // param中有key值为null时，其值作为消息体传递
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		// With false, only "&"-prefixed keys go into the URL; the remaining ordinary keys go into
		// the body below.
		HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));

		if (params != null) {
			// When the null key is present, its value alone becomes the body and must be a String
			// or the cast throws; other ordinary keys are then not sent at all, though "#", "="
			// and "&" keys still take effect.
			if (params.containsKey(null)) { // 作为消息体传递
				httpPost.setEntity(new StringEntity((String) params.get(null), ENCODE_CHARSET));
			} else {
				// Form fields come from transferParams, which drops prefixed keys and entries with
				// null keys or values.
				httpPost.setEntity(new UrlEncodedFormEntity(this.transferParams(params), ENCODE_CHARSET));
			}
		}

		return this.excuteRequest(process, result, httpPost, params, rests);
	}

	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, InputStream file,
			Map<String, Object> params, String... rests) throws Exception {
		if (fileKey == null || file == null) {
			throw new Exception("文件的KEY值或者文件的二进制内容不能为空！");
		}
		this.assertResultResolverNotNull(result);
		HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setCharset(Charset.forName(ENCODE_CHARSET));
		// The stream is added as-is and read when the entity is written during execute.
		entityBuilder.addBinaryBody(fileKey, file);
		if (params != null) {
			ContentType utf8TextContentType = ContentType.create("text/plain", Charset.forName(ENCODE_CHARSET));
			for (Entry<String, Object> entry: params.entrySet()) {
				// Prefixed keys are not filtered here, so a "#" or "=" entry becomes a text part
				// as well as a header or timeout setting in excuteRequest.
				if (entry.getKey() != null && entry.getValue() != null) {
					entityBuilder.addTextBody(entry.getKey(), entry.getValue().toString(), utf8TextContentType);
				}
			}
		}
		httpPost.setEntity(entityBuilder.build());

		return this.excuteRequest(process, result, httpPost, params, rests);
	}

	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, File file,
			Map<String, Object> params, String... rests) throws Exception {
		if (fileKey == null || file == null) {
			throw new Exception("文件的KEY值或者文件的二进制内容不能为空！");
		}
		this.assertResultResolverNotNull(result);
		HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setCharset(Charset.forName(ENCODE_CHARSET));
		entityBuilder.addPart(fileKey, new FileBody(file));
		if (params != null) {
			ContentType utf8TextContentType = ContentType.create("text/plain", Charset.forName(ENCODE_CHARSET));
			for (Entry<String, Object> entry: params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					entityBuilder.addTextBody(entry.getKey(), entry.getValue().toString(), utf8TextContentType);
				}
			}
		}
		httpPost.setEntity(entityBuilder.build());

		return this.excuteRequest(process, result, httpPost, params, rests);
	}

	@Override
	public <T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, File> files,
			Map<String, Object> params, String... rests) throws Exception {
		// A null map throws a NullPointerException here; a map whose values are all null passes
		// this check, and the loop below then adds no file part.
		if (files.isEmpty()) {
			throw new Exception("文件的KEY值或者文件的二进制内容不能为空！");
		}
		this.assertResultResolverNotNull(result);
		HttpPost httpPost = new HttpPost(this.handleRequestUrl(process, url, params, false, rests));

		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		for (String fileName: files.keySet()) {
			File file = files.get(fileName);
			if(file == null) {
				continue;
			}
			entityBuilder.addPart(fileName, new FileBody(file));
		}
		if (params != null) {
			ContentType utf8TextContentType = ContentType.create("text/plain", Charset.forName(ENCODE_CHARSET));
			for (Entry<String, Object> entry: params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					entityBuilder.addTextBody(entry.getKey(), entry.getValue().toString(), utf8TextContentType);
				}
			}
		}
		httpPost.setEntity(entityBuilder.build());

		return this.excuteRequest(process, result, httpPost, params, rests);
	}

	@Override
	public <T> T doPut(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params, String... rests)
			throws Exception {
		this.assertResultResolverNotNull(result);
		// With true, ordinary parameters go into the query string; no entity is set, so the PUT
		// carries no body.
		HttpPut httpPut = new HttpPut(this.handleRequestUrl(process, url, params, true, rests));

		return this.excuteRequest(process, result, httpPut, params, rests);
	}

	@Override
	public <T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception {
		// Same as the GET overload: null params, so only rests affect the URL.
		return this.doDelete(process, result, url, null, rests);
	}

	@Override
	public <T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception {
		this.assertResultResolverNotNull(result);
		HttpDelete httpDelete = new HttpDelete(this.handleRequestUrl(process, url, params, true, rests));

		return this.excuteRequest(process, result, httpDelete, params, rests);
	}

	private void assertResultResolverNotNull(IHttpResultResolver<?> result) {
		if (result == null) {
			throw new IllegalArgumentException("HttpClient请求时结果处理器不能为null");
		}
	}

	// The resolver sees the raw template first and may rewrite it before placeholders are filled.
	// Example: "/users/{?}/roles", rests ["7"], params {"page":1,"%x":2}, isParamsInUrl true gives
	// "/users/7/roles?page=1".
	private String handleRequestUrl(IHttpProcessResolver process, String url, Map<String, Object> params, boolean isParamsInUrl,
			String... rests) throws Exception {
		if (process != null) {
			url = process.resolveRequestUrl(url, params, rests);
		}

		url = this.resolveRestUrl(url, rests);
		if(params != null) {
			if (isParamsInUrl) {
				url = this.resolveParamsInUrl(url, params);
			} else {
				url = this.resolveForceQueryParamsInUrl(url, params);
			}
		}
		return url;
	}

	// Headers and timeouts are applied before the pre-request hook, so the hook can see or
	// override them on the request.
	private <T> T excuteRequest(IHttpProcessResolver process, IHttpResultResolver<T> result, HttpRequestBase request,
			Map<String, Object> params, String... rests) throws Exception {

		this.resolveSpecialParams(request, params); // HEADER相关处理
		this.resolveSpecialConfig(request, params); // connectionTimeout、connectionRequestTimeout、socketTimeout相关处理
		if (process != null) {
			process.resolveRequestContext(this.context, request, params, rests); // 请求的前置处理
		}

		// 发送请求
		LOG.debug("发起请求");
		HttpResponse response = this.httpClient.execute(request, this.context);
		// The response hook and the result handler run before the connection is released, so they
		// can still read the response entity. The finally block returns the connection to the pool
		// even if either throws.
		try {
			if (process != null) {
				process.resolveResponse(request, response); // 收到请求的相应处理，此步骤，用户不要使用InputStream流
			}
			LOG.debug("接收到响应: {}", response.getClass().toGenericString());
			return result.handleResult(this.context, request, response);
		} finally {
			// Releasing the connection and closing the response both run even when the resolver or
			// handler throws, so pooled connections are not held after a failure.
			request.releaseConnection();
			if (response != null && (response instanceof CloseableHttpResponse)) {
				LOG.debug("释放资源");
				((CloseableHttpResponse)response).close();
			}
		}
	}

	// Each rest value replaces the first remaining "{?}", scanning from the start every time.
	// Example: "/a/{?}/b/{?}" with ["1","2"] gives "/a/1/b/2". More rest values than placeholders
	// throws; extra placeholders stay in the URL. A rest value containing "{?}" is itself replaced
	// on the next pass.
	private String resolveRestUrl(String targetUrl, String... rests) throws Exception {
		if (targetUrl == null || targetUrl.isEmpty()) {
			throw new Exception("请求的URL路径不能为空!");
		}
		if (rests == null || rests.length <= 0) {
			return targetUrl;
		}

		StringBuilder url = new StringBuilder(targetUrl);
		// Matches the literal three characters "{?}".
		Pattern pattern = Pattern.compile("\\{\\?\\}");
		for (int i = 0; i < rests.length; i += 1) { // 动态获取restUrl的占位符替换
			Matcher matcher = pattern.matcher(url);
			if (matcher.find() == false) {
				throw new Exception("restful url 格式和传入参数的个数不匹配");
			}
			url.replace(matcher.start(), matcher.end(), rests[i]);
		}

		return url.toString();
	}

	private String resolveParamsInUrl(String url, Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		// An existing query string is extended with "&" instead of starting a second "?".
		if (url.contains("?")) { // 已经存在?
			return url + "&" + URLEncodedUtils.format(this.transferParams(params), ENCODE_CHARSET);
		}
		return url + "?" + URLEncodedUtils.format(this.transferParams(params), ENCODE_CHARSET);
	}

	// Lets body-carrying requests still put selected keys in the URL. Example:
	// {"&ts":5,"name":"a"} adds "?ts=5" to the URL while name goes into the body. Once the prefix
	// is stripped the copied key no longer starts with "&", so transferParams keeps it when
	// encoding the URL.
	private String resolveForceQueryParamsInUrl(String url, Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}

		Map<String, Object> forceQueryParams = new HashMap<String, Object>(params.size());
		for (String key: params.keySet()) {
			if (key == null || !key.startsWith(QUERY_PARAM_PREFIX)) { // the null key holds the body
				continue;
			}
			forceQueryParams.put(key.replaceFirst(QUERY_PARAM_PREFIX, ""), params.get(key));
		}

		if (forceQueryParams.isEmpty()) {
			return url;
		}

		return this.resolveParamsInUrl(url, forceQueryParams);
	}

	private void resolveSpecialParams(HttpRequest request, Map<String, Object> params) {
		if(params == null || params.isEmpty()) {
			return;
		}

		for(Entry<String, Object> entry: params.entrySet()) {
			// "#Accept" with value "text/html" adds the header Accept: text/html. addHeader
			// appends, so an existing header of that name is kept alongside it. A null value is skipped.
			if(entry.getKey() != null && entry.getValue() != null && entry.getKey().startsWith(HEADER_PARAM_PREFIX)) {
				request.addHeader(new BasicHeader(entry.getKey().replaceFirst(HEADER_PARAM_PREFIX, ""), entry.getValue().toString()));
			}
		}
	}

	// A key only takes effect when its lowercased name after "=" exactly matches a case label,
	// e.g. "=connectionTimeout" with "3000" sets a 3000 ms connect timeout. Any "=" key, even an
	// unknown one, creates a builder, and the built config replaces the request's config, leaving
	// unset fields at RequestConfig defaults.
	private void resolveSpecialConfig(HttpRequestBase request, Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return;
		}

		int value;
		Builder builder = null;
		for (Entry<String, Object> entry : params.entrySet()) {
			if(entry.getKey() == null || !entry.getKey().startsWith(CONFIG_PARAM_PREFIX)) {
				continue;
			}
			if (builder == null) {
				builder = RequestConfig.custom();
			}
			
			// The value's toString is parsed as an int before the name is checked, so a
			// non-numeric value throws NumberFormatException and a null value throws
			// NullPointerException.
			value = Integer.valueOf(entry.getValue().toString());
			switch (entry.getKey().replace(CONFIG_PARAM_PREFIX, "").toLowerCase()) {
				case "connectiontimeout": { // 连接超时时间
					builder.setConnectTimeout(value); // 0表示不超时
					break;
				}
				case "connectionrequesttimeout": { // 请求超时
					builder.setConnectionRequestTimeout(value); // 同上
					break;
				}
				case "sokettimeout": { // 读取超时
					builder.setSocketTimeout(value); // 0表示不超时
					break;
				}
			}
		}

		if (builder != null) {
			request.setConfig(builder.build());
		}
	}

	// Values are sent via toString; entries with a null key or value, and keys with any of the
	// four prefixes, are left out.
	private List<NameValuePair> transferParams(Map<String, Object> params) {
		List<NameValuePair> parameters = new ArrayList<>();
		for (Entry<String, Object> entry: params.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) continue;
			if (entry.getKey().startsWith(CONFIG_PARAM_PREFIX) || entry.getKey().startsWith(HEADER_PARAM_PREFIX)
					|| entry.getKey().startsWith(HIDDEN_PARAM_PREFIX) || entry.getKey().startsWith(QUERY_PARAM_PREFIX)) {
				continue;
			}

			parameters.add(new BasicNameValuePair(this.formatParamKey(entry.getKey()), entry.getValue().toString()));
		}

		return parameters;
	}

	// Lets a key start with a literal "#" or "%": "\#tag" does not start with "#", so it passes
	// the filter in transferParams and is sent as "#tag". Every occurrence in the key is
	// unescaped, not only the leading one.
	private String formatParamKey(String paramKey) {
		return paramKey.replace("\\#", "#").replace("\\%", "%");
	}
}
