package com.fy.toolhelper.db;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Generic DAO contract for entity type T. Every operation takes the caller's Connection instead of
 * opening one. So startTransaction, commit and rollBack group only the work done through that same
 * Connection.
 */
public interface IBaseDao<T> {

	public void save(Connection conn, T entity) throws Exception;

	public long delete(Connection conn, T entity) throws Exception;

	public long delete(Connection conn, Collection<T> entities) throws Exception;

	public long update(Connection conn, T entity) throws Exception;

	public long updateIgnoreNull(Connection conn, T entity) throws Exception;

	/**
	 * 开启事务
	 *
	 * @param conn
	 * @throws Exception
	 */
	public void startTransaction(Connection conn) throws Exception;

	/**
	 * 事务提交
	 *
	 * @param conn
	 * @throws Exception
	 */
	public void commit(Connection conn) throws Exception;

	/**
	 * 事务回滚
	 *
	 * @param conn
	 * @throws Exception
	 */
	public void rollBack(Connection conn) throws Exception;

	/**
	 * 对象引用属性封装处理<br>
	 * 此处的IBaseDao<?>[]必须和fields中的顺序按一一对应处理
	 *
	 * @param conn
	 * @param entity
	 * @param fields
	 * @param entityDaos
	 * @throws Exception
	 */
	public void extend(Connection conn, T entity, String[] fields, IBaseDao<?>[] entityDaos) throws Exception;

	/**
	 * 对象封装处理<br>
	 * 与上同，针对实体列表
	 *
	 * @param conn
	 * @param entities
	 * @param fields
	 * @param entityDaos
	 * @throws Exception
	 */
	public void extend(Connection conn, List<T> entities, String[] fields, IBaseDao<?>[] entityDaos) throws Exception;

	/**
	 * result集结果处理返回
	 */
	public interface IResultSetHandler<RT> {

		/**
		 * Turns a whole ResultSet into one result of type RT. Implementations must override the
		 * method under the name handleResetSet.
		 */
		public RT handleResetSet(ResultSet rs) throws Exception;
	}

	/**
	 * 当前Dao对应的数据库表及关联表的元原信息
	 */
	public interface IDaoContext<T> {

		public ITableInfo getTableInfo();

		public IExtendInfo getExtendInfo();

		public IColumnInfo getColumnInfoByFieldName(String fieldName);

		public IColumnInfo getColumnInfoByColumnName(String name);

		/**
		 * Primary keys come back as String whatever the Java type of the key field, so callers
		 * compare and look up keys as text.
		 */
		public String getPrimaryKeyValue(T entity) throws Exception;

		public Collection<String> getPrimaryKeyValues(Collection<T> entities) throws Exception;

		public Object getColumnValue(IColumnInfo columnInfo, T entity) throws Exception;

		public Collection<Object> getColumnValues(IColumnInfo columnInfo, Collection<T> entities) throws Exception;

		/**
		 * Columns are grouped by IColumnInfo.getInheritLevel, so each level of an inherited entity
		 * can be handled on its own.
		 */
		public Map<Integer, Collection<IColumnInfo>> getColumnMapByInheritLevel();
	}

	/**
	 * 字段操作辅助类
	 * */
	interface IColumnInfo {
		/** id位于继承的实体中时的关联影射字段的前缀 */
		public static final String INHERIT_PK_JOIN_COLUMN_PREFIX = "IPK_JOIN_COL_";

		public Field getField();

		public PropertyDescriptor getDescriptor();

		public Id getIdAnno();

		public PrimaryKeyJoinColumn getPkKeyJoinColumnAnno();

		public Column getColumnAnno();

		public JoinColumn getJoinColumnAnno();

		public ExtraColumn getExtraColumnAnno();

		public int getInheritLevel();
	}

	/**
	 * 实体表转换对象辅助类
	 */
	public interface ITableInfo {

		/**
		 * Returns an array of Table annotations rather than a single one, so readers must not
		 * assume the entity maps to one table.
		 */
		public Table[] getTableAnno();

		public Class<?> getEntityClass();

		public IColumnInfo[] getColumnInfos();

		public IColumnInfo[] getJoinColumnInfos();

		public IColumnInfo getPrimaryKeyColumnInfo();

		public IColumnInfo[] getPrimaryKeyInheritColumnInfos();
	}

	/**
	 * 实体表字段扩展对象辅助类
	 */
	public interface IExtendInfo {

		public String getPkFieldMapMetaName();

		public Extend[] getExtendAnnos();

