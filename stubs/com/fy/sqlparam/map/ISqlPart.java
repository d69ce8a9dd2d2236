/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.map;

/**
 * A piece of SQL that replaces a placeholder such as {CONDITIONS}, with the values of its "?" marks.
 */
public interface ISqlPart {

	String getPlaceholder();

	String getSql();

	Object[] getArgs();
}
