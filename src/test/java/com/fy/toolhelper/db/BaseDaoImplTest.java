/*
 * Integration tests for BaseDaoImpl against the JDBC database named by the toolhelper.jdbc system
 * properties. The tables are dropped and recreated once per class and emptied before each test.
 * Each test works on its own connection c. Small DAO subclasses bind the generic DAO to the test
 * entities. UserDao also carries map-meta and extend settings for the formatSql and extend tests.
 */
package com.fy.toolhelper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fy.sqlparam.impl.SqlParameter;
import com.fy.sqlparam.map.ISqlMapResult;
import com.fy.sqlparam.map.config.MapMetaConfig;
import com.fy.sqlparam.map.config.MapMetaConfig.MapMeta;
import com.fy.toolhelper.db.Entities.Child;
import com.fy.toolhelper.db.Entities.Dept;
import com.fy.toolhelper.db.Entities.Level;
import com.fy.toolhelper.db.Entities.Post;
import com.fy.toolhelper.db.Entities.User;
import com.fy.toolhelper.db.IBaseDao.IColumnInfo;

public class BaseDaoImplTest {

	/**
	 * Map metas name query columns: userId is u.id with no join, while dept and posts each bring
	 * the LEFT JOIN their column needs.
	 */
	@MapMetaConfig(baseTables = "dao_user u", mapMetas = {
			@MapMeta(name = "userId", column = "u.id"),
			@MapMeta(name = "dept", column = "d.id", joinTables = "LEFT JOIN dao_dept d ON d.id = u.dept_id"),
			@MapMeta(name = "posts", column = "p.id", joinTables = "LEFT JOIN dao_post p ON p.user_id = u.id") })
	public static class UserDao extends BaseDaoImpl<User> {
		// As extendSetsRelatedEntities checks, dept finds the Dept whose id equals the user's
		// deptId and sets the dept field. posts finds the dao_post rows whose user_id equals the
		// user's id and sets the posts list.
		@ExtendConfig(pkFieldMapMeta = "userId", values = {
				@Extend(name = "dept", entityClass = Dept.class, setFieldName = "dept", tableMapMeta = "dept",
						dbAlias = "d", fromFieldName = "deptId", toFieldName = "id"),
				@Extend(name = "posts", entityClass = Post.class, setFieldName = "posts", tableMapMeta = "posts",
						dbAlias = "p", fromFieldName = "id", toFieldName = "user_id") })
		public UserDao() throws Exception {
			super();
		}
	}

	public static class DeptDao extends BaseDaoImpl<Dept> {
		public DeptDao() throws Exception {
			super();
		}
	}

	public static class PostDao extends BaseDaoImpl<Post> {
		public PostDao() throws Exception {
			super();
		}
	}

	public static class ChildDao extends BaseDaoImpl<Child> {
		public ChildDao() throws Exception {
			super();
		}
	}

	public static class NoTableDao extends BaseDaoImpl<Entities.NoTable> {
		public NoTableDao() throws Exception {
			super();
		}
	}

	public static class TwoIdsDao extends BaseDaoImpl<Entities.TwoIds> {
		public TwoIdsDao() throws Exception {
			super();
		}
	}

	/**
	 * Built once in createTables, so a failing DAO constructor fails every test of the class.
	 */
	static UserDao users;
	static ChildDao children;
	Connection c;

	static Connection connect() throws Exception {
		return DriverManager.getConnection(System.getProperty("toolhelper.jdbc.url"),
				System.getProperty("toolhelper.jdbc.user"), System.getProperty("toolhelper.jdbc.password"));
	}

