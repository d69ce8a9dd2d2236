/*
 * Maps annotated entity classes, whose table may be split over a chain of annotated superclasses,
 * to SQL statements and back over JDBC. The constructor reads the entity type from the subclass's
 * generic superclass and builds a DaoContext that reflects the Table, Column, Id and
 * PrimaryKeyJoinColumn annotations into column metadata shared by every other method. Writes build
 * one INSERT, UPDATE or DELETE per table level and run it through executeDml; when there is more
 * than one table, autocommit is switched off and committing is left to the caller. Reads rewrite
 * the select list so each entity column gets a unique label, run through executeSql, then
 * EntityMappingContext collects per-row values and EntityMappingHandler builds entities from them.
 * extend loads related entities for a whole list in one query, using the other DAO instances
 * passed in.
 */
package com.fy.toolhelper.db;

import com.alibaba.fastjson.JSONObject;
import com.fy.sqlparam.impl.SqlMapContext;
import com.fy.sqlparam.impl.SqlMapper;
import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.map.ISqlMapContext;
import com.fy.sqlparam.map.ISqlMapEntry;
import com.fy.sqlparam.map.ISqlMapMeta;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.ISqlMapper;
import com.fy.sqlparam.map.ISqlPart;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.sqlparam.param.ISqlParameter;
import com.fy.sqlparam.param.ISqlParameterContext;
import com.fy.toolhelper.util.FormatUtils;
import com.fy.toolhelper.util.StringUtils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

public abstract class BaseDaoImpl<T> implements IBaseDao<T>, ISqlParameterContext {

	/**
	 * Placeholder tokens spliced into the query text built by setExtendEntities before it goes
	 * through formatSql; the surrounding spaces keep each token apart from neighbouring SQL words
	 * when they are concatenated.
	 */
	protected final static String PH_BASE_TABLES = " {BASE_TABLES} ";
	protected final static String PH_DYNAMIC_JOIN_TABLES = " {EXTRA_TABLES} ";
	protected final static String PH_CONDITIONS = " {CONDITIONS} ";
	protected final static String PH_ORDER_BY = " {ORDER_BY} ";
	protected final static String PH_LIMIT = " {LIMIT} ";
	
	/**
	 * Resolved once in the constructor from the subclass's type argument; it is also the key under
	 * which setExtendEntities finds this DAO among the extension DAOs.
	 */
	private final Class<T> entityClass;
	/**
	 * Holds the column metadata and value accessors that every write, read and mapping step
	 * consults; built before MapMetaConfig runs in the constructor.
	 */
	private final IDaoContext<T> daoContext;
	/**
	 * Inner-class instance tied to this DAO, so other DAOs reach it directly to map their own
	 * records out of a shared result set during extend.
	 */
	private final EntityMappingHandler entityMappingHandler;

	/**
	 * One mapper shared by every formatSql call of this DAO, whether or not a parameter object is
	 * supplied.
	 */
	private final ISqlMapper sqlMapper = new SqlMapper();
	/**
	 * These lists and the name-keyed map are filled through the add methods; the getters hand back
	 * the live collections rather than copies.
	 */
	private final List<ISqlPart> defaultSqlParts = new LinkedList<>();
	private final List<ISqlMapEntry> defaultMapEntries = new LinkedList<>();
	private final Map<String, ISqlMapMeta> mapMetasMap = new HashMap<>();

	@Override
	public void save(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);

		if (entity == null) {
			throw new IllegalArgumentException("保存的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}

		PrimaryKeyResult pkResult = null;
		// Index 0 of tableAnnos is the entity class and higher indexes are its annotated
		// superclasses, so counting down inserts the topmost parent first. Example: B extends A, A
		// holds @Id id on table a, B has table b with @PrimaryKeyJoinColumn; i=1 inserts into a
		// without id, the generated key is written into entity.id, then i=0 inserts into b reading
		// that same id for its join column.
		for (int i = tableAnnos.length - 1; i >= 0; i--) { // 子表记录更新需要使用到父表记录的主键
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);

			// Reset every level so only the level that holds the real @Id column asks the driver
			// for generated keys.
			pkResult = null;
			StringBuilder insertDml = new StringBuilder("INSERT INTO ").append(tableAnno.name()).append(" (");
			List<Object> values = new LinkedList<>();
			for (IColumnInfo columnInfo : columnInfos) {
				Object value = daoContext.getColumnValue(columnInfo, entity);

				if (columnInfo.getIdAnno() != null && value == null) { // 不插入值为null的主键字段
					continue;
				}

				// Fields with only an ExtraColumn annotation are read back from queries but never
				// written.
				if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}

				if (columnInfo.getColumnAnno() != null) {
					insertDml.append("`").append(columnInfo.getColumnAnno().name()).append("`,");
					values.add(value);
				} else if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					// The join column's info reuses the real key's field and accessor, so the
					// value written here is the id already set on the entity by the parent level's
					// insert.
					insertDml.append("`").append(columnInfo.getPkKeyJoinColumnAnno().name()).append("`,");
					values.add(daoContext.getColumnValue(columnInfo, entity));
				}
			}
			// Drops the comma after the last column name before the list is closed.
			insertDml.deleteCharAt(insertDml.length() - 1);
			insertDml.append(") VALUES (");
			appendReplaceSymbols(insertDml, values.size());
			insertDml.append(");");

			// Identity test on the real key's column info; join-column infos are separate objects,
			// so only the table owning the @Id field requests generated keys.
			if (columnInfos.contains(tableInfo.getPrimaryKeyColumnInfo())) { // 判断是否需要返回自增主键
				pkResult = new PrimaryKeyResult();
			}
			executeDml(connection, insertDml.toString(), pkResult, values.toArray());

