/*
 * Stand-in: a plain stand-in for the tool platform that hosts an ActionTool, outside code that
 * can't be had. It holds only what ActionTool calls; the platform's own code is not rebuilt.
 *
 * Settings (system properties):
 *   toolhelper.jdbc.url, toolhelper.jdbc.user, toolhelper.jdbc.password - the database of getConnection
 *   toolhelper.host.url - the host that runTool calls (default http://localhost:8080)
 */
package com.fy.wetoband.tool;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import com.fy.tre.exception.TreException;

public abstract class Tool {

	private String toolConfig;
	private final ThreadLocal<String> runToolParam = new ThreadLocal<>();

	/**
	 * Called by the host for each HTTP request to this tool.
	 */
	public abstract void act(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * A JDBC connection from the settings, or null where no URL is set.
	 */
	public Connection getConnection() throws TreException {
		String url = System.getProperty("toolhelper.jdbc.url");
		if (url == null || url.isEmpty()) {
			return null;
		}
		try {
			return DriverManager.getConnection(url, System.getProperty("toolhelper.jdbc.user"),
					System.getProperty("toolhelper.jdbc.password"));
		} catch (Exception e) {
			throw new TreException("cannot connect to " + url, e);
		}
	}

	public String getToolConfig() {
		return toolConfig;
	}

	public void setToolConfig(String toolConfig) {
		this.toolConfig = toolConfig;
	}

	/**
	 * The run param of the current request: the action to call.
	 */
	public String getRunToolParam() {
		return runToolParam.get();
	}

	public void setRunToolParam(String param) {
		runToolParam.set(param);
	}

	public <T> T runTool(Long toolID, Long toolVersionID, String param, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam) {
		return runTool(String.valueOf(toolID), toolVersionID, param, method, requestEntity, responseType, queryParam);
	}

	public <T> T runTool(String anotherName, Long toolVersionID, String param, HttpMethod method,
			HttpEntity<?> requestEntity, Class<T> responseType, Map<String, Object> queryParam) {
		UriComponentsBuilder builder = UriComponentsBuilder
				.fromHttpUrl(System.getProperty("toolhelper.host.url", "http://localhost:8080"))
				.path("/tool/{tool}").queryParam("param", param);
		if (toolVersionID != null) {
			builder.queryParam("toolVersionID", toolVersionID);
		}
		if (queryParam != null) {
			for (Map.Entry<String, Object> entry : queryParam.entrySet()) {
				builder.queryParam(entry.getKey(), entry.getValue());
			}
		}
		URI uri = builder.encode().buildAndExpand(anotherName).toUri();
		return new RestTemplate().exchange(uri, method, requestEntity, responseType).getBody();
	}
}
