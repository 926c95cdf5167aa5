/*
 * Each test starts from a freshly created person table holding three rows added with
 * execObjectAdd, and the table is dropped and the visitor closed after it. The tests cover mapping
 * rows to Person objects, scalar and single-value queries, update and delete counts, the row
 * reader with early stop, parameter formatting, errors that carry their SQL, and recovering with
 * reconnect after the server kills the connection.
 */
package lotus.alg.db;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against a real MySQL or MariaDB server: -Dlotus.test.jdbc or LOTUS_TEST_JDBC, by default the
 * local lotus_test database that .ci/run creates.
 */
public class MysqlDBVisitorTest {
	/** a private field and a constant, as ordinary entities have */
	public static class Person {
		static final String TABLE = "person";
		public int id;
		private String name;
		/**
		 * Starts at -1 so nullColumnLeavesFieldDefault can tell that a NULL column left the field
		 * untouched.
		 */
		public Long score = -1L;

		public Person() {
		}

		Person(int id, String name, Long score) {
			this.id = id;
			this.name = name;
			this.score = score;
		}
	}

	/**
	 * The system property wins, then the environment variable, then the local default.
	 */
	static String url() {
		String env = System.getenv("LOTUS_TEST_JDBC");
		return System.getProperty("lotus.test.jdbc",
				env != null ? env : "jdbc:mysql://localhost:3306/lotus_test?user=lotus&password=lotus");
	}

	MysqlDBVisitor db;

	@Before
	public void createTable() throws Exception {
		db = new MysqlDBVisitor(url());
		// Dropping first gives every test the same three rows, even after an earlier run failed
		// halfway.
		db.execUpdateOrDelete("drop table if exists person");
		db.execUpdateOrDelete("create table person (id int primary key, name varchar(50), score bigint null)");
		assertEquals(1, db.execObjectAdd(Person.TABLE, new Person(1, "ann", 10L)));
		assertEquals(1, db.execObjectAdd(Person.TABLE, new Person(2, "bob", 20L)));
		// A null score is stored as SQL NULL.
		assertEquals(1, db.execObjectAdd(Person.TABLE, new Person(3, "cat", null)));
	}

	@After
	public void dropTable() throws Exception {
		db.execUpdateOrDelete("drop table if exists person");
		db.close();
	}

	@Test
	public void addQueryUpdateDeleteAndStream() throws Exception {
		// id < 3 yields ann and bob; the private name field is filled too.
		List<Person> ps = db.execObjectQuery("select * from person where id < ? order by id", Person.class, 3);
		assertEquals(2, ps.size());
		assertEquals(2, ps.get(1).id);
		assertEquals("bob", ps.get(1).name);
		assertEquals(Long.valueOf(20), ps.get(1).score);
		// ann (10) and bob (20) match; cat's NULL score never satisfies >=.
		assertEquals(2, db.execIntQuery("select count(*) from person where score >= ?", 10));
		assertEquals("bob", db.execSimpleObjectQuery("select name from person where id = ?", 2));
		assertNull(db.execSimpleObjectQuery("select name from person where id = ?", 9));
		// Rows 1 and 2 become 50 each; SUM then skips cat's NULL, giving 100.
		assertEquals(2, db.execUpdateOrDelete("update person set score = ? where id <= ?", 50L, 2));
		assertEquals(100, db.execIntQuery("select sum(score) from person"));
		assertEquals(1, db.execUpdateOrDelete("delete from person where name = ?", "ann"));
		// The second delete finds no row and returns 0.
		assertEquals(0, db.execUpdateOrDelete("delete from person where name = ?", "ann"));

		List<Integer> ids = new ArrayList<Integer>();
		// After ann is deleted ids 2 and 3 remain; the callback returns false after the first row,
		// so only 2 is read, and startRead still returns true.
		assertTrue(db.getDBReader("select id from person order by id", rt -> {
			ids.add(rt.getInt("id"));
			return false;
		}).startRead());
		assertEquals(Arrays.asList(2), ids);

		// Strings are quoted and numbers are written bare.
		assertEquals("select * from person where name = 'bob' and id = 2",
				db.formatSql("select * from person where name = ? and id = ?", "bob", 2));
	}

	@Test
	public void errorsCarryTheSql() throws Exception {
		try {
			db.execIntQuery("select nope from person where id = ?", 1);
			fail();
		} catch (Exception e) {
			// The message holds the SQL as written, with its '?' placeholders.
			assertTrue(e.getMessage().contains("select nope from person where id = ?"));
		}
		// A failing query makes startRead return false instead of throwing.
		assertFalse(db.getDBReader("select nope from person", rt -> true).startRead());
	}

	@Test
	public void nullColumnLeavesFieldDefault() throws Exception {
		Person cat = db.execObjectQuery("select * from person where id = ?", Person.class, 3).get(0);
		assertEquals("cat", cat.name);
		assertEquals(Long.valueOf(-1), cat.score);
	}

	@Test
	public void reconnectAfterTheConnectionIsKilled() throws Exception {
		// The server-side id of db's own connection, for another connection to kill.
		int id = db.execIntQuery("select connection_id()");
		MysqlDBVisitor other = new MysqlDBVisitor(url());
		other.execUpdateOrDelete("kill ?", id);
		other.close();
		try {
			// Any call on the killed connection fails until reconnect.
			db.execIntQuery("select 1");
			fail();
		} catch (Exception e) {
		}
		db.reconnect();
		assertEquals(3, db.execIntQuery("select count(*) from person"));
		// A new id shows reconnect opened a new connection, while the table kept its rows.
		assertNotEquals(id, db.execIntQuery("select connection_id()"));
	}
}
