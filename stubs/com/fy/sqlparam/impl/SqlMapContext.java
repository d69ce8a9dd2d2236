/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * Gathers the parts of one statement: the context's default parts, the parts of the default and
 * the given map entries, and the join text of every map meta used, by an entry or by a
 * "{#:a,b}" token in the text.
 */
public class SqlMapContext implements ISqlMapContext {

	private static final Pattern USE_TOKEN = Pattern.compile("\\{#:([^}]*)\\}");

	private final ISqlParameterContext context;
	private final ISqlMapper mapper;
	private final List<ISqlMapEntry> entries;

	public SqlMapContext(ISqlParameterContext context, ISqlMapper mapper) {
		this(context, mapper, Collections.<ISqlMapEntry>emptyList());
	}

	public SqlMapContext(ISqlParameterContext context, ISqlMapper mapper, List<ISqlMapEntry> entries) {
		this.context = context;
		this.mapper = mapper;
		this.entries = entries;
	}

	@Override
	public ISqlMapResult generateMapResult(String sql) {
		List<ISqlPart> parts = new ArrayList<>(context.getDefaultSqlParts());
		Set<ISqlMapMeta> used = new LinkedHashSet<>();

		Matcher matcher = USE_TOKEN.matcher(sql);
		while (matcher.find()) {
			for (String name : matcher.group(1).split(",")) {
				used.add(mapMeta(name.trim()));
			}
		}
		String text = matcher.replaceAll("");

		List<ISqlMapEntry> allEntries = new ArrayList<>(context.getDefaultMapEntries());
		allEntries.addAll(entries);
		for (ISqlMapEntry entry : allEntries) {
			ISqlMapMeta mapMeta = mapMeta(entry.getMapMetaName());
			used.add(mapMeta);
			parts.add(entry.toSqlPart(mapMeta));
		}

		Set<String> joins = new LinkedHashSet<>();
		for (ISqlMapMeta mapMeta : used) {
			if (mapMeta.getJoinTables() != null && !mapMeta.getJoinTables().isEmpty()) {
				joins.add(mapMeta.getJoinTables());
			}
		}
		for (String join : joins) {
			parts.add(new SqlMapper.Part("EXTRA_TABLES", join));
		}
		return mapper.map(text, parts);
	}

	private ISqlMapMeta mapMeta(String name) {
		ISqlMapMeta mapMeta = context.getDefaultMapMetaByName(name);
		if (mapMeta == null) {
			throw new IllegalArgumentException("Unknown map meta: " + name);
		}
		return mapMeta;
	}
}
