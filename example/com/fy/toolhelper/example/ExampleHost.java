package com.fy.toolhelper.example;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fy.toolhelper.tool.ActionTool;

/**
 * Example host: does the platform's part for one tool. It serves /tool/&lt;id or name&gt;?param=&lt;action&gt;
 * on localhost, under id 1 and under the tool class's simple name: each request sets the tool's
 * run param from "param" and calls the tool's act.
 * <p>
 * Settings (system properties): toolhelper.host.port (default 8080), toolhelper.tool.config (the
 * tool config). Argument: the ActionTool subclass to host (default ExampleTool).
 */
public final class ExampleHost {

	public static void main(String[] args) throws Exception {
		String className = args.length > 0 ? args[0] : ExampleTool.class.getName();
		ActionTool tool = (ActionTool) Class.forName(className).newInstance();
		tool.setToolConfig(System.getProperty("toolhelper.tool.config"));
		Server server = start(Integer.getInteger("toolhelper.host.port", 8080), tool);
		System.out.println("Serving " + className + " at http://localhost:" + port(server) + "/tool/1?param=<action>");
		server.join();
	}

	public static Server start(int port, final ActionTool tool) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
				if (!"1".equals(name) && !tool.getClass().getSimpleName().equals(name)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "No tool " + name);
					return;
				}
				tool.setRunToolParam(request.getParameter("param"));
				try {
					tool.act(request, response);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), "/tool/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private ExampleHost() {
	}
}
