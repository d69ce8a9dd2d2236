/*
 * Annotated entities for the DAO tests: @Table and @Column give table and column names, and @Id
 * marks the key. User combines plain columns, an enum, and lists and a map kept in text columns,
 * plus two relation fields that are not columns. Child extends Parent across two tables. NoTable
 * and TwoIds are the shapes the DAO constructor must refuse.
 */
package com.fy.toolhelper.db;

import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/** Entities of the DAO tests, written the way a user writes them. */
public class Entities {

	public enum Level {
		LOW(0), HIGH(1);

		private final int code;

		Level(int code) {
			this.code = code;
		}

		public int value() {
			return code;
		}

		/**
		 * Finds a level by its numeric code and returns null for an unknown code; the comparison
		 * unboxes code, so a null argument throws NullPointerException. Code 1 here is HIGH, the
		 * level the column test expects from the text '1'.
		 */
		public static Level valueOf(Integer code) {
			for (Level level : values()) {
				if (level.code == code) {
					return level;
				}
			}
			return null;
		}
	}

	@Table(name = "dao_user")
	public static class User {
		@Id @Column(name = "id") private Long id;
		@Column(name = "name") private String name;
		@Column(name = "active") private Boolean active;
		@Column(name = "level") private Level level;
		@Column(name = "tags") private List<String> tags;
		@Column(name = "scores") private List<Long> scores;
		@Column(name = "props") private Map<String, Object> props;
		@Column(name = "dept_id") private Long deptId;
		private Dept dept;
		private List<Post> posts;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Boolean getActive() { return active; }
		public void setActive(Boolean active) { this.active = active; }
		public Level getLevel() { return level; }
		public void setLevel(Level level) { this.level = level; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public List<Long> getScores() { return scores; }
		public void setScores(List<Long> scores) { this.scores = scores; }
		public Map<String, Object> getProps() { return props; }
		public void setProps(Map<String, Object> props) { this.props = props; }
		public Long getDeptId() { return deptId; }
		public void setDeptId(Long deptId) { this.deptId = deptId; }
		public Dept getDept() { return dept; }
		public List<Post> getPosts() { return posts; }
	}

	@Table(name = "dao_dept")
	public static class Dept {
		@Id @Column(name = "id") private Long id;
		@Column(name = "name") private String name;
		/**
		 * A primitive int, so a new Dept has staff 0, never null.
		 */
		@Column(name = "staff") private int staff;
		@Column(name = "budget") private Double budget;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getStaff() { return staff; }
		public void setStaff(int staff) { this.staff = staff; }
		public Double getBudget() { return budget; }
		public void setBudget(Double budget) { this.budget = budget; }
	}

	@Table(name = "dao_post")
	public static class Post {
		@Id @Column(name = "id") private Long id;
		@Column(name = "user_id") private Long userId;
		@Column(name = "title") private String title;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public Long getUserId() { return userId; }
		public void setUserId(Long userId) { this.userId = userId; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	@Table(name = "dao_parent")
	public static class Parent {
		@Id @Column(name = "id") private Long id;
		@Column(name = "title") private String title;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
	}

	/**
	 * Child declares only extra; id and title come from Parent and are stored in dao_parent, while
	 * dao_child keys its row by parent_id with the same id value.
	 */
	@Table(name = "dao_child")
	@PrimaryKeyJoinColumn(name = "parent_id")
	public static class Child extends Parent {
		@Column(name = "extra") private String extra;

		public String getExtra() { return extra; }
		public void setExtra(String extra) { this.extra = extra; }
	}

	public static class NoTable {
		@Id @Column(name = "id") private Long id;

		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
	}

	@Table(name = "two_ids")
	public static class TwoIds {
		@Id @Column(name = "a") private Long a;
		@Id @Column(name = "b") private Long b;

		public Long getA() { return a; }
		public void setA(Long a) { this.a = a; }
		public Long getB() { return b; }
		public void setB(Long b) { this.b = b; }
	}
}
