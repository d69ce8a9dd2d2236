/*
 * Static checks: whether a string is among several ignoring case, whether an object is among
 * several by equals, and whether a string is usable, meaning not null, empty, "null" or
 * "undefined", with the ID check also requiring digits only.
 */
package com.fy.toolhelper.util;

public final class ValidateUtils {
	/**
	 * 判断字符串是否在给定的字符串中
	 * @param str
	 * @param strs
	 * @return
	 */
	public static boolean isStringIn(String str, String... strs) {
		if(str == null || strs == null)
			return false;
		for(String cstr : strs) {
			// Null entries never match because equalsIgnoreCase returns false for null.
			if(str.equalsIgnoreCase(cstr))
				return true;
		}
		return false;
	}
	/**
	 * 判断对象是否在给定的对象中
	 * @param obj
	 * @param objs
	 * @return
	 */
	public static boolean isObjIn(Object obj, Object... objs) {
		if(obj == null || objs == null)
			return false;
		for(Object cobj : objs) {
			// The search object's own equals decides each comparison, and null entries are passed
			// to it.
			if(obj.equals(cobj))
				return true;
		}
		return false;
	}
	/** ================================================
	 * 验证字符串的正确性
	 * @param str
	 * @return
	 */
	public static boolean validateString(String str) {
		if(str == null || str.isEmpty() || str.equalsIgnoreCase("null")
				|| str.equalsIgnoreCase("undefined"))
			return false;
		return true;
	}
	/**
	 * 验证为数字字符串
	 * @param idStr
	 * @return
	 */
	public static boolean validateIDString(String idStr){
		// matches needs the whole string to be digits, so "007" passes, while "-1", "1.0" and "
		// 12" fail, and no length limit applies.
		if(idStr == null || idStr.isEmpty() || idStr.equalsIgnoreCase("null")
				|| idStr.equalsIgnoreCase("undefined") || !idStr.matches("\\d+"))
			return false;
		return true;
	}
	/** ================================================
	 * 工具类的构造方法一般是私有的
	 */
	private ValidateUtils() {}
}
