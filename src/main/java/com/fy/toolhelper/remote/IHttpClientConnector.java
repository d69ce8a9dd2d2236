package com.fy.toolhelper.remote;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * HTTP请求连接器
 */
public interface IHttpClientConnector {

	<T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception;

	<T> T doGet(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception;

	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception;

	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, InputStream file,
			Map<String, Object> params, String... rests) throws Exception;

	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String fileKey, File file,
			Map<String, Object> params, String... rests) throws Exception;

	<T> T doPost(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, File> files,
			Map<String, Object> params, String... rests) throws Exception;

	<T> T doPut(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception;

	<T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, String... rests) throws Exception;

	<T> T doDelete(IHttpProcessResolver process, IHttpResultResolver<T> result, String url, Map<String, Object> params,
			String... rests) throws Exception;
}
