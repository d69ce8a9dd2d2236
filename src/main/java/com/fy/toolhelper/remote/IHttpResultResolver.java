/*
 * Callback that turns a finished request's context, request and response into the typed value a
 * connector call returns.
 */
package com.fy.toolhelper.remote;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * 请求结果处理器, 由调用方实现
 */
public interface IHttpResultResolver<T> {

	T handleResult(HttpClientContext context, HttpRequestBase request, HttpResponse response) throws Exception;
}
