/*
 * Exercises ActionTool end to end through one TestTool. act reads the action name set by
 * setRunToolParam, runs onInit on first use and onBeforeAct on each request, then calls the
 * matching @Action method with injected request, response, session and @ToolParam values. The
 * result is written through a result handler, JSON unless the action names another. A throwing
 * action goes to onCatchException: a non-null return is answered as the result, while null makes
 * act rethrow. Beans from @BeanDeclare are checked by scope and name, and the static counters and
 * TOOL persist across all tests.
 */
package com.fy.toolhelper.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.eclipse.jetty.server.Server;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fy.toolhelper.example.ExampleHost;

public class ActionToolTest {

	/**
	 * Empty marker types: only instance identity is compared, with one type per bean scope and
	 * eagerness combination.
	 */
	static class GlobalBean {}
	static class TemporyBean {}
	static class OnceBean {}
	static class EagerGlobalBean {}
	static class EagerTemporyBean {}

	/**
	 * Counts onInit calls; the first test expects 1 after several requests on TOOL.
	 */
	static final AtomicInteger INITS = new AtomicInteger();
	/**
	 * Counts eager GLOBAL bean creations; expected to be 1 however many requests run.
	 */
	static final AtomicInteger EAGER_GLOBALS = new AtomicInteger();
	/**
	 * Counts eager TEMPORY bean creations, read as a difference because other tests' requests each
	 * create one too.
	 */
	static final AtomicInteger EAGER_TEMPORIES = new AtomicInteger();

	/**
	 * Answers with plain text "text:" plus the result instead of JSON; the text action selects it
	 * through resultHandler.
	 */
	public static class TextHandler implements ActionTool.ResultHandler<Object> {
		@Override
		public Object handle(HttpServletRequest request, HttpServletResponse response, Object source) throws Exception {
			response.getWriter().write("text:" + source);
			return source;
		}
	}

	public static class TestTool extends ActionTool {

		/**
		 * The config string is the one given to setToolConfig; the serializer feature keeps null
		 * map values in the JSON that echo writes.
		 */
		@Override
		protected boolean onInit(GlobalContext context, String config) {
			INITS.incrementAndGet();
			context.putGlobal("config", config);
			context.putGlobal(JsonResultHandler.GLB_JSON_SERIALIZER_FEATURES, SerializerFeature.WriteMapNullValue);
			return true;
		}

		@Override
		protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context,
				String initParam) {
			context.putTempory("user", "tom");
			return initParam;
		}

		/**
		 * IllegalStateException yields null, so act rethrows it, as crash shows; any other
		 * throwable is answered as {"error": message}.
		 */
		@Override
		protected Object onCatchException(Throwable throwable) {
			if (throwable instanceof IllegalStateException) {
				return null;
			}
			return Collections.singletonMap("error", throwable.getMessage());
		}

		@Override
		protected void onAfterAct(String activeName, Object result) {
		}

		/**
		 * Supplies values that fallback reads through request.getParameter when the request itself
		 * lacks them.
		 */
		@Override
		protected Map<String, Object> onProvideRunToolParamMap() {
			return Collections.<String, Object>singletonMap("fallback", "fb");
		}

		/**
		 * Reachable as "echo" or "echo2". config comes from GLOBAL scope and user from the default
		 * scope filled in onBeforeAct. "injected" is true only when request and response arrive
		 * and session is the request's own; "none" and "when" check the serializer features.
		 */
		@Action(aliases = "echo2")
		private Map<String, Object> echo(HttpServletRequest request, HttpServletResponse response, HttpSession session,
				@ToolParam(value = "config", scope = BeanScope.GLOBAL) String config, @ToolParam("user") String user) {
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("injected", request != null && response != null && session == request.getSession());
			result.put("config", config);
			result.put("user", user);
			result.put("name", request.getParameter("name"));
			result.put("none", null);
			result.put("when", new Date(0));
			return result;
		}

		@Action
		private Object fail() {
			throw new IllegalArgumentException("业务错误");
		}

		@Action
		private Object crash() {
			throw new IllegalStateException("crash");
		}

		@Action(resultHandler = TextHandler.class)
		private String text() {
			return "plain";
		}

		/**
		 * Identity hashes let the test compare instances across two requests; the TEMPORY bean is
		 * compared within one request, and the ONCE bean across two calls.
		 */
		@Action
		private Map<String, Object> beans() throws Exception {
			Map<String, Object> result = new HashMap<>();
			result.put("global", System.identityHashCode(getBean(GlobalBean.class)));
			Object tempory = getBean(TemporyBean.class);
			result.put("tempory", System.identityHashCode(tempory));
			result.put("temporySame", tempory == getBean(TemporyBean.class));
			result.put("onceSame", getBean(OnceBean.class) == getBean(OnceBean.class));
			result.put("a", getBean(StringBuilder.class, "a").toString());
			result.put("b", getBean(StringBuilder.class, "b").toString());
			return result;
		}

