/*
 * Minimal ActionTool. Init stores the config text in the global pool when it is not null, and the
 * before-act hook returns the init param it receives. Any thrown exception becomes an {"error":
 * message} map. The single action, hello (alias hi), answers with the request's name parameter
 * (default world) and the config value from the global pool.
 */
package com.fy.toolhelper.example;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fy.toolhelper.tool.ActionTool;
import com.fy.toolhelper.util.RequestUtils;

/**
 * Example tool: /tool/1?param=hello&amp;name=you answers {"hello":"you","config":...}.
 */
public class ExampleTool extends ActionTool {

	@Override
	protected boolean onInit(GlobalContext context, String config) {
		if (config != null) { // the global pool holds no null
			context.putGlobal("config", config);
		}
		return true;
	}

	@Override
	protected String onBeforeAct(HttpServletRequest request, HttpServletResponse response, TemporyContext context,
			String initParam) {
		return initParam;
	}

	/**
	 * getMessage may be null; singletonMap accepts a null value, so the map then holds error:
	 * null.
	 */
	@Override
	protected Object onCatchException(Throwable throwable) {
		return Collections.singletonMap("error", throwable.getMessage());
	}

	@Override
	protected void onAfterAct(String activeName, Object result) {
	}

	@Action(aliases = "hi")
	private Map<String, Object> hello(HttpServletRequest request,
			@ToolParam(value = "config", scope = BeanScope.GLOBAL) String config) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("hello", RequestUtils.getStringParameter(request, "name", "world"));
		result.put("config", config);
		return result;
	}
}
