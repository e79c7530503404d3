/*
 * Runs a pooled MyBatis data source against a live MariaDB. The test registers the source and its
 * mapper, then drives plain, manual-commit, wrapped, batch and synchronized sessions against one
 * table. Failed statements return -1 and leave an error code and type on the session, and the next
 * successful call clears them. Row counts taken through a separate session show when each kind of
 * session actually commits.
 */
package bririvio.mybatis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import bririvio.sql.error.DBErrorType;

/**
 * Needs the MariaDB server of this machine: -Ddb.url, -Ddb.user and -Ddb.password change the defaults.
 */
class MybatisDBPoolTest {
	/**
	 * Each connection setting falls back to a local default unless the matching system property is
	 * set.
	 */
	static final String URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");
	static final String USER = System.getProperty("db.user", "root");
	static final String PASSWORD = System.getProperty("db.password", "");

	/**
	 * Map.of rejects null values, so every row passed here needs a non-null name.
	 */
	static Map<String, Object> row(int id, String name) {
		return Map.of("id", id, "name", name);
	}

	/** Rows seen by the session; its local cache would answer a repeated select. */
	int count(SqlSessionx s) {
		s.clearCache();
		return s.<Integer>selectOne("m1.count");
	}

	@Test
	void poolSessionsAndErrors() {
		// The first registration under "m1" returns 0; a second one under the same id returns 1.
		assertEquals(0, MybatisDBPool.addDataSourceInfo("m1", "org.mariadb.jdbc.Driver", URL, USER, PASSWORD, 5, 2, "SELECT 1",
				"mybatis-config.xml", false), MybatisDBPool.getLastErrorMessage());
		assertEquals(1, MybatisDBPool.addDataSourceInfo("m1", "org.mariadb.jdbc.Driver", URL, USER, PASSWORD, 5, 2, "",
				"mybatis-config.xml", false));
		String mapper = Path.of("src/test/resources/bririvio/mybatis/m1-mapper.xml").toAbsolutePath().toString();
		assertEquals(1, MybatisDBPool.addMappers("m1", mapper), MybatisDBPool.getLastErrorMessage());

		SqlSessionx s = MybatisDBPool.getSqlSession("m1");
		assertNotNull(s, MybatisDBPool.getLastErrorMessage());
		// Dropping any earlier table lets the create statement start the test from an empty table.
		s.runQuery("DROP TABLE IF EXISTS bririvio_m1");
		// A CREATE TABLE statement affects no rows, so update reports 0.
		assertEquals(0, s.update("m1.createTable"), s.getErrMsg());
		assertEquals(1, s.insert("m1.insert", row(1, "one")));
		Map<String, Object> found = s.selectOne("m1.selectById", 1);
		assertEquals("one", found.get("name"));
		// Inserting id 1 again breaks the primary key: insert returns -1 and the code 1062 is
		// classed as DUPLICATE_KEY.
		assertEquals(-1, s.insert("m1.insert", row(1, "again")));
		assertEquals("1062", s.getErrCode());
		assertEquals(DBErrorType.DUPLICATE_KEY, s.getErrCodeType());
		// Copying the table into itself repeats every key, so runQuery records the same duplicate
		// error.
		assertEquals(-1, s.runQuery("INSERT INTO bririvio_m1 SELECT * FROM bririvio_m1"));
		assertEquals("1062", s.getErrCode());
		assertEquals(DBErrorType.DUPLICATE_KEY, s.getErrCodeType());
		// A successful insert resets the error type to NONE; the table now holds ids 1 and 9.
		assertEquals(1, s.insert("m1.insert", row(9, "nine")));
		assertEquals(DBErrorType.NONE, s.getErrCodeType());
		// a query that succeeds after a failure clears the error
		s.insert("m1.insert", row(1, "again"));
		assertNull(s.selectOne("m1.selectById", 42));
		assertEquals(DBErrorType.NONE, s.getErrCodeType());
		s.insert("m1.insert", row(1, "again"));
		assertTrue(s.selectList("m1.selectById", 42).isEmpty());
		assertEquals(DBErrorType.NONE, s.getErrCodeType());

		SqlSessionx bulk = MybatisDBPool.getSqlSession("m1", false);
		// With auto commit off and a count of 2, the session commits after every second statement.
		// Of the three inserts (ids 2 to 4), two are committed, so s sees 2 + 2 = 4 rows; the
		// explicit commit then makes it 5.
		bulk.setTransactionCount(2);
		for (int id = 2; id <= 4; id++) assertEquals(1, bulk.insert("m1.insert", row(id, "bulk")));
		assertEquals(4, count(s));
		bulk.commit();
		assertEquals(5, count(s));
		bulk.close();

		// a session opened without auto commit, wrapped alone, commits and records errors
		SqlSessionx wrapped = new SqlSessionx(MybatisDBPool.getSqlSession("m1", false).getSqlSession());
		assertEquals(1, wrapped.insert("m1.insert", row(8, "wrapped")));
		assertEquals(-1, wrapped.insert("m1.insert", row(1, "again")));
		assertFalse(wrapped.getErrCode().isEmpty());
		wrapped.commit();
		wrapped.close();
		assertEquals(6, count(s));

		SqlSessionx batch = MybatisDBPool.getSqlBatchSession("m1");
		assertTrue(batch instanceof SqlBatchSession);
		// Rows 5 and 6 become visible only after commit, bringing the total to 8.
		assertEquals(1, batch.insert("m1.insert", row(5, "batch")));
		assertEquals(1, batch.insert("m1.insert", row(6, "batch")));
		batch.commit();
		batch.close();

		SyncSqlSession sync = MybatisDBPool.getSyncSqlSession("m1");
		assertEquals(8, count(sync));
		assertTrue(MybatisDBPool.getInfo().contains("id=[m1]"));
		sync.runQuery("DROP TABLE bririvio_m1");
		sync.close();
		s.close();

		// An unknown id yields null and sets the pool-wide error flag.
		assertNull(MybatisDBPool.getSqlSession("unknown"));
		assertTrue(MybatisDBPool.isDbError());
		// The pool is closed before its registration is removed, after which the id is gone.
		MybatisDBPool.close("m1");
		MybatisDBPool.removeDataSourceInfo("m1");
		assertFalse(MybatisDBPool.containsKey("m1"));
	}
}