		/**
		 * "title" is a plain multipart field: it is readable as a parameter, but asked for as an
		 * upload file it gives null.
		 */
		@Action
		private Map<String, Object> upload(HttpServletRequest request) throws Exception {
			Map<String, Object> result = new HashMap<>();
			result.put("title", request.getParameter("title"));
			result.put("one", getUploadFile("one").getString("UTF-8"));
			result.put("many", getUploadFiles("many").size());
			result.put("titleAsFile", getUploadFile("title"));
			return result;
		}

		@Action
		private Map<String, Object> fallback(HttpServletRequest request) {
			Map<String, Object> result = new HashMap<>();
			result.put("fallback", request.getParameter("fallback"));
			result.put("fromRequest", request.getParameter("q"));
			return result;
		}

		/**
		 * Logging is allowed here because a request is in progress; returns hasToolContext, true
		 * inside act.
		 */
		@Action
		private boolean logs() throws Exception {
			log("inside");
			logError("inside", new Exception("logged"));
			return hasToolContext();
		}

		/**
		 * Calls a tool through the host once by numeric id with "echo" and once by name with the
		 * alias "echo2", passing name as the query; both need toolhelper.host.url.
		 */
		@Action
		private Map<String, Object> call() throws Exception {
			Map<String, Object> query = Collections.<String, Object>singletonMap("name", "via host");
			Map<String, Object> result = new HashMap<>();
			result.put("byId", runToolStatic(1L, null, "echo", HttpMethod.GET, null, String.class, query));
			result.put("byName", runToolStatic("TestTool", null, "echo2", HttpMethod.GET, null, String.class, query));
			return result;
		}

		@BeanDeclare(forClass = GlobalBean.class, scope = BeanScope.GLOBAL)
		private GlobalBean globalBean() {
			return new GlobalBean();
		}

		@BeanDeclare(forClass = TemporyBean.class, scope = BeanScope.TEMPORY)
		private TemporyBean temporyBean() {
			return new TemporyBean();
		}

		@BeanDeclare(forClass = OnceBean.class, scope = BeanScope.ONCE)
		private OnceBean onceBean() {
			return new OnceBean();
		}

		/**
		 * isEager makes these factories run without any getBean call; the test expects one GLOBAL
		 * creation in total and one TEMPORY creation per request.
		 */
		@BeanDeclare(forClass = EagerGlobalBean.class, scope = BeanScope.GLOBAL, isEager = true)
		private EagerGlobalBean eagerGlobalBean() {
			EAGER_GLOBALS.incrementAndGet();
			return new EagerGlobalBean();
		}

		@BeanDeclare(forClass = EagerTemporyBean.class, scope = BeanScope.TEMPORY, isEager = true)
		private EagerTemporyBean eagerTemporyBean() {
			EAGER_TEMPORIES.incrementAndGet();
			return new EagerTemporyBean();
		}

		/**
		 * Two beans of one class, told apart by name and fetched with getBean(StringBuilder.class,
		 * "a") or "b".
		 */
		@BeanDeclare(forClass = StringBuilder.class, scope = BeanScope.GLOBAL, name = "a")
		private StringBuilder beanA() {
			return new StringBuilder("A");
		}

		@BeanDeclare(forClass = StringBuilder.class, scope = BeanScope.GLOBAL, name = "b")
		private StringBuilder beanB() {
			return new StringBuilder("B");
		}