	@BeforeClass
	public static void createTables() throws Exception {
		users = new UserDao();
		children = new ChildDao();
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String table : new String[] { "dao_user", "dao_dept", "dao_post", "dao_child", "dao_parent" }) {
				statement.execute("DROP TABLE IF EXISTS " + table);
			}
			statement.execute("CREATE TABLE dao_user (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50),"
					+ " active INT, level VARCHAR(10), tags VARCHAR(100), scores VARCHAR(100), props VARCHAR(200),"
					+ " dept_id BIGINT)");
			statement.execute("CREATE TABLE dao_dept (id BIGINT PRIMARY KEY, name VARCHAR(50), staff INT,"
					+ " budget DECIMAL(12,2))");
			statement.execute("CREATE TABLE dao_post (id BIGINT PRIMARY KEY, user_id BIGINT, title VARCHAR(50))");
			statement.execute("CREATE TABLE dao_parent (id BIGINT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(50))");
			// parent_id has no AUTO_INCREMENT; the inheritance test expects it to hold the id
			// generated for the matching dao_parent row.
			statement.execute("CREATE TABLE dao_child (parent_id BIGINT PRIMARY KEY, extra VARCHAR(50))");
		}
	}

	@Before
	public void open() throws Exception {
		c = connect();
		try (Statement statement = c.createStatement()) {
			// Emptying every table before each test keeps rows from leaking between tests, so
			// explicit ids such as 1 and 2 can be inserted again.
			for (String table : new String[] { "dao_user", "dao_dept", "dao_post", "dao_child", "dao_parent" }) {
				statement.execute("DELETE FROM " + table);
			}
		}
	}

	@After
	public void close() throws Exception {
		c.close();
	}

	static User user(String name) {
		User user = new User();
		user.setName(name);
		user.setActive(true);
		user.setLevel(Level.HIGH);
		return user;
	}

	void sql(String sql) throws Exception {
		try (Statement statement = c.createStatement()) {
			statement.execute(sql);
		}
	}

	User byId(Long id) throws Exception {
		// The third argument names the aliases whose columns fill the entity ("c, p" in the
		// inheritance test). No matching row gives null.
		return users.getEntityBySql(c, "SELECT u.* FROM dao_user u WHERE u.id = ?", "u", id);
	}

	@Test
	public void saveWritesTheGeneratedKeyBack() throws Exception {
		User user = user("ann");
		// The tag b,c holds a comma, yet the test requires it to come back whole; tags, scores and
		// props must each round-trip through a single VARCHAR column.
		user.setTags(Arrays.asList("a", "b,c"));
		user.setScores(Arrays.asList(3L, 4L));
		user.setProps(Collections.<String, Object>singletonMap("k", "v"));
		users.save(c, user);
		assertNotNull(user.getId());
		User read = byId(user.getId());
		assertEquals("ann", read.getName());
		assertEquals(Boolean.TRUE, read.getActive());
		assertEquals(Level.HIGH, read.getLevel());
		assertEquals(Arrays.asList("a", "b,c"), read.getTags());
		assertEquals(Arrays.asList(3L, 4L), read.getScores());
		assertEquals("v", read.getProps().get("k"));
	}

	@Test
	public void inheritedEntitySavedWithOneKeyInBothTablesUpdatedAndDeleted() throws Exception {
		Child child = new Child();
		child.setTitle("parent part");
		child.setExtra("child part");
		children.save(c, child);
		// The saved Child must get one id, used both as dao_parent.id and as dao_child.parent_id,
		// as the join read below checks.
		children.commit(c);
		Long id = child.getId();
		assertNotNull(id);
		String both = "SELECT c.*, p.* FROM dao_child c JOIN dao_parent p ON p.id = c.parent_id WHERE p.id = ?";
		// Naming both aliases lets one Child take title from dao_parent and extra from dao_child.
		Child read = children.getEntityBySql(c, both, "c, p", id);
		assertEquals(id, read.getId());
		assertEquals("parent part", read.getTitle());
		assertEquals("child part", read.getExtra());

		// the child's table has nothing to set: only the parent's row changes
		Child titleOnly = new Child();
		titleOnly.setId(id);
		titleOnly.setTitle("renamed");
		children.updateIgnoreNull(c, titleOnly);
		children.commit(c);
		read = children.getEntityBySql(c, both, "c, p", id);
		assertEquals("renamed", read.getTitle());
		assertEquals("child part", read.getExtra());

		Child other = new Child();
		other.setTitle("other");
		children.save(c, other);
		// Both the single delete and the list delete must remove the rows from both tables, since
		// the final count over the two tables is zero.
		children.delete(c, read);
		children.delete(c, Arrays.asList(other));
		children.commit(c);
		assertEquals(0, count("SELECT COUNT(*) FROM dao_child") + count("SELECT COUNT(*) FROM dao_parent"));
	}

	long count(String sql) throws Exception {
		return users.getCountBySql(c, sql);
	}

	@Test
	public void deleteOneAndMany() throws Exception {
		User a = user("a"), b = user("b"), keep = user("keep");
		users.save(c, a);
		users.save(c, b);
		users.save(c, keep);
		// Each delete is expected to return 1: one entity, then a list holding one entity.
		assertEquals(1, users.delete(c, a));
		assertEquals(1, users.delete(c, Arrays.asList(b)));
		assertEquals(1, count("SELECT COUNT(*) FROM dao_user u"));
		assertEquals("keep", users.listEntitiesBySql(c, "SELECT u.* FROM dao_user u", "u").get(0).getName());
	}

	@Test
	public void updateAndUpdateIgnoreNull() throws Exception {
		User user = user("before");
		users.save(c, user);
		User change = new User();
		change.setId(user.getId());
		change.setName("after");
		change.setTags(Arrays.asList("x"));
		// level is null in change, so updateIgnoreNull must leave the saved HIGH in place.
		users.updateIgnoreNull(c, change);
		User read = byId(user.getId());
		assertEquals("after", read.getName());
		assertEquals(Arrays.asList("x"), read.getTags());
		assertEquals(Level.HIGH, read.getLevel());

		// with only its key set there is nothing to set
		User keyOnly = new User();
		keyOnly.setId(user.getId());
		users.updateIgnoreNull(c, keyOnly);
		assertEquals("after", byId(user.getId()).getName());

		// update also writes null fields, so change's null level overwrites HIGH with NULL.
		users.update(c, change);
		read = byId(user.getId());
		assertEquals("after", read.getName());
		assertNull(read.getLevel());
	}

	@Test
	public void transactionRollBackAndCommit() throws Exception {
		// The check reads over a second connection rather than c. It must see exactly one row, the
		// committed one, and not the row that was rolled back.
		users.startTransaction(c);
		users.save(c, user("rolled back"));
		users.rollBack(c);
		users.save(c, user("committed"));
		users.commit(c);
		try (Connection other = connect(); Statement statement = other.createStatement();
				ResultSet rs = statement.executeQuery("SELECT name FROM dao_user")) {
			assertTrue(rs.next());
			assertEquals("committed", rs.getString(1));
			assertTrue(!rs.next());
		}
	}

	@Test
	public void getEntityGivesNullForNoRowAndThrowsForTwo() throws Exception {
		assertNull(byId(404L));
		users.save(c, user("one"));
		users.save(c, user("two"));
		try {
			users.getEntityBySql(c, "SELECT u.* FROM dao_user u", "u");
			fail("two rows must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void selectListsAllFieldsListedFieldsAndExcludedField() throws Exception {
		User user = user("ann");
		user.setDeptId(5L);
		users.save(c, user);
		// The test checks three forms. Listed columns fill only their fields, so level stays null.
		// Unqualified columns still map under alias u. The form "u.*^u.name" is expected to select
		// every column except name.
		User listed = users.listEntitiesBySql(c, "SELECT u.id, u.name, u.dept_id FROM dao_user u", "u").get(0);
		assertEquals(user.getId(), listed.getId());
		assertEquals("ann", listed.getName());
		assertEquals(Long.valueOf(5), listed.getDeptId());
		assertNull(listed.getLevel());
		User bare = users.listEntitiesBySql(c, "SELECT id, name, active FROM dao_user", "u").get(0);
		assertEquals("ann", bare.getName());
		assertEquals(Boolean.TRUE, bare.getActive());
		User excluded = users.listEntitiesBySql(c, "SELECT u.*^u.name FROM dao_user u", "u").get(0);
		assertNull(excluded.getName());
		assertEquals(Level.HIGH, excluded.getLevel());
	}

	@Test
	public void customFieldMapper() throws Exception {
		users.save(c, user("ann"));
		// The mapper keyed by "name" transforms the column value before it is set; both the list
		// read and the single read must apply it, so ann becomes ANN.
		Map<String, BaseDaoImpl.EntityFieldMapper> mappers = Collections.<String, BaseDaoImpl.EntityFieldMapper>singletonMap(
				"name", new BaseDaoImpl.EntityFieldMapper() {
					@Override
					public Object transform(IColumnInfo columnInfo, Object value) {
						return value.toString().toUpperCase();
					}
				});
		assertEquals("ANN", users.listEntitiesBySql(c, "SELECT u.* FROM dao_user u", "u", mappers).get(0).getName());
		assertEquals("ANN", users.getEntityBySql(c, "SELECT u.* FROM dao_user u", "u", mappers).getName());
	}

	@Test
	public void columnsConvertedToFieldTypes() throws Exception {
		// Raw inserts bypass the DAO's own write format. Row 1 stores text forms: 'a, b' with a
		// space, '3,4', a JSON object and the level name 'LOW'. Row 2 stores level as '1' and
		// active as 0. Reading must trim list items, turn 1 and 0 into Boolean values and map '1'
		// to HIGH.
		sql("INSERT INTO dao_user (id, active, level, tags, scores, props) VALUES"
				+ " (1, 1, 'LOW', 'a, b', '3,4', '{\"k\":\"v\"}'), (2, 0, '1', NULL, NULL, NULL)");
		User first = byId(1L);
		assertEquals(Boolean.TRUE, first.getActive());
		assertEquals(Level.LOW, first.getLevel());
		assertEquals(Arrays.asList("a", "b"), first.getTags());
		assertEquals(Arrays.asList(3L, 4L), first.getScores());
		assertEquals("v", first.getProps().get("k"));
		User second = byId(2L);
		assertEquals(Boolean.FALSE, second.getActive());
		assertEquals(Level.HIGH, second.getLevel());
		// a primitive field, and a Double field over a DECIMAL column
		sql("INSERT INTO dao_dept (id, staff, budget) VALUES (1, 12, 1234.50)");
		Dept dept = new DeptDao().getEntityBySql(c, "SELECT d.* FROM dao_dept d", "d");
		assertEquals(12, dept.getStaff());
		assertEquals(Double.valueOf(1234.5), dept.getBudget());
	}

	@Test
	public void collectionArgumentSpreadOverInFollowedByAnotherArgument() throws Exception {
		sql("INSERT INTO dao_user (id, name) VALUES (1, 'u1'), (2, 'u1'), (3, 'u3'), (4, 'u1')");
		// The list argument is expected to spread over the single ? of IN while "u1" still binds
		// the next ?. Ids 1, 2 and 3 with name u1 keep rows 1 and 2, so 4 (not listed) and 3
		// (named u3) drop out.
		List<User> found = users.listEntitiesBySql(c, "SELECT u.* FROM dao_user u WHERE u.id IN (?) AND u.name = ?",
				"u", Arrays.asList(1L, 2L, 3L), "u1");
		assertEquals(2, found.size());
		assertEquals(Long.valueOf(2), found.get(1).getId());
	}

	@Test
	public void mapsAndCounts() throws Exception {
		sql("INSERT INTO dao_user (id, name) VALUES (1, 'a'), (2, 'b')");
		// Map keys are taken from the given names in column order. getCountBySql binds "a" to its
		// ? and must refuse a query that does not count.
		List<Map<String, Object>> maps = users.getMapsBySql(c, new String[] { "id", "name" },
				"SELECT u.id, u.name FROM dao_user u ORDER BY u.id");
		assertEquals(2, maps.size());
		assertEquals("b", maps.get(1).get("name"));
		assertEquals(1L, users.getCountBySql(c, "SELECT COUNT(*) FROM dao_user u WHERE u.name = ?", "a"));
		try {
			users.getCountBySql(c, "SELECT u.id FROM dao_user u");
			fail("a statement that is not a count must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void formatSqlWithMapMetaConfigAndQuery() throws Exception {
		sql("INSERT INTO dao_user (id, name) VALUES (1, 'a'), (2, 'b'), (3, 'c')");
		// The template is built from the placeholder constants, and the query asks for userId in 1
		// and 3. The SQL and arguments that formatSql returns go into an ordinary list read, which
		// must return users 1 and 3.
		ISqlMapResult result = users.formatSql("SELECT u.*" + BaseDaoImpl.PH_BASE_TABLES
				+ BaseDaoImpl.PH_DYNAMIC_JOIN_TABLES + "WHERE" + BaseDaoImpl.PH_CONDITIONS,
				new SqlParameter().query(SqlParameter.Query.to("userId").in(Arrays.asList(1L, 3L))));
		List<User> found = users.listEntitiesBySql(c, result.getSql(), "u", result.getArgObjs());
		assertEquals(2, found.size());
		assertEquals("c", found.get(1).getName());
	}

	@Test
	public void extendSetsRelatedEntities() throws Exception {
		sql("INSERT INTO dao_dept (id, name) VALUES (10, 'R&D'), (20, 'Sales')");
		sql("INSERT INTO dao_user (id, name, dept_id) VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', NULL)");
		sql("INSERT INTO dao_post (id, user_id, title) VALUES (100, 1, 'p1'), (101, 1, 'p2'), (102, 2, 'p3')");
		IBaseDao<?>[] daos = { new DeptDao(), new PostDao() };

		User one = byId(1L);
		users.extend(c, one, new String[] { "dept" }, daos);
		assertEquals("R&D", one.getDept().getName());

		List<User> all = users.listEntitiesBySql(c, "SELECT u.* FROM dao_user u ORDER BY u.id", "u");
		// User 3 has no dept_id and no posts, so both fields stay null rather than becoming an
		// empty list; user 1 gets two posts and user 2 gets one.
		users.extend(c, all, new String[] { "dept", "posts" }, daos);
		assertEquals("Sales", all.get(1).getDept().getName());
		assertNull(all.get(2).getDept());
		assertEquals(2, all.get(0).getPosts().size());
		assertEquals("p3", all.get(1).getPosts().get(0).getTitle());
		assertNull(all.get(2).getPosts());
		try {
			// An extend name that UserDao's ExtendConfig lacks must raise
			// IllegalArgumentException.
			users.extend(c, one, new String[] { "nope" }, daos);
			fail("an unknown extend must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void entityWithoutTableOrWithTwoIdsIsRefused() throws Exception {
		try {
			new NoTableDao();
			fail("no @Table must be refused");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new TwoIdsDao();
			fail("two @Id must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}
}
