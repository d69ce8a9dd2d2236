/*
 * Static helpers that turn text into enums and lists and join arrays. arrayStr2List is the core
 * parser: JSON array text or comma-separated text becomes trimmed, non-blank strings, optionally
 * without duplicates. The Long and Integer forms convert each of its items, so one non-numeric
 * item throws NumberFormatException.
 */
package com.fy.toolhelper.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

/**
 * 格式转换工具类
 */
public final class FormatUtils {

	/**
	 * 字符串转枚举: 先按名称匹配, 整数文本则调用枚举声明的静态valueOf(Integer)
	 * @return 对应的枚举值, 无法转换时返回null
	 */
	public static <T extends Enum<?>> T enumStrToEnum(String str, Class<T> eClass) {
		if (str == null || eClass == null) {
			return null;
		}
		String name = str.trim();
		for (T constant : eClass.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		// A name match always wins first. A whole number such as "-1" then goes to the enum's own
		// static valueOf(Integer); if the enum declares none, getMethod throws and null is
		// returned.
		if (name.matches("^\\-?\\d+$")) {
			try {
				Method valueOf = eClass.getMethod("valueOf", Integer.class);
				return eClass.cast(valueOf.invoke(null, Integer.valueOf(name)));
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public static List<String> arrayStr2List(String str) {
		return arrayStr2List(str, false, false);
	}

	public static List<String> arrayStr2List(String str, boolean withoutRepeat) {
		return arrayStr2List(str, withoutRepeat, false);
	}

	/**
	 * "[...]"形式按JSON数组解析, 其它按逗号分隔; 去除首尾空格和空白项
	 * @param withoutRepeat 是否去除重复项(保留首次出现的顺序)
	 * @param keepDecorate 是否保留JSON形式(如字符串的引号)
	 */
	public static List<String> arrayStr2List(String str, boolean withoutRepeat, boolean keepDecorate) {
		List<String> items = new ArrayList<>();
		if (str == null) {
			return items;
		}
		String text = str.trim();
		// Example: ["a", 1, null] gives a and 1, with the null dropped, or "a" with its quotes and
		// 1 when keepDecorate is set. The text "a, ,b" takes the comma path and gives a and b.
		if (text.startsWith("[") && text.endsWith("]")) {
			for (Object item : JSON.parseArray(text)) {
				if (item != null) {
					items.add(keepDecorate ? JSON.toJSONString(item) : item.toString());
				}
			}
		} else {
			items.addAll(Arrays.asList(text.split(",")));
		}
		List<String> result = new ArrayList<>(items.size());
		for (String item : items) {
			if (!item.trim().isEmpty()) {
				result.add(item.trim());
			}
		}
		if (withoutRepeat) {
			// LinkedHashSet keeps the first occurrence's position, so b,a,b becomes b, a.
			return new ArrayList<>(new LinkedHashSet<>(result));
		}
		return result;
	}

	public static List<Long> arrayStr2LongList(String str) {
		return arrayStr2LongList(str, false);
	}

	public static List<Long> arrayStr2LongList(String str, boolean withoutRepeat) {
		List<Long> result = new ArrayList<>();
		for (String item : arrayStr2List(str, withoutRepeat)) {
			result.add(Long.valueOf(item));
		}
		return result;
	}

	public static List<Integer> arrayStr2IntegerList(String str) {
		List<Integer> result = new ArrayList<>();
		for (String item : arrayStr2List(str)) {
			result.add(Integer.valueOf(item));
		}
		return result;
	}

	public static void removeNullInCollection(Collection<?> collection) {
		collection.removeIf(Objects::isNull);
	}

	@SafeVarargs
	public static <T> T[] concatArrays(T[] first, T[]... rest) {
		int length = first.length;
		for (T[] array : rest) {
			length += array.length;
		}
		// copyOf sizes the result for all arrays and keeps the runtime component type of first, so
		// the rest are copied in after it at a running offset.
		T[] result = Arrays.copyOf(first, length);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	private FormatUtils() {

	}
}
