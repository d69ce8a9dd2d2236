/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.param;

import java.util.List;

import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlPart;

/**
 * What every statement of one DAO shares: its map metas, default SQL parts and default map entries.
 */
public interface ISqlParameterContext {

	void addDefaultMapMeta(ISqlMapMeta mapMeta);

	ISqlMapMeta getDefaultMapMetaByName(String name);

	void addDefaultSqlPart(ISqlPart sqlPart);

	List<ISqlPart> getDefaultSqlParts();

	void addDefaultMapEntry(ISqlMapEntry mapEntry);

	List<ISqlMapEntry> getDefaultMapEntries();
}
