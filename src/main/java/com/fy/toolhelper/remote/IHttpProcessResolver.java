package com.fy.toolhelper.remote;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * 请求过程处理器, 由调用方实现, 可为null
 */
public interface IHttpProcessResolver {

	/**
	 * 请求前改写URL
	 */
	String resolveRequestUrl(String url, Map<String, Object> params, String... rests) throws Exception;

	/**
	 * 请求发送前的上下文处理
	 */
	void resolveRequestContext(HttpClientContext context, HttpRequestBase request, Map<String, Object> params,
			String... rests) throws Exception;

	/**
	 * 收到响应后的处理, 不要读取响应流
	 */
	void resolveResponse(HttpRequestBase request, HttpResponse response) throws Exception;
}