			if (pkResult != null) {
				List<String> pkValues = pkResult.getPkValues();
				// No generated key comes back when the id was supplied by the caller, and the
				// entity is then left as it is.
				if (pkValues == null || pkValues.isEmpty()) {
					continue;
				}

				IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
				// executeDml returns keys as strings; setValToEntity converts through
				// transformType, so "42" becomes Long 42 for a Long id field before the setter
				// runs.
				entityMappingHandler.setValToEntity(pkColumnInfo.getField(),
						pkColumnInfo.getDescriptor().getWriteMethod(), entity, pkValues.get(0));
			}
		}
	}

	@Override
	public long delete(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);

		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}
		
		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		
		long affectCount = 0L;
		// Deletes walk upward from the entity's own table to its parents, the reverse of save.
		// pkColumnInfos[i] is the key column for tableAnnos[i]: join columns for the lower levels,
		// the real key last.
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("删除的实体%s的主键值不能为null", entity.getClass()));
			}
			
			// Uses the "DELETE alias FROM table alias" form with backtick-quoted column names,
			// which is MySQL syntax.
			StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ");
			deleteDml.append(tableAnno.name()).append(" _dt");
			deleteDml.append(" WHERE _dt.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			deleteDml.append("` = ?;");
			// Each iteration overwrites the count, so the value returned is the row count of the
			// last table deleted from, the topmost parent.
			affectCount = executeDml(connection, deleteDml.toString(), null, pkValue);
		}
		return affectCount;
	}

	@Override
	public long delete(Connection connection, Collection<T> entities) throws Exception {
		assertConnectionValid(connection);

		if (entities == null || entities.isEmpty()) {
			throw new IllegalArgumentException("删除的实体集合不能为null或为空");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		
		long affectCount = 0L;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			
			// Values are read straight from the getters, without the JSON conversion
			// getColumnValue applies to List and Map values.
			Collection<Object> pkValues = daoContext.getColumnValues(pkColumnInfo, entities); //获取主键值
			for (Object pkValue : pkValues) {
				if (pkValue == null) {
					throw new IllegalArgumentException("删除的实体的主键值不能为null");
				}
			}
			
			StringBuilder deleteDml = new StringBuilder("DELETE _dt FROM ").append(tableAnno.name());
			deleteDml.append(" _dt WHERE ");
			deleteDml.append("_dt.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				deleteDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null){
				deleteDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			deleteDml.append("` IN ("); 
			// One placeholder per key value, e.g. three entities give "IN (?,?,?)", bound in the
			// collection's order by toArray below.
			appendReplaceSymbols(deleteDml, pkValues.size());
			deleteDml.append(");");
			affectCount = executeDml(connection, deleteDml.toString(), null, pkValues.toArray());
		}
		return affectCount;
	}

	@Override
	public long update(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);

		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		
		long affectCount = 0L;
		// Updates every table level in order; each level that has columns besides its key gets its
		// own statement keyed on that level's key column.
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("更新的实体%s的主键%s值不能为null", 
						pkColumnInfo.getField().getDeclaringClass(), pkColumnInfo.getField()));
			}
			
			StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableAnno.name());
			updateDml.append(" _ut SET ");
			List<Object> updateObjs = new ArrayList<>(columnInfos.size());
			for (IColumnInfo columnInfo : columnInfos) {
				// Compared by identity, since ColumnInfo does not override equals; at lower levels
				// this skips the level's own join column, at the top level the real @Id column.
				if (columnInfo.equals(pkColumnInfo)) { // 跳过更新主键
					continue;
				}
				if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}
				
				updateDml.append("_ut.`");
				if (columnInfo.getColumnAnno() != null) {
					updateDml.append(columnInfo.getColumnAnno().name());
				} else if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					updateDml.append(columnInfo.getPkKeyJoinColumnAnno().name());
				}
				updateDml.append("` = ?,");
				// Values are collected in the same order as the "?" marks are appended, so the
				// list lines up with the placeholders; a null value sets the column to NULL.
				updateObjs.add(daoContext.getColumnValue(columnInfo, entity));
			}
			if (updateObjs.isEmpty()) { // 本表没有需要更新的字段
				continue;
			}
			updateDml.deleteCharAt(updateDml.length() - 1);
			updateDml.append(" WHERE ");
			updateDml.append("_ut.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null){
				updateDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			updateDml.append("` = ?;");
			// The key value goes last because its "?" is the one in the WHERE clause that follows
			// the SET list.
			updateObjs.add(pkValue);
			affectCount = executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
		}
		return affectCount;
	}

	@Override
	public long updateIgnoreNull(Connection connection, T entity) throws Exception {
		assertConnectionValid(connection);

		if (entity == null) {
			throw new IllegalArgumentException("删除的实体不能为null");
		}

		ITableInfo tableInfo = daoContext.getTableInfo();
		Table[] tableAnnos = tableInfo.getTableAnno();
		IColumnInfo[] pkColumnInfos = tableInfo.getPrimaryKeyInheritColumnInfos();
		Map<Integer, Collection<IColumnInfo>> inheritMap = daoContext.getColumnMapByInheritLevel();
		if (tableAnnos.length > 1) {
			startTransaction(connection);
		}
		
		long affectCount = 0L;
		for (int i = 0; i < tableAnnos.length; i++) {
			Table tableAnno = tableAnnos[i];
			Collection<IColumnInfo> columnInfos = inheritMap.get(i);
			IColumnInfo pkColumnInfo = pkColumnInfos[i];
			
			Object pkValue = daoContext.getColumnValue(pkColumnInfo, entity);
			if (pkValue == null) {
				throw new IllegalArgumentException(String.format("更新的实体%s的主键%s值不能为null", 
						pkColumnInfo.getField().getDeclaringClass(), pkColumnInfo.getField()));
			}
			
			StringBuilder updateDml = new StringBuilder("UPDATE ").append(tableAnno.name());
			updateDml.append(" _ut SET ");
			List<Object> updateObjs = new ArrayList<>(columnInfos.size());
			for (IColumnInfo columnInfo : columnInfos) {
				if (columnInfo.equals(pkColumnInfo)) { // 跳过更新主键
					continue;
				}
				if (columnInfo.getColumnAnno() == null && columnInfo.getPkKeyJoinColumnAnno() == null) {
					continue;
				}
				
				// Unlike update, null values drop the whole assignment, so those columns keep
				// their stored values; a level left with nothing to set is skipped below.
				Object value = daoContext.getColumnValue(columnInfo, entity);
				if (value == null) {
					continue;
				}

				// The value is added before its "?" is written so the argument list and the
				// placeholders stay aligned.
				updateObjs.add(value);
				updateDml.append("_ut.`");
				if (columnInfo.getColumnAnno() != null) {
					updateDml.append(columnInfo.getColumnAnno().name());
				} else if (columnInfo.getPkKeyJoinColumnAnno() != null) {
					updateDml.append(columnInfo.getPkKeyJoinColumnAnno().name());
				}
				updateDml.append("` = ?,");
			}
			if (updateObjs.isEmpty()) { // 本表没有需要更新的字段
				continue;
			}
			updateDml.deleteCharAt(updateDml.length() - 1);
			updateDml.append(" WHERE ");
			updateDml.append("_ut.`");
			if (pkColumnInfo.getColumnAnno() != null) {
				updateDml.append(pkColumnInfo.getColumnAnno().name());
			} else if (pkColumnInfo.getPkKeyJoinColumnAnno() != null){
				updateDml.append(pkColumnInfo.getPkKeyJoinColumnAnno().name());
			}
			updateDml.append("` = ?;");
			updateObjs.add(pkValue);
			affectCount = executeDml(connection, updateDml.toString(), null, updateObjs.toArray());
		}
		return affectCount;
	}

	@Override
	public void startTransaction(Connection connection) throws Exception {
		assertConnectionValid(connection);
		
		// Only flips autocommit off; calling it again on a connection already in a transaction has
		// no effect.
		if (connection.getAutoCommit()) {
			connection.setAutoCommit(false);
		}
	}

	@Override
	public void commit(Connection connection) throws Exception {
		// Commits and rollbacks act only when autocommit is off, i.e. after startTransaction or a
		// write over several tables turned it off.
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	@Override
	public void rollBack(Connection connection) throws Exception {
		assertConnectionValid(connection);
		
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	@Override
	public void extend(Connection connection, List<T> entities, String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entities == null) {
			return;
		}

		// Missing names or DAOs make this a no-op, so the extension configuration is only checked
		// when there is real work to do.
		if (names == null || names.length == 0 || daos == null || daos.length == 0) {
			return;
		}

		FormatUtils.removeNullInCollection(entities);
		
		IExtendInfo extendInfo = daoContext.getExtendInfo(); // 检测拓展配置集合是否有效
		// The configuration comes from the ExtendConfig annotation on one of the subclass's public
		// constructors, read while DaoContext was built.
		if (extendInfo == null) {
			throw new IllegalArgumentException("无法拓展实体, 因为没有拓展配置");
		}

		setExtendEntities(connection, entities, extendInfo, names, daos);
	}

	@Override
	public void extend(Connection connection, T entity, String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entity == null) {
			return;
		}

		// Wraps the single entity so both overloads share one query path.
		List<T> single = new ArrayList<>(1);
		single.add(entity);
		extend(connection, single, names, daos);
	}

	public void addDefaultMapMeta(ISqlMapMeta mapMeta) {
		String mapMetaName = mapMeta.getName();
		// Names must be unique across all metas registered on this DAO; a second registration
		// under the same name is rejected instead of replacing the first.
		if (mapMetasMap.containsKey(mapMetaName)) {
			throw new IllegalArgumentException(String.format("出现相同名称的映射信息[%s], 请更改", mapMetaName));
		}
		mapMetasMap.put(mapMetaName, mapMeta);
	}

	public ISqlMapMeta getDefaultMapMetaByName(String name) {
		return mapMetasMap.get(name);
	}

	public void addDefaultSqlPart(ISqlPart sqlPart) {
		defaultSqlParts.add(sqlPart);
	}
	
	public List<ISqlPart> getDefaultSqlParts() {
		return defaultSqlParts;
	}
	
	public void addDefaultMapEntry(ISqlMapEntry mapEntry) {
		defaultMapEntries.add(mapEntry);
	}
	
	public List<ISqlMapEntry> getDefaultMapEntries() {
		return defaultMapEntries;
	}

	@SuppressWarnings("unchecked")
	public BaseDaoImpl() throws Exception {
		// 通过泛型获取实体类的类型
		Type[] parameterizedTypes = ((ParameterizedType) this.getClass().getGenericSuperclass())
				.getActualTypeArguments();
		this.entityClass = (Class<T>) parameterizedTypes[0];

		entityMappingHandler = new EntityMappingHandler();

		// DaoContext inspects this.getClass() for an ExtendConfig-annotated constructor, so it
		// sees the subclass even though construction is still in progress.
		this.daoContext = new DaoContext<T>(entityClass, this);
		
		// Runs last, once entityClass, the mapping handler and the DAO context are all assigned.
		MapMetaConfig.MapMetaAnnoInitializor.initFor(this);
	}
	
	protected final IDaoContext<T> getDaoContext() {
		return daoContext;
	}
	
	protected final ISqlMapResult formatSql(String sql, ISqlParameter param) {
		if (sql == null || sql.isEmpty()) {
			throw new IllegalArgumentException("格式化的SQL语句不能为空");
		}

		ISqlMapContext context = null;
		// Without a parameter object the SQL is mapped with a plain context; otherwise the
		// parameter builds the context that carries its conditions and argument values.
		if (param == null) {
			context = new SqlMapContext(this, sqlMapper);
		} else {
			context = param.generateMapContext(this, sqlMapper);
		}

		return context.generateMapResult(sql);
	}

	protected final T getEntityBySql(final Connection connection, final String sql, final String entityAlias, 
			final Object... args) throws Exception {
		// The rewritten SQL is what executes, while mapEntity receives the caller's original text,
		// which generateRecord searches for ExtraColumn names.
		final String completeSql = replaceEnititySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias)); //包装补全
		T result = executeSql(new IResultSetHandler<T>() {
			@Override
			public T handleResetSet(ResultSet rs) throws Exception {
				// Counting needs a scrollable result set, which executeSql always requests; more
				// than one row is an error, zero rows yield null.
				int recodeCount = getResultSetContainsRecordCount(rs);
				if (recodeCount > 1) {
					throw new IllegalArgumentException("需要查询单个实体的sql语句返回了多个结果!");
				}
				List<T> entities = mapEntity(sql, rs, null, formatAliasesIfNeed(entityAlias));
				if (entities.isEmpty()) {
					return null;
				}
				
				return entities.get(0);
			}}, connection, completeSql, args);
		return result;
	}

	protected final T getEntityBySql(final Connection connection, final String sql, final String entityAlias, 
			final Map<String, EntityFieldMapper> fieldMappers, final Object... args) throws Exception {
		final String completeSql = replaceEnititySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias)); //包装补全
		T result = executeSql(new IResultSetHandler<T>() {
			@Override
			public T handleResetSet(ResultSet rs) throws Exception {
				int recodeCount = getResultSetContainsRecordCount(rs);
				if (recodeCount > 1) {
					throw new IllegalArgumentException("需要查询单个实体的sql语句返回了多个结果!");
				}
				// fieldMappers is keyed by entity field name and overrides how each mapped field
				// is read from the row and transformed.
				List<T> entities = mapEntity(sql, rs, fieldMappers, formatAliasesIfNeed(entityAlias));
				if (entities.isEmpty()) {
					return null;
				}
				
				return entities.get(0);
			}}, connection, completeSql, args);
		return result;
	}	
	
	protected final List<T> listEntitiesBySql(final Connection connection, final String sql, final String entityAlias, 
			final Object... args) throws Exception {
		final String completeSql = replaceEnititySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias)); //包装补全
		List<T> result = executeSql(new IBaseDao.IResultSetHandler<List<T>>() {
			@Override
			public List<T> handleResetSet(ResultSet rs) throws Exception {
				// Every row becomes one entity of the first alias; the other aliases only supply
				// columns from parent tables.
				return mapEntity(sql, rs, null, formatAliasesIfNeed(entityAlias));
			}}, connection, completeSql, args);
		return result;
	}

	protected final List<T> listEntitiesBySql(final Connection connection, final String sql, final String entityAlias, 
			final Map<String, EntityFieldMapper> fieldMappers, final Object... args) throws Exception {
		final String completeSql = replaceEnititySelectFieldWithAliasSqlPiece(sql, formatAliasesIfNeed(entityAlias)); //包装补全
		List<T> result = executeSql(new IBaseDao.IResultSetHandler<List<T>>() {
			@Override
			public List<T> handleResetSet(ResultSet rs) throws Exception {
				return mapEntity(sql, rs, fieldMappers, formatAliasesIfNeed(entityAlias));
			}}, connection, completeSql, args);
		return result;
	}

	protected final List<Map<String, Object>> getMapsBySql(final Connection connection, final String[] resultKeys, final String sql, 
			final Object... args) throws Exception {
		// Statements matching "SELECT … alias.*" are refused here, because this method does no
		// select-list rewriting and reads columns purely by position.
		if (sql.matches("\\b+(SELECT (.*\\.\\*)+).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT FIELDS语句!", sql));
		}
		
		List<Map<String, Object>> result = executeSql(new IResultSetHandler<List<Map<String, Object>>>() {

			@Override
			public List<Map<String, Object>> handleResetSet(ResultSet rs) throws Exception {
				List<Map<String, Object>> result = new LinkedList<>();
				rs.beforeFirst();
				while (rs.next()) {
					Map<String, Object> record = new HashMap<>();
					// resultKeys[i] names column i+1 of the row, so the key array must follow the
					// select list's order and length.
					for (int i = 0; i < resultKeys.length; i++) {
						String resultKey = resultKeys[i];
						record.put(resultKey, rs.getObject(i + 1));
					}
					result.add(record);
				}
				return result;
			}
		}, connection, sql, args);
		
		return result;
	}

	protected final long getCountBySql(final Connection connection, final String sql, final Object... args) throws Exception {
		// String.matches tests the whole string, so the SQL must begin with exactly "SELECT COUNT"
		// in upper case.
		if (!sql.matches("\\b+(SELECT COUNT).*")) {
			throw new IllegalArgumentException(String.format("语句[%s]不是有效的SELECT COUNT语句!", sql));
		}

		final long count = executeSql(new IBaseDao.IResultSetHandler<Long>() {
			@Override
			public Long handleResetSet(ResultSet rs) throws Exception {
				// The count is the first column of the first row; an empty result set raises
				// instead of returning zero.
				if (rs.next()) {
					return rs.getLong(1);
				}
				throw new IllegalArgumentException("没有查询任何信息!");
			}
		}, connection, sql, args);

		return count;
	}

	protected final <RT> RT executeSql(IBaseDao.IResultSetHandler<RT> resultSetHandler, Connection connection,
			String sql, Object... args) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int increment = 0;
		try {
			// Collection arguments are expanded into several "?" marks first, using the arguments
			// as passed, before they are flattened and bound.
			pstmt = connection.prepareStatement(replaceInArgsSqlPieces(sql, args), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					// increment shifts later indexes past the extra marks a Collection took.
					// Example: args ("a", [1,2,3], "b") on "x=? AND y IN (?) AND z=?": "a" binds
					// index 1, the list binds 2 to 4 and returns 2, so "b" binds 3+2=5.
					increment += replace(i + 1 + increment, pstmt, args[i]);
				}
			}
			rs = pstmt.executeQuery();

			// The handler runs while the statement and result set are still open; both are closed
			// in finally once it returns.
			return resultSetHandler.handleResetSet(rs);

		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	protected final long executeDml(Connection connection, String dml, PrimaryKeyResult pkResult, Object... args) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int increment = 0;
		try {
			if (pkResult != null) {
				// Generated keys are only requested when a holder is passed, which save does just
				// for the table that owns the @Id column.
				pstmt = connection.prepareStatement(replaceInArgsSqlPieces(dml, args), Statement.RETURN_GENERATED_KEYS);
			} else {
				pstmt = connection.prepareStatement(replaceInArgsSqlPieces(dml, args));
			}
			
			args = formatObjArrayInArgObjs(args);
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					increment += replace(i + 1 + increment, pstmt, args[i]);
				}
			}
			pstmt.executeUpdate();

			if (pkResult != null) {
				rs = pstmt.getGeneratedKeys();
				List<String> pkValues = new ArrayList<>(getResultSetContainsRecordCount(rs));
				if (rs.next()) {
					// Only the first generated key is read, matching the single-row inserts save
					// performs.
					pkValues.add(rs.getString(1));
				}
				// This ResultSet is closed by the finally block below, so after the call only the
				// string list in the holder is usable.
				pkResult.setPkResultSet(rs);
				pkResult.setPkValues(pkValues);
			}
			
			// Reports the affected row count of the single statement just executed.
			return pstmt.getUpdateCount();
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}
	
	/**
	 * 主键获取结果包装类
	 * 
	 */
	protected class PrimaryKeyResult {
		
		/**
		 * Filled by executeDml after an insert; save reads pkValues and writes the first one back
		 * into the entity's key field.
		 */
		private ResultSet pkResultSet;
		private List<String> pkValues;
		
		public ResultSet getPkResultSet() {
			return pkResultSet;
		}
		
		public void setPkResultSet(ResultSet pkResultSet) {
			this.pkResultSet = pkResultSet;
		}
		
		public List<String> getPkValues() {
			return pkValues;
		}
		
		public void setPkValues(List<String> pkValues) {
			this.pkValues = pkValues;
		}
		
		
	}
	
	private void assertConnectionValid(Connection connection) throws SQLException {
		if (connection == null || connection.isClosed()) {
			throw new IllegalArgumentException("数据库连接无效");
		}
	}
	
	private String[] formatAliasesIfNeed(String entityAlias) {
		// Splits a comma list and trims each part, e.g. " a , b" gives ["a","b"]; a single alias
		// is just trimmed. Position i pairs the alias with inheritance level i.
		if (entityAlias.indexOf(",") == -1) {
			return new String[] {entityAlias.trim()};
		}
		String[] aliases = entityAlias.split(",");
		for (int i = 0; i < aliases.length; i++) {  //去空格
			aliases[i] = aliases[i].trim();
		}
		return aliases;
	}
	
	private List<T> mapEntity(String sql, ResultSet resultSet, 
			Map<String, EntityFieldMapper> fieldMappersMap, String... entityAliases) throws Exception {
		// The context reads rows for every alias, but records are filed under the first alias, so
		// mapping by entityAliases[0] finds all levels merged.
		EntityMappingContext mappingContext = new EntityMappingContext(sql, resultSet, fieldMappersMap, entityAliases);
		return entityMappingHandler.mapping(mappingContext, entityAliases[0]);
	}

	/**
	 * Rewrites the select list so each entity column gets a unique label alias_column_index,
	 * matching what generateRecord reads. Example: columns id (index 0) and name (index 1), alias
	 * t, "SELECT t.* FROM tbl t" becomes "SELECT t.id AS t_id_0,t.name AS t_name_1 FROM tbl t".
	 * Alias i covers the columns of inheritance level i.
	 */
	private String replaceEnititySelectFieldWithAliasSqlPiece(String sql, String... entityAliases) {
		IColumnInfo[] columnInfos = this.daoContext.getTableInfo().getColumnInfos();
		// The list is taken between the first "SELECT " and the first " FROM", found
		// case-insensitively; the original slice is kept so it can be swapped out at the end.
		String selectSqlSrc = sql.substring(sql.toUpperCase().indexOf("SELECT ") + "SELECT ".length(),
				sql.toUpperCase().indexOf(" FROM"));
		String selectSql = selectSqlSrc.replaceAll("[ ]+", " ").replaceAll(" ?, ?", ",").trim(); // 合并连续空格并去除逗号两侧的空格

		Set<String> excludeFields = Collections.<String>emptySet();
		int excludeIndicatorIndex = selectSql.indexOf("^");
		// A '^' marks exclusions: text from the first '^' to the comma after the last '^' is cut
		// out, and each name in it, bare column or alias.column, is skipped below.
		if (excludeIndicatorIndex != -1) { // 排除语句
			int lastIndicatorIndex = selectSql.lastIndexOf("^");
			int excludeIndicatorEndIndex = selectSql.indexOf(",", lastIndicatorIndex + 1);
			String excludeExpression = selectSql.substring(excludeIndicatorIndex,
					(excludeIndicatorEndIndex == -1) ? (selectSql.length()) : excludeIndicatorEndIndex);
			excludeFields = new HashSet<String>(Arrays.asList(excludeExpression.replaceAll(" |,", "").split("\\^")));
			selectSql = selectSql.replace(excludeExpression, "");
		}

		selectSql = StringUtils.concatAsStr(",", selectSql, ","); // @alias.*或者@alias.id只能作为头尾第一个元素,需要增加前后','分割以免错误匹配到@alias.*.id语句
		int scaningStart = 0; // 从selectSql中查找标记的起始位置
		int workingStart = 0; // 在workingCopy中修改字符的起始位置
		StringBuilder workingCopy = new StringBuilder(selectSql); // 修改备份
		// scaningStart and workingStart only move forward, across aliases too, so named fields are
		// found only when they appear in the same order as the entity's columns.
		for (int i = 0; i < entityAliases.length; i++) {
			String entityAlias = entityAliases[i];
			String groupExpression = StringUtils.concatAsStr(",", entityAlias, ".*", ",");

			StringBuilder replacingExpandGroup = null;
			if (selectSql.indexOf(groupExpression) != -1) { // 当前实体包含所有字段标记
				replacingExpandGroup = new StringBuilder(",");
			}

			for (int j = 0; j < columnInfos.length; j++) { // 丰富查询字段语句
				IColumnInfo columnInfo = columnInfos[j];

				// The label index is the column's position j in getColumnInfos, the same index
				// generateRecord uses, so both sides produce identical labels even for equal
				// column names at different levels.
				if (columnInfo.getInheritLevel() != i || columnInfo.getColumnAnno() == null) { // 查找本级的所有字段注解
					continue;
				}

				String columnName = columnInfo.getColumnAnno().name();
				if (excludeFields.contains(columnName)) {
					continue;
				}

				String fieldExpression = StringUtils.concatAsStr(entityAlias, ".", columnName); // 实体字段标记符
				if (excludeFields.contains(fieldExpression)) {
					continue;
				}

				String indexingFieldExpression = StringUtils.concatAsStr(",", fieldExpression, ","); // 需要处理的实体字段替换表达式
				if (selectSql.indexOf(indexingFieldExpression, scaningStart) != -1) {
					String replacingFieldExpression = StringUtils.concatAsStr(",", entityAlias, ".", columnName, " AS ",
							generateWholeColumnLabel(entityAlias, columnName, j), ","); // 实体字段替换表达式
					workingCopy.replace(workingCopy.indexOf(indexingFieldExpression, workingStart),
							workingCopy.indexOf(indexingFieldExpression, workingStart) + indexingFieldExpression.length(),
							replacingFieldExpression); // 备份中修改
					workingStart = workingCopy.indexOf(replacingFieldExpression, workingStart)
							+ replacingFieldExpression.length() - 1; // 保留与下一字段共用的','
					scaningStart = selectSql.indexOf(indexingFieldExpression, scaningStart)
							+ indexingFieldExpression.length() - 1;
				} else { // 无前置表名引用
					String indexingFieldWithoutAliasExpression = StringUtils.concatAsStr(",", columnName, ",");
					// A bare column name is labelled only for the first alias, since without a
					// prefix it cannot be tied to a parent table's alias.
					if (i == 0 && selectSql.indexOf(indexingFieldWithoutAliasExpression, scaningStart) != -1) { // 第一个实体字段且无前缀
						String replacingFieldExpression = StringUtils.concatAsStr(",", columnName, " AS ",
								generateWholeColumnLabel(entityAlias, columnName, j), ","); // 实体字段替换表达式
						workingCopy.replace(workingCopy.indexOf(indexingFieldWithoutAliasExpression, workingStart),
								workingCopy.indexOf(indexingFieldWithoutAliasExpression, workingStart)
										+ indexingFieldWithoutAliasExpression.length(),
								replacingFieldExpression); // 备份中修改
						workingStart = workingCopy.indexOf(replacingFieldExpression, workingStart)
								+ replacingFieldExpression.length() - 1; // 保留与下一字段共用的','
						scaningStart = selectSql.indexOf(indexingFieldWithoutAliasExpression, scaningStart)
								+ indexingFieldWithoutAliasExpression.length() - 1;
					} else if (replacingExpandGroup != null) { // 展开到分组的替换表达式中
						replacingExpandGroup.append(entityAlias).append(".").append(columnName).append(" AS ")
								.append(generateWholeColumnLabel(entityAlias, columnName, j)).append(",");
					}
				}
			}

			if (replacingExpandGroup != null) {
				workingCopy.replace(workingCopy.indexOf(groupExpression, workingStart),
						workingCopy.indexOf(groupExpression, workingStart) + groupExpression.length(),
						replacingExpandGroup.toString());
			}
		}

		// Removes the guard commas added around the list before it is written back.
		if (workingCopy.charAt(0) == ',') {
			workingCopy.deleteCharAt(0);
		}
		if (workingCopy.charAt(workingCopy.length() - 1) == ',') {
			workingCopy.deleteCharAt(workingCopy.length() - 1);
		}
		// Replaces every occurrence of the original select text in the statement with the
		// rewritten list.
		return sql.replace(selectSqlSrc, workingCopy);
	}

	private String replaceInArgsSqlPieces(String sql, Object... args) {
		StringBuilder builder = new StringBuilder(sql);
		
		int increment = 0;
		// For each non-empty Collection at position i the (i+1)-th "?" of the original SQL is
		// replaced by one mark per element; increment tracks how far later positions moved in the
		// builder. Example: a three-element list turns "?" into "?,?,?" and adds 4 to increment.
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i]; 
			if (arg == null || !Collection.class.isAssignableFrom(arg.getClass())) {
				continue;
			}
			
			Collection<?> collection = (Collection<?>) arg;
			if (collection.isEmpty()) {
				continue;
			}
			
			// Counted in the unmodified SQL, so the position stays correct however many marks
			// earlier collections inserted.
			int start = getNthIndexOf("\\?", sql, i + 1);
			if (start == -1) {
				continue;
			}
			
			StringBuilder replacer = new StringBuilder();
			appendReplaceSymbols(replacer, collection.size());
			builder.replace(start + increment, start + increment + 1, replacer.toString());
			increment += replacer.length() - 1;
		}
		return builder.toString();
	}
	
	/**
	 * Returns the start offset of the n-th match of the regex, stopping the search as soon as it
	 * is reached.
	 */
	private int getNthIndexOf(String pattern, String target, int n) {
		Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(target);
        int count = 0;
        while (m.find()) {
        	if (++count == n) {
        		break;
        	}
        }
        return m.start();
	}
	
	/**
	 * Appends count comma-separated "?" marks, e.g. 3 gives "?,?,?", by writing "?," each time and
	 * dropping the final comma.
	 */
	private void appendReplaceSymbols(StringBuilder builder, int count) {
		for (int i = 0; i < count; i++) {
			builder.append("?,");
		}
		builder.deleteCharAt(builder.length() - 1);
	}

	/**
	 * A Collection is bound element by element from index onward, and its size less one is returned
	 * so the caller can shift the indexes of later arguments.
	 */
	private int replace(int index, PreparedStatement ps, Object object) throws Exception {
		if (object == null) {
			ps.setObject(index, null);
			return 0;
		}
		
		if (object instanceof byte[]) {
			ps.setBytes(index, (byte[]) object);
			return 0;
		}
		
		// java.sql.Time, Date and Timestamp all extend java.util.Date, so they are tested before
		// the generic branch that widens any other Date to a Timestamp.
		if (object instanceof Time) {
			ps.setTime(index, (Time) object);
			return 0;
		}
		
		if (object instanceof Date) {
			ps.setDate(index, (Date) object);
			return 0;
		}
		
		if (object instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) object);
			return 0;
		}
		
		if (object instanceof java.util.Date) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date)object).getTime()));
			return 0;
		}
		
		if (Collection.class.isAssignableFrom(object.getClass())) {
			Collection<?> collection = (Collection<?>) object;
			Iterator<?> ci = collection.iterator();
			for (int i = 0; i < collection.size(); i++) {
				ps.setObject(index + i, ci.next());
			}
			return collection.size() - 1;
		}
		
		// Enums are bound as the result of their public no-argument value() method, so an enum
		// passed here must declare one.
		if (object.getClass().isEnum()) {
			ps.setObject(index, object.getClass().getMethod("value").invoke(object));
			return 0;
		}
		
		ps.setObject(index, object);
		return 0;
	}
	
	/**
	 * Flattens one level of nested Object[] arguments, e.g. (1, {2,3}) becomes [1,2,3]; other
	 * values, collections included, stay as single elements. Null or empty input is returned
	 * unchanged.
	 */
	private Object[] formatObjArrayInArgObjs(Object[] sources) {
		if (sources == null || sources.length == 0) {
			return sources;
		}
		
		Object[] result = null;
		for (Object source : sources) {
			Object[] subArray = null;
			if (source instanceof Object[]) {
				subArray = (Object[]) source;
			} else {
				subArray = new Object[] {source};
			}
			
			if (result == null) {
				result = subArray;
			} else {
				result = FormatUtils.concatArrays(result, new Object[][] {subArray});
			}
		}
		return result;
	}

	/**
	 * Needs a scrollable result set: jumps to the last row to read its number, then rewinds before
	 * the first row so the caller can iterate from the start; an empty set gives 0.
	 */
	private int getResultSetContainsRecordCount(ResultSet rs) throws SQLException {
		rs.last();
		int count = rs.getRow();
		rs.beforeFirst();
		return count;
	}
	
	private void setExtendEntities(final Connection connection, final List<T> entities, 
			final IExtendInfo extendInfo, final String[] names, IBaseDao<?>[] daos) throws Exception {
		if (entities.isEmpty()) {
			return;
		}
		
		// Extension DAOs are looked up by their entity class, so the array must include a DAO for
		// every Extend's entityClass; two DAOs for one class leave only the later.
		Map<Class<?>, BaseDaoImpl<?>> extendDaoMap = new HashMap<>(daos.length); //拓展DAO
		for (IBaseDao<?> dao : daos) {
			BaseDaoImpl<?> daoReal = (BaseDaoImpl<?>) dao;
			extendDaoMap.put(daoReal.entityClass, daoReal);
		}
		
		StringBuilder sql = new StringBuilder("SELECT ");
		StringBuilder extraSelect = new StringBuilder(); //额外选择字段
		StringBuilder extraWhere = new StringBuilder(); //额外过滤条件
		// Builds a single SELECT for all requested extensions. Example: one name with dbAlias "o"
		// and tableMapMeta "m" gives "SELECT o.*{#:m}" followed by the placeholder tokens and
		// "WHERE"; extra fields join the select list and extra conditions are added with AND.
		for (String name : names) {
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			if (extendAnno == null) {
				throw new IllegalArgumentException(String.format("名称为[%s]的拓展配置不存在", name));
			}
			
			String[] extendEntityAliases = formatAliasesIfNeed(extendAnno.dbAlias());
			for (String extendEntityAlias : extendEntityAliases) { //多表的主表映射信息必须第一个
				sql.append(extendEntityAlias).append(".*").append(",");
			}
			sql.deleteCharAt(sql.length() - 1);
			
			String tableMapMetaName = extendAnno.tableMapMeta(); //主表映射信息
			sql.append("{#:").append(tableMapMetaName).append("},");
			
			String extraFields = extendAnno.fields();
			if (!extraFields.isEmpty()) {
				extraSelect.append(",").append(extraFields);
			}
			
			String extraConditions = extendAnno.conditions();
			if (!extraConditions.isEmpty()) {
				extraWhere.append(" AND ").append(extraConditions);
			}
		}
		sql.deleteCharAt(sql.length() - 1);
		
		// The owning entities' keys, as strings, form the IN list applied through the key field's
		// map meta, so one query fetches the extensions of every entity.
		Collection<String> pkValues = daoContext.getPrimaryKeyValues(entities);
		sql.append(extraSelect).append(PH_BASE_TABLES + PH_DYNAMIC_JOIN_TABLES + "WHERE" + PH_CONDITIONS)
			.append(extraWhere).toString();
		
		ISqlParameter param = new SqlParameter();
		param.query(SqlParameter.Query.to(extendInfo.getPkFieldMapMetaName()).in(pkValues));
		final ISqlMapResult result = formatSql(sql.toString(), param);
		
		String completeSql = result.getSql();
		// Each extension DAO rewrites its own aliases' "alias.*" groups with its own column
		// metadata, so the labels match what its mapping context later reads.
		for (String name : names) { //包装补全
			Extend extendAnno = extendInfo.getExtendAnnoByName(name);
			String[] extendEntityAliases = formatAliasesIfNeed(extendAnno.dbAlias());
			
			BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
			completeSql = extendEntityDaoImpl.replaceEnititySelectFieldWithAliasSqlPiece(completeSql, extendEntityAliases);
		}
		
		executeSql(new IResultSetHandler<Void>() {

			@Override
			public Void handleResetSet(ResultSet rs) throws Exception {
				for (String name : names) {
					Extend extendAnno = extendInfo.getExtendAnnoByName(name);
					Field extendField = extendInfo.getExtendFieldByName(name);
					
					String[] extendEntityAliases = formatAliasesIfNeed(extendAnno.dbAlias());
					
					String fromFieldName = extendAnno.fromFieldName(); //拓展依赖实体属性
					String toFieldName = extendAnno.toFieldName(); //拓展归属实体属性
					
					IColumnInfo fromFieldColumn = daoContext.getColumnInfoByFieldName(fromFieldName);
					if (fromFieldColumn == null) {
						throw new IllegalArgumentException(String.format("拓展实体配置错误, 实体%s没有名称为%s的数据库字段", 
								entityClass.getName(), fromFieldName));
					}
					
					// For each owning entity, the extension DAO maps only rows whose toFieldName
					// column equals the owner's fromFieldName value; the mapping context is
					// rebuilt from the same result set for each owner.
					for (T entity : entities) {
						Object fromValue = daoContext.getColumnValue(fromFieldColumn, entity);
						if (fromValue == null) {
							continue;
						}
						
						BaseDaoImpl<?> extendEntityDaoImpl = extendDaoMap.get(extendAnno.entityClass());
						BaseDaoImpl<?>.EntityMappingContext extendEntityMappingContext =
								extendEntityDaoImpl.new EntityMappingContext(result.getSql(), rs, extendEntityAliases);
						List<?> extendEntities =
								extendEntityDaoImpl.entityMappingHandler.mapping(
										extendEntityMappingContext, extendEntityAliases[0], fromValue, toFieldName);
					
						if (extendEntities.isEmpty()) {
							continue;
						}
						
						Class<?> fieldTypeClass = extendField.getType();
						// A Collection-typed target field receives the whole list; any other field
						// type receives the first match.
						if (Collection.class.isAssignableFrom(fieldTypeClass)) {
							extendField.set(entity, extendEntities);
						} else {
							extendField.set(entity, extendEntities.get(0));
						}
					}
				}
				return null;
			}
		}, connection, completeSql, result.getArgObjs());
	}
	
	/**
	 * "table alias" is the key under which EntityMappingContext files records and
	 * EntityMappingHandler looks them up.
	 */
	private static String generateWholeTableName(String tableName, String tableAlias) {
		return new StringBuilder(tableName).append(" ").append(tableAlias).toString();
	}
	
	/**
	 * Produces labels such as "t_name_1"; the index keeps equal column names from different levels
	 * apart.
	 */
	private static String generateWholeColumnLabel(String tableAlias, String fieldName, int index) {
		return new StringBuilder(tableAlias).append("_").append(fieldName).append("_").append(index).toString();
	}
	
	/*--------------------------------------------------内部数据结构实现---------------------------------------------------------*/
	/**
	 * 根据注解实现的Dao实例上下文的实现类
	 * 
	 * @param <T>
	 */
	public static class DaoContext<T> implements IDaoContext<T> {

		private final ITableInfo tableInfo;
		/**
		 * Keyed both by column name (or ExtraColumn name) and by field name in one map, plus
		 * prefixed keys for join columns.
		 */
		private final Map<String, IColumnInfo> columnMap; //不一定只包括tableInfo的列
		
		/**
		 * Stays null unless some public constructor of the DAO subclass carries ExtendConfig.
		 */
		private IExtendInfo extendInfo;
		
		@Override
		public ITableInfo getTableInfo() {
			return tableInfo;
		}
		
		@Override
		public IColumnInfo getColumnInfoByFieldName(String fieldName) {
			if (fieldName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时属性名称不能为null");
			}
			return columnMap.get(fieldName);
		}

		@Override
		public IColumnInfo getColumnInfoByColumnName(String columnName) {
			if (columnName == null) {
				throw new IllegalArgumentException("获取当前Dao上下文对应实体的某个字段信息时字段名称不能为null");
			}
			return columnMap.get(columnName);
		}
		
		@Override
		public IExtendInfo getExtendInfo() {
			return extendInfo;
		}
		
		@SuppressWarnings("unchecked")
		public DaoContext(Class<T> entityClass, BaseDaoImpl<T> daoImpl) throws IntrospectionException, NoSuchFieldException, SecurityException {
			//继承的时候子类的table注解不会继承
			if (!entityClass.isAnnotationPresent(Table.class)) {
				throw new IllegalArgumentException(String.format("实体%s未配置Table注解!", entityClass.getName()));
			}
			
			TableInfo tableInfo = new TableInfo();
			this.tableInfo = tableInfo;
			columnMap = new HashMap<>();
			
			List<Table> allTableAnnos = new LinkedList<>();
			List<IColumnInfo> allColumnInfos = new LinkedList<>();
			List<IColumnInfo> joinColumnInfos = new LinkedList<>();
			List<IColumnInfo> primaryKeyInheritColumnInfos = new LinkedList<>();
			
			IColumnInfo primaryKeyColumnInfo = null;
			int inheritLevel = 0; //继承层次
			
			// Walks from the entity class up while @Table is present, so level 0 is the entity
			// itself and each annotated superclass adds one level; a class without @Table ends the
			// chain.
			for (Class<?> currentClass = entityClass; currentClass.isAnnotationPresent(Table.class) 
					&& !Object.class.equals(currentClass); currentClass = currentClass.getSuperclass()) {
				Table tableAnno = currentClass.getAnnotation(Table.class);
				allTableAnnos.add(tableAnno);
				
				Field[] fields = currentClass.getDeclaredFields();
				// Private fields are made accessible so extend can set them directly and the Field
				// objects can be read elsewhere.
				Field.setAccessible(fields, true);
				for (Field field : fields) {
					String fieldName = field.getName();
					Class<?> fieldType = field.getType();
					
					Id idAnno = field.getAnnotation(Id.class);
					Column columnAnno = field.getAnnotation(Column.class);
					JoinColumn joinColumnAnno = field.getAnnotation(JoinColumn.class);
					ExtraColumn extraColumnAnno = field.getAnnotation(ExtraColumn.class);
					if (columnAnno != null || extraColumnAnno != null) {
						ColumnInfo columnInfo = new ColumnInfo();
						columnInfo.setField(field);
						columnInfo.setIdAnno(idAnno);
						columnInfo.setColumnAnno(columnAnno);
						columnInfo.setJoinColumnAnno(joinColumnAnno);
						columnInfo.setExtraColumnAnno(extraColumnAnno);
						columnInfo.setInheritLevel(inheritLevel);
						columnInfo.setDescriptor(new PropertyDescriptor(fieldName, currentClass));
						allColumnInfos.add(columnInfo);
						
						//普通字段和临时字段都放入其中
						if (columnAnno != null) {
							columnMap.put(columnAnno.name(), columnInfo);
						} else if (extraColumnAnno != null) {
							columnMap.put(extraColumnAnno.name(), columnInfo);
						}
						columnMap.put(fieldName, columnInfo);
						
						// Exactly one @Id across the whole chain, declared as Long, String or
						// Integer; primitive key types fail this check.
						if (idAnno != null) { //设置主键字段
							if (primaryKeyColumnInfo != null) {
								throw new IllegalArgumentException(String.format("实体%s主键配置错误, 只支持单主键!", 
										currentClass.getName(), fieldName));
							}
							if (!Long.class.isAssignableFrom(fieldType)
									&& !String.class.isAssignableFrom(fieldType)
									&& !Integer.class.isAssignableFrom(fieldType)) {
								throw new IllegalArgumentException(String.format("实体%s字段%s主键类型错误, 只能是String或者Long或者Integer类型!", 
										currentClass.getName(), fieldName));
							}
							primaryKeyColumnInfo = columnInfo;
						}
						if (joinColumnAnno != null) { //添加连接字段
							joinColumnInfos.add(columnInfo);
						}
					}
				}
				inheritLevel++;
			}
			
			if (primaryKeyColumnInfo == null) { //主表肯定包括主键,有且只有一个
				throw new IllegalArgumentException(String.format("实体%s没有属性配置Id注解, 或该属性没有Column注解!", entityClass.getName()));
			}
			
			inheritLevel = 0;
			// Reuses inheritance levels from 0 for join columns, so the entity class and each
			// superclass carrying PrimaryKeyJoinColumn pair with the table at the same level.
			for (Class<?> currentClass = entityClass; currentClass.isAnnotationPresent(PrimaryKeyJoinColumn.class) 
					&& !Object.class.equals(currentClass); currentClass = currentClass.getSuperclass()) {
				PrimaryKeyJoinColumn pkKeyJoinColumn = currentClass.getAnnotation(PrimaryKeyJoinColumn.class);
				
				IColumnInfo mappingColumnInfo = primaryKeyColumnInfo;
				// An empty referencedColumnName points at the @Id column; otherwise the named
				// column or field is looked up in columnMap.
				if (!pkKeyJoinColumn.referencedColumnName().isEmpty()) {
					mappingColumnInfo = columnMap.get(pkKeyJoinColumn.referencedColumnName());
					if (mappingColumnInfo == null) {
						throw new IllegalArgumentException(String.format("实体%s注解PrimaryKeyJoinColumn的referencedColumnName配置错误, 父实体不存在对应的字段!",
								currentClass.getName()));
					}
				}
				
				ColumnInfo columnInfo = new ColumnInfo();
				// The join column has no field of its own: it borrows the referenced field and
				// accessor, so reading it yields the entity's key value.
				columnInfo.setField(mappingColumnInfo.getField());
				columnInfo.setPkKeyJoinColumnAnno(pkKeyJoinColumn);
				columnInfo.setIdAnno(null);
				columnInfo.setColumnAnno(null); //PrimaryKeyJoinColumn 注解字段本身字段不能设置成主键字段
				columnInfo.setJoinColumnAnno(null); 
				columnInfo.setExtraColumnAnno(null);
				columnInfo.setInheritLevel(inheritLevel);
				columnInfo.setDescriptor(mappingColumnInfo.getDescriptor());
				
				allColumnInfos.add(columnInfo);
				primaryKeyInheritColumnInfos.add(columnInfo);
				// INHERIT_PK_JOIN_COLUMN_PREFIX keeps these entries from overwriting the real key's
				// entry under the same field name. Column names and field names otherwise share
				// one map, and a later put wins on collision.
				columnMap.put(StringUtils.concatAsStr(IColumnInfo.INHERIT_PK_JOIN_COLUMN_PREFIX, pkKeyJoinColumn.name()), columnInfo);
				columnMap.put(StringUtils.concatAsStr(IColumnInfo.INHERIT_PK_JOIN_COLUMN_PREFIX, columnInfo.getField().getName()), columnInfo);
				inheritLevel++;
			}
			
			// Every table but the topmost must carry PrimaryKeyJoinColumn on consecutive classes
			// starting at the entity class, since the walk above stops at the first class without
			// it.
			if (primaryKeyInheritColumnInfos.size() != allTableAnnos.size() - 1) {
				throw new IllegalArgumentException(String.format("继承实体%s没有正确的PrimaryKeyJoinColumn注解!", entityClass.getName()));
			}
			
			// The real key goes last, so index i lines up with tableAnnos[i] when the @Id field
			// sits on the topmost annotated class.
			primaryKeyInheritColumnInfos.add(primaryKeyColumnInfo);
			
			tableInfo.setPrimaryKeyColumnInfo(primaryKeyColumnInfo);
			if (!joinColumnInfos.isEmpty()) {
				tableInfo.setJoinColumnInfos(joinColumnInfos.toArray(new IColumnInfo[joinColumnInfos.size()]));
			}
			
			tableInfo.setPrimaryKeyInheritColumnInfos(primaryKeyInheritColumnInfos.toArray(new IColumnInfo[primaryKeyInheritColumnInfos.size()]));
			tableInfo.setTableAnno(allTableAnnos.toArray(new Table[allTableAnnos.size()]));
			tableInfo.setColumnInfos(allColumnInfos.toArray(new IColumnInfo[allColumnInfos.size()]));
			
			Constructor<?>[] cs = daoImpl.getClass().getConstructors();
			// getConstructors returns only public constructors, in no fixed order; the first one
			// found with ExtendConfig wins.
			for (Constructor<?> constructor : cs) { //筛选出第一个含有ExtendConfig注解的构造函数进行解析
				ExtendConfig configAnno = constructor.getAnnotation(ExtendConfig.class);
				if (configAnno != null) {
					extendInfo = new ExtendInfo(entityClass, configAnno.values(), configAnno.pkFieldMapMeta());
					break;
				}
			}
		}
		
		@Override
		public String getPrimaryKeyValue(T entity) throws Exception {
			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			
			// Returns the key as text, e.g. Long 7 becomes "7", or null when unset.
			Object pkValue = readMethod.invoke(entity);
			if (pkValue == null) {
				return null;
			}
			return pkValue.toString();
		}

		@Override
		public Collection<String> getPrimaryKeyValues(Collection<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.<String>emptyList();
			}
			List<String> pkValues = new ArrayList<>(entities.size());

			IColumnInfo pkColumnInfo = tableInfo.getPrimaryKeyColumnInfo();
			Method readMethod = pkColumnInfo.getDescriptor().getReadMethod();
			for (T entity : entities) {
				Object pkValue = readMethod.invoke(entity);
				// Nulls are kept in place so the result stays parallel to the input collection.
				if (pkValue == null) {
					pkValues.add(null);
					continue;
				}
				pkValues.add(pkValue.toString());
			}
			
			return pkValues;
		}

		/**
		 * A List or a Map is written as JSON text, which transformType reads back: a List is not
		 * spread over several placeholders as a query argument is, nor a Map serialized by the driver.
		 */
		@Override
		public Object getColumnValue(IColumnInfo columnInfo, T entity) throws Exception {
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			Object value = readMethod.invoke(entity);
			return value instanceof List || value instanceof Map ? JSONObject.toJSONString(value) : value;
		}

		@Override
		public Collection<Object> getColumnValues(IColumnInfo columnInfo, Collection<T> entities) throws Exception {
			if (entities == null || entities.isEmpty()) {
				return Collections.<Object>emptyList();
			}
			
			List<Object> values = new ArrayList<>(entities.size());
			Method readMethod = columnInfo.getDescriptor().getReadMethod();
			
			for (T entity : entities) {
				Object value = readMethod.invoke(entity);
				values.add(value);
			}
			return values;
		}
		
		@Override
		public Map<Integer, Collection<IColumnInfo>> getColumnMapByInheritLevel() {
			// Rebuilt on every call; each level's columns keep their order from getColumnInfos,
			// and a level with no columns has no key.
			Map<Integer, Collection<IColumnInfo>> result = new HashMap<Integer, Collection<IColumnInfo>>();
			for (IColumnInfo columnInfo : tableInfo.getColumnInfos()) {
				Collection<IColumnInfo> columns = result.get(columnInfo.getInheritLevel());
				if (columns == null) {
					columns = new LinkedList<IColumnInfo>();
					result.put(columnInfo.getInheritLevel(), columns);
				}
				columns.add(columnInfo);
			}
			return result;
		}

		/*---------------------------------------------默认实现类---------------------------------------*/
		public static class TableInfo implements ITableInfo {

			private Table[] tableAnno;
			private Class<?> entityClass;

			/**
			 * The real key's info and each join-column info are separate objects that share one
			 * field and accessor.
			 */
			private IColumnInfo[] columnInfos; // 适用注解的列字段,包含了主表主键字段,和副表主键的PrimaryKeyJoinColumn注解字段
			private IColumnInfo[] joinColumnInfos;
			private IColumnInfo primaryKeyColumnInfo; //主表主键
			private IColumnInfo[] primaryKeyInheritColumnInfos;  //包含所有表主键,包括自身实体主键

			@Override
			public Table[] getTableAnno() {
				return tableAnno;
			}

			public void setTableAnno(Table[] tableAnno) {
				this.tableAnno = tableAnno;
			}

			@Override
			public Class<?> getEntityClass() {
				return entityClass;
			}

			public void setEntityClass(Class<?> entityClass) {
				this.entityClass = entityClass;
			}

			@Override
			public IColumnInfo[] getColumnInfos() {
				return columnInfos;
			}

			public void setColumnInfos(IColumnInfo[] columnInfos) {
				this.columnInfos = columnInfos;
			}
			
			@Override
			public IColumnInfo[] getJoinColumnInfos() {
				return joinColumnInfos;
			}
			
			public void setJoinColumnInfos(IColumnInfo[] joinColumnInfos) {
				this.joinColumnInfos = joinColumnInfos;
			}

			@Override
			public IColumnInfo getPrimaryKeyColumnInfo() {
				return primaryKeyColumnInfo;
			}

			public void setPrimaryKeyColumnInfo(IColumnInfo primaryKeyColumnInfo) {
				this.primaryKeyColumnInfo = primaryKeyColumnInfo;
			}

			@Override
			public IColumnInfo[] getPrimaryKeyInheritColumnInfos() {
				return primaryKeyInheritColumnInfos;
			}

			public void setPrimaryKeyInheritColumnInfos(IColumnInfo[] primaryKeyInheritColumnInfos) {
				this.primaryKeyInheritColumnInfos = primaryKeyInheritColumnInfos;
			}
		}

		/**
		 * 用于生成字段常用信息
		 */
		public static class ColumnInfo implements IColumnInfo {

			/**
			 * equals and hashCode are not overridden, so instances compare by identity;
			 * EntityRecord maps and update's key check depend on that.
			 */
			private Field field;
			private PropertyDescriptor descriptor;

			private Id idAnno;
			private PrimaryKeyJoinColumn pkKeyJoinColumnAnno;
			private Column columnAnno;
			private JoinColumn joinColumnAnno;
			private ExtraColumn extraColumnAnno;
			private int inheritLevel;

			@Override
			public Field getField() {
				return field;
			}

			public void setField(Field field) {
				this.field = field;
			}

			@Override
			public PropertyDescriptor getDescriptor() {
				return descriptor;
			}

			public void setDescriptor(PropertyDescriptor descriptor) {
				this.descriptor = descriptor;
			}

			@Override
			public Id getIdAnno() {
				return idAnno;
			}

			public void setIdAnno(Id idAnno) {
				this.idAnno = idAnno;
			}
			
			@Override
			public PrimaryKeyJoinColumn getPkKeyJoinColumnAnno() {
				return pkKeyJoinColumnAnno;
			}
			
			public void setPkKeyJoinColumnAnno(PrimaryKeyJoinColumn pkKeyJoinColumnAnno) {
				this.pkKeyJoinColumnAnno = pkKeyJoinColumnAnno;
			}

			@Override
			public Column getColumnAnno() {
				return columnAnno;
			}

			public void setColumnAnno(Column columnAnno) {
				this.columnAnno = columnAnno;
			}

			@Override
			public JoinColumn getJoinColumnAnno() {
				return joinColumnAnno;
			}

			public void setJoinColumnAnno(JoinColumn joinColumnAnno) {
				this.joinColumnAnno = joinColumnAnno;
			}
			
			@Override
			public ExtraColumn getExtraColumnAnno() {
				return extraColumnAnno;
			}
			
			public void setExtraColumnAnno(ExtraColumn extraColumnAnno) {
				this.extraColumnAnno = extraColumnAnno;
			}

			@Override
			public int getInheritLevel() {
				return inheritLevel;
			}

			public void setInheritLevel(int inheritLevel) {
				this.inheritLevel = inheritLevel;
			}
		}
		
		/**
		 * 默认的拓展实体配置实现
		 * 
		 */
		public static class ExtendInfo implements IExtendInfo {
			
			private final String pkFieldMapMetaName;
			private final IBaseDao.Extend[] extendAnnos;
			private final Map<String, Field> extendFieldMap;
			private final Map<String, IBaseDao.Extend> extendMap;
			
			@Override
			public String getPkFieldMapMetaName() {
				return pkFieldMapMetaName;
			}
			
			@Override
			public IBaseDao.Extend[] getExtendAnnos() {
				return extendAnnos;
			}
			
			@Override
			public IBaseDao.Extend getExtendAnnoByName(String name) {
				return extendMap.get(name);
			}
			
			@Override
			public Field getExtendFieldByName(String name) {
				return extendFieldMap.get(name);
			}
			
			public ExtendInfo(Class<?> entityClass, IBaseDao.Extend[] extendsAnno, String pkFieldMapMetaName) throws NoSuchFieldException, SecurityException {
				extendFieldMap = new HashMap<>();
				extendMap = new HashMap<>();
				this.pkFieldMapMetaName = pkFieldMapMetaName;
				this.extendAnnos = extendsAnno;
				
				// Names are the lookup keys used by extend; a later annotation with the same name
				// replaces an earlier one.
				for (IBaseDao.Extend extendAnno : this.extendAnnos) {
					String name = extendAnno.name();
					extendMap.put(name, extendAnno);
					
					// Looked up with getDeclaredField on the entity class only, so the target
					// field must be declared there, not inherited from a superclass.
					Field setValueField = entityClass.getDeclaredField(extendAnno.setFieldName());
					setValueField.setAccessible(true);
					extendFieldMap.put(name, setValueField);
				}
			}
		}
	}
	
	/**
	 * 实体记录
	 *
	 */
	private static class EntityRecord implements IEntityRecord {

		private final IDaoContext<?> belongDaoContext;
		/**
		 * Keys are column-info objects compared by identity; values are already passed through the
		 * field mapper's transform.
		 */
		private final Map<IColumnInfo, Object> valueMap;
		
		public EntityRecord(IDaoContext<?> daoContext, Map<IColumnInfo, Object> valueMap) {
			this.belongDaoContext = daoContext;
			this.valueMap = valueMap;
		}
		
		@Override
		public Object getValue(IColumnInfo columnInfo) {
			if (columnInfo == null) {
				throw new IllegalArgumentException("获取记录中某列的值时列信息不能为null");
			}
			return this.valueMap.get(columnInfo);
		}
		
		@Override
		public String getPrimaryKeyValue() throws Exception {
			IColumnInfo pkColumnInfo = belongDaoContext.getTableInfo().getPrimaryKeyColumnInfo();
			Object pkValue = getValue(pkColumnInfo);

			if (pkValue == null) {
				return null;
			}

			return pkValue.toString();
		}
		
		@Override
		public IColumnInfo[] getColumnInfos() {
			// Order follows the HashMap's key set, not the entity's column order.
			Set<IColumnInfo> columnInfos = valueMap.keySet();
			return columnInfos.toArray(new IColumnInfo[columnInfos.size()]);
		}
		
	}
	
	/**
	 * 字段映射器默认实现，按列名去获取对象
	 *
	 */
	public static class EntityFieldMapper implements IEntityFieldMapper  {
		
		private static final IEntityFieldMapper DEFAULT_FIELD_MAPPER = new EntityFieldMapper();
		
		@Override
		public Object read(IColumnInfo columnInfo, ResultSet source, String columnLabel) throws Exception {
			// With a driver message containing "not found", a label absent from the result set
			// reads as null, so unselected columns simply leave the field unset.
			try {
				return source.getObject(columnLabel);
			} catch (SQLException e) {
				if (e.getMessage().indexOf("not found") != -1) { //not found的错误不提示，直接返回null
					return null;
				} else {
					throw e;
				}
			}
		}

		@Override
		public Object transform(IColumnInfo columnInfo, Object value) throws Exception {
			return value;
		}
	}
	
	/**
	 * 映射成实体的上下文对象
	 * 
	 */
	private class EntityMappingContext implements IEntityMappingContext {
		
		/**
		 * Keyed by "table alias" of the first alias; each list holds one record per result row
		 * that produced values.
		 */
		private final Map<String, List<IEntityRecord>> recordsMap;
		private final Map<String, EntityFieldMapper> fieldMappersMap;
		
		public EntityMappingContext(String sql, ResultSet source, String... entityAliases) throws Exception {
			this(sql, source, null, entityAliases);
		}
		
		public EntityMappingContext(String sql, ResultSet source, 
				Map<String, EntityFieldMapper> fieldMappersMap, String... entityAliases) throws Exception {
			if (source == null) {
				throw new IllegalArgumentException("数据库结果集ResultSet不能为null");
			}
			if (entityAliases == null || entityAliases.length == 0) {
				throw new IllegalArgumentException("映射的实体在查询结果中的表别名entityAliases不能为null或空");
			}
			recordsMap = new HashMap<>();
			this.fieldMappersMap = fieldMappersMap;
		
			// Every pass files under entityAliases[0] but reads level i's columns with alias i's
			// labels, so the values of one row across all parent tables merge into one record.
			// Example: aliases ["c","p"] put labels like c_x_0 and p_y_3 of row 0 into the same
			// map.
			for (int i = 0; i < entityAliases.length; i++) {
				generateRecord(sql, source, entityAliases[0], i, entityAliases[i]);
			}
		}
		
		@Override
		public List<IEntityRecord> getRecords(String wholeTableName) {
			List<IEntityRecord> result = recordsMap.get(wholeTableName);
			if (result == null) {
				return Collections.<IEntityRecord>emptyList();
			}
			
			return Collections.<IEntityRecord>unmodifiableList(result);
		}

		@Override
		public IEntityFieldMapper getFieldMapper(IColumnInfo columnInfo) {
			if (fieldMappersMap == null) {
				return EntityFieldMapper.DEFAULT_FIELD_MAPPER;
			}
			
			// Custom mappers are matched by entity field name; anything unmatched falls back to
			// the shared default reader.
			IEntityFieldMapper result = fieldMappersMap.get(columnInfo.getField().getName());
			if (result == null) {
				return EntityFieldMapper.DEFAULT_FIELD_MAPPER;
			}
			
			return result;
		}
		
		private void generateRecord(final String sql, final ResultSet source, final String mainEntityTableAlias, 
				final int inheritLevel, String entityMappingTableAlias) throws Exception {
			ITableInfo targetTableInfo = daoContext.getTableInfo();
			final String targetTableName = targetTableInfo.getTableAnno()[0].name();
			
			String wholeTableName = generateWholeTableName(targetTableName, mainEntityTableAlias);
			List<IEntityRecord> records = recordsMap.get(wholeTableName);
			IColumnInfo[] columnInfos = targetTableInfo.getColumnInfos();
			// Each pass rewinds the result set, which is why executeSql requests a scrollable one.
			source.beforeFirst();
			int index = 0;
			while (source.next()) {
				Map<IColumnInfo, Object> valueMap = Collections.<IColumnInfo, Object>emptyMap();
				if (records == null || records.size() - 1 < index) {
					valueMap = new HashMap<IColumnInfo, Object>();
				} else {
					// Later passes add their level's values into the map created for the same row
					// index by the first pass.
					valueMap = ((EntityRecord)records.get(index)).valueMap;
				}
				
				for (int i = 0; i < columnInfos.length; i++) {
					IColumnInfo columnInfo = columnInfos[i];
					if (columnInfo.getInheritLevel() != inheritLevel) {
						continue;
					}
					String columnLabel = null;
					if (columnInfo.getExtraColumnAnno() != null) {
						columnLabel = columnInfo.getExtraColumnAnno().name();
						// An ExtraColumn is read under its own name, unprefixed, and only when
						// that name appears somewhere in the SQL text.
						if (!sql.contains(columnLabel)) {
							continue;
						}
					} else if (columnInfo.getColumnAnno() != null){
						// Index i is the column's position in getColumnInfos, the same index the
						// select-list rewrite used for the label. Join-column infos carry neither
						// annotation, get no label and are not read.
						columnLabel = generateWholeColumnLabel(entityMappingTableAlias, columnInfo.getColumnAnno().name(), i);
					}
					
					if (columnLabel != null) {
						IEntityFieldMapper fieldMapper = getFieldMapper(columnInfo);
						Object columnValue = fieldMapper.read(columnInfo, source, columnLabel);
						
						valueMap.put(columnInfo, fieldMapper.transform(columnInfo, columnValue));
					}
				}
				
				if (!valueMap.isEmpty()) {
					if (records == null) {
						records = new LinkedList<>();
						recordsMap.put(wholeTableName, records);
					}
					if (records.size() - 1 < index) { //该索引的记录尚未添加
						records.add(new EntityRecord(daoContext, valueMap));
					}
				}
				index++; //记录索引
			}
		}
	}
	
	/**
	 * 映射处理者
	 * 
	 *
	 */
	private class EntityMappingHandler implements IEntityMappingHandler<List<T>> {
		
		@Override
		public List<T> mapping(IEntityMappingContext mappingContext, String tableAlias, 
				Object... args) throws Exception {
			String assignedEqualsKey = null;
			Object assignedEqualsValue = null;
			// When args are given, args[0] is the required value and args[1] the column or field
			// name that must equal it; setExtendEntities passes the owner's value and toFieldName.
			if (args != null && args.length > 0) { //输入两个值时，对实体的数据库字段属性进行要求
				assignedEqualsValue = args[0]; 
				assignedEqualsKey = (String) args[1];
			}
			
			EntityMappingContext entityMappingContext = (EntityMappingContext) mappingContext;
			Class<T> entityClass = BaseDaoImpl.this.entityClass;
			IDaoContext<T> daoContext = BaseDaoImpl.this.daoContext;
			
			ITableInfo targetTableInfo = daoContext.getTableInfo();
			String targetTableName = targetTableInfo.getTableAnno()[0].name();
			
			IColumnInfo assignedEqualKeyColumn = null;
			if (assignedEqualsKey != null) {
				assignedEqualKeyColumn = daoContext.getColumnInfoByColumnName(assignedEqualsKey);
				if (assignedEqualKeyColumn == null) {
					throw new IllegalArgumentException(
							String.format("要求值必须等于指定值的实体属性(名称为%s)在实体%s不存在", assignedEqualsKey, entityClass.getName()));
				}
			}
			
			String wholeTableName = generateWholeTableName(targetTableName, tableAlias);
			List<IEntityRecord> records = entityMappingContext.getRecords(wholeTableName);
			if (records == null || records.isEmpty()) {
				return Collections.<T>emptyList();
			}
			
			List<T> results = new ArrayList<>(records.size());
			Set<String> handled = new HashSet<String>(records.size());
			for (IEntityRecord record : records) {
				if (assignedEqualKeyColumn != null 
						&& assignedEqualsValue != null) { //字段等于值,此处简单处理,不支持自定义映射
					// The record's value is converted to the key field's type before equals, so
					// types must agree: a Long 5 from the owner matches a Long field holding 5 but
					// not an Integer 5.
					Object judegeValue = transformType(assignedEqualKeyColumn.getField(), record.getValue(assignedEqualKeyColumn));
					if (judegeValue == null 
							|| !assignedEqualsValue.equals(judegeValue)
							|| record.getPrimaryKeyValue() == null //没有主键无法处理
							|| handled.contains(record.getPrimaryKeyValue())) { //已经处理过
						continue;
					} else {
						handled.add(record.getPrimaryKeyValue());
					}
				}
				
				// Requires a public no-argument constructor on the entity class.
				T entity = entityClass.newInstance();
				setValueByEntityRecord(record, entity);
				results.add(entity);
			}
			
			return results;
		}

		private void setValueByEntityRecord(IEntityRecord record, T entity) throws Exception {
			IColumnInfo[] columnInfos = record.getColumnInfos();
			if (columnInfos == null || columnInfos.length == 0) {
				throw new IllegalArgumentException("数据库查询结果无效或结果包含的列数量与查询到的列值数量不匹配");
			}
			
			for (int i = 0; i < columnInfos.length; i++) {
				IColumnInfo columnInfo = columnInfos[i];
				if (columnInfo == null) {
					continue;
				}
				
				Object value = record.getValue(columnInfo);
				// Null column values are skipped, so those fields keep whatever the constructor
				// gave them.
				if (value != null) { //不设置null值的属性
					setValToEntity(columnInfo.getField(), columnInfo.getDescriptor().getWriteMethod(), entity, value);
				}
			}
		}
		
		private void setValToEntity(Field field, Method setMethod, T entity, Object val) throws Exception {
			if (val == null) {
				return;
			}
			
			Class<?> fieldTypeClass = field.getType();
			// Conversion runs only when the value is not already an instance of the field's type.
			if (!fieldTypeClass.isInstance(val)) {
				val = transformType(field, val);
			}
			
			try {
				setMethod.invoke(entity, val);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(String.format("实体%s设置字段的值失败, 当前值为%s, 类型为%s, 目标类型为%s", 
						entityClass.getName(), val, val.getClass().getName(), fieldTypeClass.getName()));
			}
		}
		
		//对已知类型进行智能转换, 拓展类型需要自行实现
		private Object transformType(Field field, Object val) throws Exception {
			if (field == null || val == null) {
				return null;
			}
			
			// A primitive field is converted as its wrapper type.
			Class<?> fieldTypeClass = MethodType.methodType(field.getType()).wrap().returnType();
			// Branches are tried in order and test whether the field type accepts the wrapper, so
			// Integer, Number, Object or Comparable fields all receive Integer.valueOf of the
			// text, e.g. "12" gives 12.
			if (fieldTypeClass.isAssignableFrom(Integer.class)) {
				return Integer.valueOf(val.toString());
			}

			if (fieldTypeClass.isAssignableFrom(Long.class)) {
				return Long.valueOf(val.toString());
			}
			
			// Other number types, such as Double from a DECIMAL column, are built from the text.
			if (Number.class.isAssignableFrom(fieldTypeClass)) {
				// Any other Number subtype is built from the text through its String constructor,
				// e.g. new BigDecimal("3.50").
				return fieldTypeClass.getConstructor(String.class).newInstance(val.toString());
			}
			
			if (fieldTypeClass.isAssignableFrom(String.class)) {
				return val.toString();
			}
			
			if (fieldTypeClass.isAssignableFrom(Boolean.class)) {
				String strVal = val.toString().trim();
				// Integer text maps to true only when it equals 1, so "0" and "2" both give false;
				// other text goes through Boolean.valueOf, so only "true", in any case, gives
				// true.
				if (strVal.matches("^\\-?\\d+$")) { //整数
					Integer intVal = Integer.valueOf(strVal);
					return intVal.equals(1);
				}
				return Boolean.valueOf(strVal);
			}
			
			if (fieldTypeClass.isEnum()) { //整数优先匹配
				String strVal = val.toString().trim();
				if (strVal.matches("^\\-?\\d+$")) { //整数
					// Integer text calls a static valueOf(Integer) that the enum must declare
					// itself; other text uses the name-based valueOf(String).
					return fieldTypeClass.getMethod("valueOf", Integer.class).invoke(null, Integer.valueOf(strVal));
				}
				return fieldTypeClass.getMethod("valueOf", String.class).invoke(null, strVal);
			}
			
			if (fieldTypeClass.isAssignableFrom(List.class)) {  /*List类型特殊处理, 要么是数据库存储json、要么是数据库存储逗号分隔数组*/
				String strVal = val.toString().trim();
				// Lists of String, Long or Integer with a concrete element type are parsed by
				// FormatUtils; any other list is read only from JSON array text, else null.
				if (field.getGenericType() instanceof ParameterizedType) {
					Type realType = ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
					if (realType instanceof Class) {
						Class<?> readTypeClass = (Class<?>) realType;
						if (readTypeClass.isAssignableFrom(String.class)) {
							return FormatUtils.arrayStr2List(strVal);
						}
						if (readTypeClass.isAssignableFrom(Long.class)) {
							return FormatUtils.arrayStr2LongList(strVal);
						}
						if (readTypeClass.isAssignableFrom(Integer.class)) {
							return FormatUtils.arrayStr2IntegerList(strVal);
						}
					}
				}
				
				if (strVal.matches("^\\[.*\\]$")) {
					return JSONObject.parse(val.toString());
				}
				return null;
			}
			
			if (fieldTypeClass.isAssignableFrom(Map.class)) { //Map类型特殊处理且只支持JSON格式
				String strVal = val.toString().trim();
				// Only text wrapped in braces is parsed as a JSON object; anything else yields
				// null.
				if (strVal.matches("^\\{.*\\}$")) {
					return JSONObject.parse(val.toString());
				}
				return null;
			}

			// Types not covered above convert to null.
			return null;
		}
	}
}
