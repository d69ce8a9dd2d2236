/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;

/**
 * Replaces each "{NAME}" placeholder by its parts, in text order, and collects their arguments in
 * that order.
 */
public class SqlMapper implements ISqlMapper {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Z_]+)\\}");

	@Override
	public ISqlMapResult map(String sql, List<ISqlPart> parts) {
		final List<Object> args = new ArrayList<>();
		StringBuffer text = new StringBuffer();
		Matcher matcher = PLACEHOLDER.matcher(sql);
		while (matcher.find()) {
			String placeholder = matcher.group(1);
			List<String> pieces = new ArrayList<>();
			for (ISqlPart part : parts) {
				if (placeholder.equals(part.getPlaceholder())) {
					pieces.add(part.getSql());
					if (part.getArgs() != null) {
						args.addAll(Arrays.asList(part.getArgs()));
					}
				}
			}
			matcher.appendReplacement(text, Matcher.quoteReplacement(render(placeholder, pieces)));
		}
		matcher.appendTail(text);
		final String result = text.toString();
		return new ISqlMapResult() {
			@Override
			public String getSql() {
				return result;
			}

			@Override
			public Object[] getArgObjs() {
				return args.toArray();
			}
		};
	}

	private static String render(String placeholder, List<String> pieces) {
		switch (placeholder) {
			case "BASE_TABLES":
				return pieces.isEmpty() ? "" : "FROM " + String.join(", ", pieces);
			case "CONDITIONS":
				return pieces.isEmpty() ? "1 = 1" : String.join(" AND ", pieces);
			case "ORDER_BY":
				return pieces.isEmpty() ? "" : "ORDER BY " + String.join(", ", pieces);
			case "LIMIT":
				return pieces.isEmpty() ? "" : "LIMIT " + String.join(", ", pieces);
			default:
				return String.join(" ", pieces);
		}
	}

	/**
	 * A plain SQL part.
	 */
	public static class Part implements ISqlPart {

		private final String placeholder;
		private final String sql;
		private final Object[] args;

		public Part(String placeholder, String sql, Object... args) {
			this.placeholder = placeholder;
			this.sql = sql;
			this.args = args;
		}

		@Override
		public String getPlaceholder() {
			return placeholder;
		}

		@Override
		public String getSql() {
			return sql;
		}

		@Override
		public Object[] getArgs() {
			return args;
		}
	}
}
