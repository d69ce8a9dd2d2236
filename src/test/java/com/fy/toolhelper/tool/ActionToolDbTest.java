/*
 * Tests that actions run by ActionTool.act share one database connection per request. A
 * transaction started in an action is committed when the request ends, and rolled back when the
 * action or the commit throws. After the request the connection is handed to
 * onHandleConnectionWhenExit. The static fields exited, exits and provider are shared between the
 * tests and DbTool: tests reset them before acting, read them afterwards, and clear provider in
 * finally. The database is reached over JDBC through the toolhelper.jdbc.url, user and password
 * system properties.
 */
package com.fy.toolhelper.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fy.toolhelper.example.ExampleTool;

public class ActionToolDbTest {

	/**
	 * Last connection passed to the exit hook; tests set it to null first, so a non-null value
	 * proves the hook ran.
	 */
	static Connection exited;
	/**
	 * Number of exit-hook calls; writeOfAFailingActionIsRolledBack resets it to 0 and expects
	 * exactly 1 after one request.
	 */
	static int exits;
	/**
	 * When non-null, it replaces the default connection provider for DbTool; each test that sets
	 * it restores null in finally, so later tests use the default.
	 */
	static ActionTool.ConnectionProvider provider;

	/** The example tool with actions that use the request's connection. */
	public static class DbTool extends ExampleTool {

		/**
		 * Falls back to the superclass provider whenever no test has set one.
		 */
		@Override
		protected ConnectionProvider onProvideConnecitonProvider() throws Exception {
			return provider != null ? provider : super.onProvideConnecitonProvider();
		}

		/**
		 * Records the connection before closing it, so the first test can check isClosed on the
		 * same object.
		 */
		@Override
		protected void onHandleConnectionWhenExit(Connection connection) throws Exception {
			exited = connection;
			exits++;
			connection.close();
		}

		/**
		 * Starts a transaction before inserting, so the row is saved only by the commit at the end
		 * of the request; returns the update count, 1 for one row.
		 */
		@Action
		private int write(HttpServletRequest request) throws Exception {
			startTransaction();
			return insert(request.getParameter("text"));
		}

		/**
		 * Inserts inside a transaction and then throws, so the test can check that the row is
		 * rolled back and that the message comes back as the error.
		 */
		@Action
		private int writeThenFail(HttpServletRequest request) throws Exception {
			startTransaction();
			insert(request.getParameter("text"));
			throw new IllegalArgumentException("after write");
		}

		/**
		 * Stores the nullable getter as a string, "null" when no connection can be had, and
		 * captures the message that getDBConnection throws in that case.
		 */
		@Action
		private Map<String, Object> nullable() throws Exception {
			Map<String, Object> result = new HashMap<>();
			result.put("nullable", String.valueOf(getNullableDBConnection()));
			try {
				getDBConnection();
			} catch (IllegalArgumentException e) {
				result.put("error", e.getMessage());
			}
			return result;
		}

		/**
		 * True only when repeated getDBConnection calls within one request return the same object,
		 * and that connection is still in auto-commit because no transaction was started.
		 */
		@Action
		private boolean provided() throws Exception {
			return getDBConnection() == getDBConnection() && getDBConnection().getAutoCommit();
		}

		/**
		 * Try-with-resources closes only the statement; the shared connection stays open for the
		 * rest of the request and the exit hook.
		 */
		private int insert(String text) throws Exception {
			try (Statement statement = getDBConnection().createStatement()) {
				return statement.executeUpdate("INSERT INTO tool_note (text) VALUES ('" + text + "')");
			}
		}
	}

	static final DbTool TOOL = new DbTool();

	/**
	 * Creates the table if absent and empties it, so every count in this class starts from zero
	 * regardless of earlier runs.
	 */
	@BeforeClass
	public static void createTable() throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS tool_note (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(50))");
			statement.execute("DELETE FROM tool_note");
		}
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("toolhelper.jdbc.url"),
				System.getProperty("toolhelper.jdbc.user"), System.getProperty("toolhelper.jdbc.password"));
	}

	/**
	 * Opens its own connection, separate from the tool's, so it counts what is stored after the
	 * request has ended.
	 */
	static int count(String text) throws Exception {
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM tool_note WHERE text = '" + text + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Wraps the response body as the value of "r", so scalar results parse as JSON too: a body of
	 * 1 becomes {"r":1}, and an error map becomes {"r":{"error":...}}.
	 */
	static JSONObject act(String action, String text) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("text", text);
		MockHttpServletResponse response = new MockHttpServletResponse();
		TOOL.setRunToolParam(action);
		TOOL.act(request, response);
		return JSON.parseObject("{\"r\":" + response.getContentAsString() + "}");
	}

	@Test
	public void writeInTransactionIsCommittedWhenTheRequestEnds() throws Exception {
		exited = null;
		assertEquals(1, act("write", "kept").get("r"));
		assertEquals(1, count("kept"));
		assertTrue(exited != null && exited.isClosed());
	}

	@Test
	public void writeOfAFailingActionIsRolledBack() throws Exception {
		exited = null;
		exits = 0;
		assertEquals("after write", act("writeThenFail", "lost").getJSONObject("r").get("error"));
		assertEquals(0, count("lost"));
		assertTrue(exited != null);
		assertEquals(1, exits);
	}

	@Test
	public void commitThatFailsIsAnsweredAsAnErrorAndRolledBack() throws Exception {
		// The proxy forwards every call to this real connection except commit, which throws; the
		// test expects that message as the error and no saved row.
		final Connection real = connect();
		provider = tool -> (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("commit")) {
						throw new SQLException("commit refused");
					}
					return method.invoke(real, args);
				});
		try {
			assertEquals("commit refused", act("write", "refused").getJSONObject("r").get("error"));
			assertEquals(0, count("refused"));
		} finally {
			provider = null;
		}
	}

	@Test
	public void customConnectionProvider() throws Exception {
		// The fixed connection returned by the provider must be the same object the exit hook
		// receives.
		final Connection own = connect();
		provider = new ActionTool.ConnectionProvider() {
			@Override
			public Connection getConnection(ActionTool tool) {
				return own;
			}
		};
		try {
			assertEquals(true, act("provided", null).get("r"));
			assertSame(own, exited);
		} finally {
			provider = null;
		}
	}

	@Test
	public void withoutUrlNoConnection() throws Exception {
		// Clearing the URL leaves no connection to obtain; the saved value is restored in finally
		// so the other tests can still connect.
		String url = System.getProperty("toolhelper.jdbc.url");
		System.clearProperty("toolhelper.jdbc.url");
		try {
			JSONObject result = act("nullable", null).getJSONObject("r");
			assertEquals("null", result.get("nullable"));
			assertEquals("无法获取数据库连接!", result.get("error"));
		} finally {
			System.setProperty("toolhelper.jdbc.url", url);
		}
	}
}
