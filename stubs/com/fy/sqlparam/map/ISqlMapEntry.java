/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.map;

/**
 * Something said of a map meta (a condition, say), turned into an SQL part through it.
 */
public interface ISqlMapEntry {

	String getMapMetaName();

	ISqlPart toSqlPart(ISqlMapMeta mapMeta);
}