		@BeanDeclare(forClass = TextHandler.class, scope = BeanScope.GLOBAL)
		private TextHandler textHandler() {
			return new TextHandler();
		}
	}

	/**
	 * One instance serves every test, so onInit state and GLOBAL beans persist between tests.
	 */
	static final TestTool TOOL = new TestTool();

	@BeforeClass
	public static void configure() {
		TOOL.setToolConfig("cfg");
	}

	/**
	 * Sets the action name before act; null is allowed and is tested as a missing action.
	 */
	static MockHttpServletResponse act(String action, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		TOOL.setRunToolParam(action);
		TOOL.act(request, response);
		return response;
	}

	static JSONObject actJson(String action, MockHttpServletRequest request) throws Exception {
		return JSON.parseObject(act(action, request).getContentAsString());
	}

	static JSONObject actJson(String action) throws Exception {
		return actJson(action, new MockHttpServletRequest());
	}

	@Test
	public void dispatchesByNameAndAliasWithInjectedArgumentsAsJson() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("name", "中文");
		MockHttpServletResponse response = act("echo", request);
		assertTrue(response.getContentType().startsWith("text/json"));
		assertEquals("utf-8", response.getCharacterEncoding());
		String body = response.getContentAsString();
		// Content length counts UTF-8 bytes, not characters: "中文" is 2 characters but 6 bytes, so
		// a character count would differ.
		assertEquals(body.getBytes("UTF-8").length, response.getContentLength());
		JSONObject json = JSON.parseObject(body);
		assertEquals(true, json.get("injected"));
		assertEquals("cfg", json.get("config"));
		assertEquals("tom", json.get("user"));
		assertEquals("中文", json.get("name"));
		// GLB_JSON_SERIALIZER_FEATURES set in onInit: nulls kept, dates not formatted
		assertTrue(body, body.contains("\"none\":null") && body.contains("\"when\":0"));
		assertEquals("tom", actJson("echo2").get("user"));
		// onInit ran once, although echo and echo2 made separate requests.
		assertEquals(1, INITS.get());
	}

	@Test
	public void missingOrUnknownActionReachesOnCatchException() throws Exception {
		// A null name and an unknown name both reach onCatchException as errors, like a business
		// exception thrown by an action.
		assertEquals("未指定ACTION", actJson(null).get("error"));
		assertEquals("ACTION名称为nope的方法不存在", actJson("nope").get("error"));
		assertEquals("业务错误", actJson("fail").get("error"));
		try {
			act("crash", new MockHttpServletRequest());
			fail("crash must be thrown by act");
		} catch (IllegalStateException e) {
			assertEquals("crash", e.getMessage());
		}
	}

	@Test
	public void customResultHandler() throws Exception {
		assertEquals("text:plain", act("text", new MockHttpServletRequest()).getContentAsString());
	}

	@Test
	public void beansByScopeAndName() throws Exception {
		int eagerTemporiesBefore = EAGER_TEMPORIES.get();
		JSONObject first = actJson("beans");
		JSONObject second = actJson("beans");
		// GLOBAL keeps one instance across requests, TEMPORY gives one per request shared inside
		// it, and ONCE gives a new instance on each call.
		assertEquals(first.get("global"), second.get("global"));
		assertNotEquals(first.get("tempory"), second.get("tempory"));
		assertEquals(true, first.get("temporySame"));
		assertEquals(false, first.get("onceSame"));
		assertEquals("A", first.get("a"));
		assertEquals("B", first.get("b"));
		assertEquals(1, EAGER_GLOBALS.get());
		// Two requests created two eager TEMPORY beans, one each.
		assertEquals(2, EAGER_TEMPORIES.get() - eagerTemporiesBefore);
		try {
			// Integer has no declaration, so getBean throws IllegalArgumentException.
			ActionTool.getBean(Integer.class);
			fail("an undeclared bean must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void multipartFieldsAndFiles() throws Exception {
		File file = File.createTempFile("many", ".txt");
		file.deleteOnExit();
		// Builds a real multipart body; the content type carries the boundary the tool needs to
		// parse it, and "many" is added twice so getUploadFiles should count 2.
		HttpEntity entity = MultipartEntityBuilder.create()
				.addTextBody("title", "标题", ContentType.create("text/plain", "UTF-8"))
				.addBinaryBody("one", new ByteArrayInputStream("first file".getBytes("UTF-8")),
						ContentType.TEXT_PLAIN, "one.txt")
				.addBinaryBody("many", file).addBinaryBody("many", file).build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/tool/1");
		request.setContentType(entity.getContentType().getValue());
		request.setContent(body.toByteArray());
		JSONObject json = actJson("upload", request);
		assertEquals("标题", json.get("title"));
		assertEquals("first file", json.get("one"));
		assertEquals(2, json.get("many"));
		assertEquals(null, json.get("titleAsFile"));
	}

	@Test
	public void fallbackParametersFromRunToolParamMap() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("q", "query");
		JSONObject json = actJson("fallback", request);
		assertEquals("fb", json.get("fallback"));
		assertEquals("query", json.get("fromRequest"));
	}

	@Test
	public void logInsideARequestAndNoContextOutside() throws Exception {
		assertEquals("true", act("logs", new MockHttpServletRequest()).getContentAsString());
		// Outside act there is no context, so log and runToolStatic throw IllegalAccessException.
		assertFalse(ActionTool.hasToolContext());
		try {
			ActionTool.log("outside");
			fail("log outside a request must throw");
		} catch (IllegalAccessException expected) {
		}
		try {
			ActionTool.runToolStatic(1L, null, "echo", HttpMethod.GET, null, String.class, null);
			fail("runToolStatic outside a request must throw");
		} catch (IllegalAccessException expected) {
		}
	}

	@Test
	public void runToolStaticByIdAndNameThroughTheExampleHost() throws Exception {
		TestTool hosted = new TestTool();
		// Port 0 lets the host pick a free port; a second TestTool answers the calls, and the
		// system property points runToolStatic at it.
		Server server = ExampleHost.start(0, hosted);
		try {
			System.setProperty("toolhelper.host.url", "http://localhost:" + ExampleHost.port(server));
			JSONObject json = actJson("call");
			assertEquals("via host", JSON.parseObject(json.getString("byId")).get("name"));
			assertEquals("via host", JSON.parseObject(json.getString("byName")).get("name"));
		} finally {
			server.stop();
		}
	}
}
