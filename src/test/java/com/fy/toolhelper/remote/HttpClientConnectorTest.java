/*
 * Tests HttpClientConnector against a Jetty server on a free loopback port. Its echo servlet
 * answers in JSON with the method, path, query, X-Token and Cookie headers, and with either the
 * multipart parts or the raw body. JSON_RESULT parses that echo and adds the status code, so each
 * test asserts on what went over the wire. JUnit makes a new instance for each test, so each test
 * gets a fresh connector.
 */
package com.fy.toolhelper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fy.toolhelper.example.ExampleHost;

public class HttpClientConnectorTest {

	/** Echoes what it received as JSON; /login sets a cookie, /slow answers after a second. */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// /slow answers only after one second, giving the timeout test something to cut off;
			// the interrupt flag is restored if the sleep is interrupted.
			if (request.getRequestURI().equals("/slow")) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (request.getRequestURI().equals("/login")) {
				response.addCookie(new Cookie("sid", "abc"));
			}
			JSONObject echo = new JSONObject(true);
			echo.put("method", request.getMethod());
			echo.put("path", request.getRequestURI());
			echo.put("query", request.getQueryString());
			echo.put("token", request.getHeader("X-Token"));
			echo.put("cookie", request.getHeader("Cookie"));
			// Parts are listed in the order received: name=value for form fields and
			// name:filename=content for files.
			if (ServletFileUpload.isMultipartContent(request)) {
				List<String> parts = new ArrayList<>();
				try {
					for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
						parts.add(item.getFieldName() + (item.isFormField() ? "=" : ":" + item.getName() + "=")
								+ item.getString("UTF-8"));
					}
				} catch (Exception e) {
					throw new IOException(e);
				}
				echo.put("parts", parts);
			} else {
				// A negative content length means the length is unknown, which leaves the body
				// empty. Reading repeats because a single read may return fewer bytes than asked.
				byte[] body = new byte[request.getContentLength() < 0 ? 0 : request.getContentLength()];
				int read = 0;
				while (read < body.length) {
					read += request.getInputStream().read(body, read, body.length - read);
				}
				echo.put("body", new String(body, StandardCharsets.UTF_8));
			}
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().write(echo.toJSONString());
		}
	}

	static final IHttpResultResolver<JSONObject> JSON_RESULT = new IHttpResultResolver<JSONObject>() {
		@Override
		public JSONObject handleResult(HttpClientContext context, HttpRequestBase request, HttpResponse response)
				throws Exception {
			JSONObject result = JSON.parseObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			result.put("status", response.getStatusLine().getStatusCode());
			return result;
		}
	};

	static Server server;
	static String base;
	final HttpClientConnector connector = new HttpClientConnector();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; ExampleHost.port reads back the port actually
		// bound.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new EchoServlet()), "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ExampleHost.port(server);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Builds an insertion-ordered map from alternating keys and values, so parameters keep the
	 * order given; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Map<String, Object> params(Object... keysAndValues) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void getFillsRestsSendsParamsAndHeadersLeavingPrefixedKeysOut() throws Exception {
		// The {?} slots are filled in order from the rests, 7 and then admin. Plain keys become
		// UTF-8 percent-encoded query parameters. The #-prefixed key becomes a header, and the
		// keys prefixed with %, & and = stay out of the query.
		JSONObject echo = connector.doGet(null, JSON_RESULT, base + "/user/{?}/role/{?}",
				params("page", 2, "name", "张", "#X-Token", "t1", "%hidden", "h", "&forced", "f", "=connectionTimeout", 5000),
				"7", "admin");
		assertEquals(200, echo.get("status"));
		assertEquals("GET", echo.get("method"));
		assertEquals("/user/7/role/admin", echo.get("path"));
		assertEquals("page=2&name=%E5%BC%A0", echo.get("query"));
		assertEquals("t1", echo.get("token"));
	}

	@Test
	public void getAppliesTimeoutKey() throws Exception {
		try {
			// The key "=sokettimeout" is expected to set a 200 ms socket timeout, shorter than the
			// one-second wait at /slow; a socket timeout is an InterruptedIOException.
			connector.doGet(null, JSON_RESULT, base + "/slow", params("=sokettimeout", 200));
			fail("a socket timeout of 200 ms must end a one-second answer");
		} catch (InterruptedIOException expected) {
		}
	}

	@Test
	public void processResolverHooksAreCalled() throws Exception {
		final List<String> calls = new ArrayList<>();
		IHttpProcessResolver process = new IHttpProcessResolver() {
			@Override
			public String resolveRequestUrl(String url, Map<String, Object> params, String... rests) {
				calls.add("url");
				return url.replace("/old/", "/new/");
			}

			@Override
			public void resolveRequestContext(HttpClientContext context, HttpRequestBase request,
					Map<String, Object> params, String... rests) {
				calls.add("context");
				request.addHeader("X-Token", "from-hook");
			}

			@Override
			public void resolveResponse(HttpRequestBase request, HttpResponse response) {
				calls.add("response " + response.getStatusLine().getStatusCode());
			}
		};
		// The hooks must run as url, then context, then response. The rewritten URL is the one
		// requested, and a header added in the context hook reaches the server.
		JSONObject echo = connector.doGet(process, JSON_RESULT, base + "/old/{?}", "1");
		assertEquals("/new/1", echo.get("path"));
		assertEquals("from-hook", echo.get("token"));
		assertEquals(Arrays.asList("url", "context", "response 200"), calls);

		// a response hook that throws still gives the connection back: 20 is the pool's limit a route
		IHttpProcessResolver throwing = new IHttpProcessResolver() {
			public String resolveRequestUrl(String url, Map<String, Object> params, String... rests) {
				return url;
			}

			public void resolveRequestContext(HttpClientContext context, HttpRequestBase request,
					Map<String, Object> params, String... rests) {
			}

			public void resolveResponse(HttpRequestBase request, HttpResponse response) {
				throw new IllegalStateException("refused");
			}
		};
		// If any connection leaked, twenty failures would exhaust the route. The last call waits
		// at most 1000 ms for a pooled connection, so a leak would show up as a failure rather
		// than a hang.
		for (int i = 0; i < 20; i++) {
			expectFailure(() -> connector.doGet(throwing, JSON_RESULT, base + "/x"), IllegalStateException.class);
		}
		assertEquals(200, connector.doGet(null, JSON_RESULT, base + "/x", params("=connectionRequestTimeout", 1000))
				.get("status"));
	}

	@Test
	public void cookieOfOneResponseIsSentWithTheNext() throws Exception {
		// The first call has no cookie to send, and the second sends the sid set by /login. A new
		// connector starts with no cookies.
		assertNull(connector.doGet(null, JSON_RESULT, base + "/login").get("cookie"));
		assertEquals("sid=abc", connector.doGet(null, JSON_RESULT, base + "/next").get("cookie"));
		assertNull(new HttpClientConnector().doGet(null, JSON_RESULT, base + "/next").get("cookie"));
	}

	@Test
	public void postFormBodyAndForcedQuery() throws Exception {
		// In a POST, plain keys form the URL-encoded body, a &-prefixed key goes to the query
		// string and a #-prefixed key becomes a header.
		JSONObject form = connector.doPost(null, JSON_RESULT, base + "/form",
				params("name", "张", "&page", 3, "#X-Token", "t2"));
		assertEquals("POST", form.get("method"));
		assertEquals("name=%E5%BC%A0", form.get("body"));
		assertEquals("page=3", form.get("query"));
		assertEquals("t2", form.get("token"));

		Map<String, Object> body = new HashMap<>();
		// HashMap allows the null key; its value is expected to be sent unchanged as the whole
		// body, while &page still reaches the query.
		body.put(null, "{\"a\":1}");
		body.put("&page", 1);
		JSONObject raw = connector.doPost(null, JSON_RESULT, base + "/body", body);
		assertEquals("{\"a\":1}", raw.get("body"));
		assertEquals("page=1", raw.get("query"));
	}

	@Test
	public void postMultipartWithStreamFileAndFiles() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));

		// The file part must come first and the params after it; the stream part arrives as a form
		// field (data=...), so it carries no file name.
		JSONObject stream = connector.doPost(null, JSON_RESULT, base + "/up", "data",
				new ByteArrayInputStream("stream text".getBytes(StandardCharsets.UTF_8)), params("title", "标题"));
		assertEquals(Arrays.asList("data=stream text", "title=标题"), stream.get("parts"));

		JSONObject single = connector.doPost(null, JSON_RESULT, base + "/up", "doc", file, params("title", "t"));
		assertEquals(Arrays.asList("doc:" + file.getName() + "=file text", "title=t"), single.get("parts"));

		Map<String, File> files = new LinkedHashMap<>();
		files.put("a", file);
		files.put("b", file);
		// A null file in the map is expected to be skipped: a and b each carry the file, and none
		// gives no part.
		files.put("none", null);
		JSONObject several = connector.doPost(null, JSON_RESULT, base + "/up", files, params("title", "t"));
		assertEquals(Arrays.asList("a:" + file.getName() + "=file text", "b:" + file.getName() + "=file text",
				"title=t"), several.get("parts"));
	}

	@Test
	public void putSendsParamsInQueryAndDeleteWithAndWithoutParams() throws Exception {
		// PUT keeps the URL's own v=1 and adds params after it in the query, so the echoed body is
		// empty.
		JSONObject put = connector.doPut(null, JSON_RESULT, base + "/item/{?}?v=1", params("name", "x"), "9");
		assertEquals("PUT", put.get("method"));
		assertEquals("/item/9", put.get("path"));
		assertEquals("v=1&name=x", put.get("query"));
		assertEquals("", put.get("body"));

		JSONObject delete = connector.doDelete(null, JSON_RESULT, base + "/item/{?}", "9");
		assertEquals("DELETE", delete.get("method"));
		assertNull(delete.get("query"));
		assertEquals("force=true", connector.doDelete(null, JSON_RESULT, base + "/item", params("force", true)).get("query"));
	}

	@Test
	public void errors() throws Exception {
		// A null result resolver must give IllegalArgumentException. Extra rests, an empty URL, a
		// null file key with a missing file, and an empty file map only need to throw some
		// Exception.
		expectFailure(new Call() {
			public void run() throws Exception {
				connector.doGet(null, null, base + "/x");
			}
		}, IllegalArgumentException.class);
		expectFailure(new Call() {
			public void run() throws Exception {
				connector.doGet(null, JSON_RESULT, base + "/x/{?}", "1", "2");
			}
		}, Exception.class);
		expectFailure(new Call() {
			public void run() throws Exception {
				connector.doGet(null, JSON_RESULT, "");
			}
		}, Exception.class);
		expectFailure(new Call() {
			public void run() throws Exception {
				connector.doPost(null, JSON_RESULT, base + "/up", null, new File("x"), null);
			}
		}, Exception.class);
		expectFailure(new Call() {
			public void run() throws Exception {
				connector.doPost(null, JSON_RESULT, base + "/up", Collections.<String, File>emptyMap(), null);
			}
		}, Exception.class);
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * The AssertionError from fail is an Error, not an Exception, so it escapes the catch and
	 * fails the test when the call does not throw.
	 */
	static void expectFailure(Call call, Class<? extends Exception> type) throws Exception {
		try {
			call.run();
			fail("expected " + type.getSimpleName());
		} catch (Exception e) {
			assertTrue(e.toString(), type.isInstance(e));
		}
	}
}
