/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * The entries (conditions) of one statement.
 */
public class SqlParameter implements ISqlParameter {

	private final List<ISqlMapEntry> entries = new ArrayList<>();

	@Override
	public ISqlParameter query(ISqlMapEntry entry) {
		entries.add(entry);
		return this;
	}

	@Override
	public ISqlMapContext generateMapContext(ISqlParameterContext context, ISqlMapper mapper) {
		return new SqlMapContext(context, mapper, entries);
	}

	/**
	 * A condition on a map meta: Query.to("userId").in(ids) gives "u.id IN (?)" with ids as its one
	 * argument.
	 */
	public static class Query implements ISqlMapEntry {

		private final String mapMetaName;
		private Collection<?> values;

		private Query(String mapMetaName) {
			this.mapMetaName = mapMetaName;
		}

		public static Query to(String mapMetaName) {
			return new Query(mapMetaName);
		}

		public Query in(Collection<?> values) {
			this.values = values;
			return this;
		}

		@Override
		public String getMapMetaName() {
			return mapMetaName;
		}

		@Override
		public ISqlPart toSqlPart(ISqlMapMeta mapMeta) {
			return new SqlMapper.Part("CONDITIONS", mapMeta.getColumn() + " IN (?)", values);
		}
	}
}
