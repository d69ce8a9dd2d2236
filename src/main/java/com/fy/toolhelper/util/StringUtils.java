/*
 * Static string helpers: join objects into one string while skipping nulls, match a URL against a
 * pattern with '*' wildcards, and build a prefixed UUID string using the join helper.
 */
package com.fy.toolhelper.util;

import java.util.UUID;

public final class StringUtils {
	/**
	 * 合并字符串
	 * 
	 * @param strPiece
	 *            字符串碎片
	 * @return
	 */
	public static String concatAsStr(Object... strPiece) {
		StringBuilder sb = new StringBuilder();
		for(Object str : strPiece) {
			// Null pieces are skipped, so they add neither text nor the word "null".
			if(str != null)
				sb.append(str.toString());
		}
		return sb.toString();
	}
	/**
	 * Url与Pattern(*)匹配
	 * @param url
	 * @param pattern
	 * @return
	 */
	public static boolean matchesUrlPattern(String url, String pattern) {
		// Without a '*', the pattern only has to be a suffix of the URL.
		if (pattern.contains("*")) {
			String[] parts = pattern.split("\\*");// 拆分通配符
			int lastIndex = 0;
			boolean result = false;// 末尾匹配不成功
			for (String part : parts) {
				if (!part.isEmpty()) {
					int currentIndex = url.indexOf(part, lastIndex);
					if (currentIndex == -1) {
						result = false;
						break;
					}
					lastIndex = currentIndex + part.length();
					result = true;// 当所有通配符都循环完时,末尾匹配成功
				}
			}
			// A pattern made only of '*' leaves no non-empty piece, so the result stays false.
			return result;
		} else {
			return url.endsWith(pattern);// 简单匹配结尾
		}
	}
	/**
	 * 生成UUID字符串
	 * @param prefix 前缀
	 * @return
	 */
	public static String generateUUIDStr(String prefix) {
		// This gives 32 uppercase hex characters, and a null prefix is dropped by concatAsStr.
		String uuidStr = UUID.randomUUID().toString().toUpperCase().replace("-", "");
		return StringUtils.concatAsStr(prefix, uuidStr);
	}
	
	/** ================================================
	 * 工具类的构造方法一般是私有的
	 */
	private StringUtils() {}
}