		public Extend getExtendAnnoByName(String extName);

		public Field getExtendFieldByName(String extName);
	}

	/**
	 * 字段值读取及转换
	 */
	interface IEntityFieldMapper {
		/**
		 * 读取字段值
		 *
		 * @param columnInfo
		 *            字段描述
		 * @param rs
		 *            结果集
		 * @param columnLabel
		 *            字段名或字段别名
		 * @return
		 * @throws Exception
		 */
		Object read(IColumnInfo columnInfo, ResultSet rs, String columnLabel) throws Exception;

		/**
		 * 字段值转换
		 *
		 * @param columnInfo
		 *            字段信息
		 * @param colValue
		 *            原字段转换值
		 * @return
		 * @throws Exception
		 */
		Object transform(IColumnInfo columnInfo, Object colValue) throws Exception;
	}

	interface IEntityRecord {
		IColumnInfo[] getColumnInfos();

		Object getValue(IBaseDao.IColumnInfo columnInfo);

		String getPrimaryKeyValue() throws Exception;
	}

	interface IEntityMappingContext {
		/**
		 * The records read for one table under one alias; the key is the table name and the alias,
		 * such as "user u".
		 */
		List<IEntityRecord> getRecords(String wholeTableName);

		IEntityFieldMapper getFieldMapper(IBaseDao.IColumnInfo columnInfo);
	}

	public interface IEntityMappingHandler<T> {
		/**
		 * Builds T from the records of the entity's table under the given alias. Any extra caller
		 * values arrive in args.
		 */
		public T mapping(IEntityMappingContext entityMappingContext, String tableAlias, Object... args)
				throws Exception;
	}

	/**
	 * 配置扩展关系</br>
	 * 1、<code> @Extend(name= "exte1", tableMapMeta= "1,5", fromFieldName= "repId", toFieldName= "userId") </br>
	 * 表示在使用到表的某字段repId时，去关联另一个   exte1对象，exte1对象实体配置是StudyPlanEntity，关联配置是 1-5,repId- userId</code></br>
	 * 2、<code>@Extend(name= "exte2", tableMapMeta= "1,5", fromFieldName= "repId", toFieldName= "userId")  字段 2,4,5上  多次使用了 时</br>
	 * 注意filedsMetaName的配置如fields= { "1,name", "2,noname", "3,name", "4,noname+","5,deptId" }，</br>
	 * 其中deptId是表的字段名</code>
	 */
	@Target(ElementType.CONSTRUCTOR)
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	public @interface Extend {
		/**
		 * 引用名
		 */
		String name();

		/**
		 * 引用实体类名
		 */
		Class<?> entityClass();

		/**
		 * 引用的实体对象所使用的字段名(逗号隔开)
		 */
		String setFieldName();

		/**
		 * 主实体表字段 与 引用实体表主键对应关系
		 */
		String tableMapMeta();

		/**
		 * 实体表字段 与 数据库表字段对照关系
		 */
		String dbAlias();

		/**
		 * 主实体表字段(逗号隔开)
		 */
		String fromFieldName();

		/**
		 * 引用实体表主键字段(逗号隔开)<br>
		 * 必须指定
		 */
		String toFieldName();

		/**
		 * 添加的字段<br>
		 * (逗号隔开，格式如：排序*升序 旧名称:新名称 例如：0*asc name:propName)
		 */
		String fields() default "";

		/**
		 * 添加的条件<br>
		 * (逗号隔开，格式如：标记:字段:值 例如：id,namekey:name:&lt;-1,3&gt;,workname:!work)
		 */
		String conditions() default "";
	}

	/**
	 * 配置扩展引用
	 */
	@Target(ElementType.CONSTRUCTOR)
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	public @interface ExtendConfig {

		/**
		 * Both ExtendConfig and Extend can only be placed on a constructor, since their target is
		 * ElementType.CONSTRUCTOR. They are retained at runtime so they can be read by reflection.
		 */
		String pkFieldMapMeta(); // 配置主表(1,2,4)与扩展引用关系

		/**
		 * Each Extend name is the key looked up by IExtendInfo.getExtendAnnoByName and
		 * getExtendFieldByName.
		 */
		Extend[] values(); // 配置字段扩展引用关系
	}

	/**
	 * 引用在elementCollection扩展属性上的列名配置。</br>
	 * 例如Set< String>或Map< String, String>
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	public @interface ExtraColumn {
		/**
		 * Allowed only on fields and retained at runtime. name() gives the column that holds the
		 * collection's element values.
		 */
		String name();
	}
}
