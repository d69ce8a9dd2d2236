/*
 * Stand-in: small working replacement of the SQL-parameter library that BaseDaoImpl uses, outside
 * code that can't be had. Written from BaseDaoImpl's calls, not from the maker's library.
 */
package com.fy.sqlparam.map.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.fy.sqlparam.impl.SqlMapper;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.param.ISqlParameterContext;

/**
 * On a DAO class: the tables its statements read (the {BASE_TABLES} part) and its map metas.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MapMetaConfig {

	String baseTables();

	MapMeta[] mapMetas() default {};

	@Retention(RetentionPolicy.RUNTIME)
	@interface MapMeta {
		String name();

		String column();

		String joinTables() default "";
	}

	final class MapMetaAnnoInitializor {

		public static void initFor(ISqlParameterContext context) {
			MapMetaConfig config = context.getClass().getAnnotation(MapMetaConfig.class);
			if (config == null) {
				return;
			}
			context.addDefaultSqlPart(new SqlMapper.Part("BASE_TABLES", config.baseTables()));
			for (final MapMeta mapMeta : config.mapMetas()) {
				context.addDefaultMapMeta(new ISqlMapMeta() {
					@Override
					public String getName() {
						return mapMeta.name();
					}

					@Override
					public String getColumn() {
						return mapMeta.column();
					}

					@Override
					public String getJoinTables() {
						return mapMeta.joinTables();
					}
				});
			}
		}

		private MapMetaAnnoInitializor() {
		}
	}
}
