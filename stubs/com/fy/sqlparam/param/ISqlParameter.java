/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.param;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapper;

public interface ISqlParameter {

	ISqlParameter query(ISqlMapEntry entry);

	ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper);
}
