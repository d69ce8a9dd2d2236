/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.map;

/**
 * A name that stands for an SQL expression (its column) and the join text that the expression needs.
 */
public interface ISqlMapMeta {

	String getName();

	String getColumn();

	String getJoinTables();
}
