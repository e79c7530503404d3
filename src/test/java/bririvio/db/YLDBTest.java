/*
 * Exercises the YLDB storage classes against a temporary directory. YLDBFile stores records
 * addressed by column position. YLDB addresses named fields and has a cache that reaches disk only
 * through saveCacheData2Disk. YLDB2 spreads records over chunk files, and YLDBCreateParser must
 * refuse bad DDL. Every test builds on the shared eight-field DDL, five of whose fields are marked
 * CACHE.
 */
package bririvio.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YLDBTest {
	@TempDir
	Path dir;

	/**
	 * Record layout: VARCHAR(10) 10, CHAR(4) 4, BYTE(1) 1, INT 4, LONG 8, FLOAT 4, DOUBLE 8, DATE
	 * 8, summing to the 47 bytes that recordSize must report.
	 */
	static final String DDL = "CREATE TABLE (\n NAME VARCHAR(10) CACHE,\n CODE CHAR(4),\n FLAG BYTE(1),\n NO INT CACHE,\n"
			+ " TOTAL LONG,\n RATE FLOAT CACHE,\n AMOUNT DOUBLE CACHE,\n SENT DATE CACHE\n)\nINITIAL_SIZE 20\n;";

	String file(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void fileValuesByPositionSurviveReload() {
		YLDBFile db = new YLDBFile(file("f.yldb"));
		assertTrue(db.create(DDL));
		// A second create on an existing path must fail rather than overwrite it.
		assertFalse(db.create(DDL));
		assertTrue(db.load());
		// INITIAL_SIZE 20 in the DDL gives 20 records.
		assertEquals(20, db.recordsCount());
		assertEquals(10 + 4 + 1 + 4 + 8 + 4 + 8 + 8, db.recordSize());
		// The 15-character value is accepted but stored cut to the 10-byte field, and reads back
		// as "longer tha".
		assertEquals(0, db.setString(5, 0, "longer than ten"));
		assertEquals(0, db.setString(5, 1, "AB"));
		assertEquals(0, db.setInt(5, 3, 42));
		// Row 19 is the last of 20, and 1L << 40 sets a bit above the low 32 so all eight stored
		// bytes are checked.
		assertEquals(0, db.setLong(19, 4, 1L << 40));
		assertEquals(0, db.setFloat(5, 5, 1.5f));
		assertEquals(0, db.setDouble(5, 6, 2.25));
		assertEquals(0, db.setDate(5, 7, 1700000000000L));
		// Column 0 is the VARCHAR field, so writing an int there is refused.
		assertTrue(db.setInt(5, 0, 1) < 0);
		db.close();

		// A fresh instance reads the file, proving the values were written to disk and not only
		// kept in the first object.
		YLDBFile again = new YLDBFile(file("f.yldb"));
		assertTrue(again.load());
		assertEquals("longer tha", again.getString(5, 0));
		assertEquals("AB", again.getString(5, 1));
		assertEquals(42, again.getInt(5, 3));
		assertEquals(1L << 40, again.getLong(19, 4));
		assertEquals(1.5f, again.getFloat(5, 5));
		assertEquals(2.25, again.getDouble(5, 6));
		assertEquals(1700000000000L, again.getDate(5, 7));
		// After clearRecord the row's numbers read 0.
		assertTrue(again.clearRecord(5));
		assertEquals(0, again.getInt(5, 3));
		again.close();
	}

	@Test
	void cacheAndFileAgreeAfterSave() {
		YLDBFile maker = new YLDBFile(file("c.yldb"));
		assertTrue(maker.create(DDL));
		// YLDB addresses fields by name rather than position.
		YLDB db = new YLDB(file("c.yldb"));
		assertTrue(db.load());
		assertEquals(0, db.setString(3, "NAME", "first"));
		assertEquals(0, db.setDoubleOnCache(3, "AMOUNT", 9.75));
		assertEquals(0, db.setIntOnCache(3, "NO", 7));
		assertEquals(0, db.setFloatOnCache(3, "RATE", 0.5f));
		assertEquals(0, db.setDateOnCache(3, "SENT", 1234L));
		assertEquals(0, db.setLong(3, "TOTAL", 99L));
		assertEquals(9.75, db.getDouble(3, "AMOUNT"));
		db.close();

		// A second instance sees the directly written NAME but AMOUNT as 0.0, because the OnCache
		// writes were never saved before close.
		YLDB before = new YLDB(file("c.yldb"));
		assertTrue(before.load());
		assertEquals("first", before.getString(3, "NAME"));
		assertEquals(0.0, before.getDouble(3, "AMOUNT"));
		before.close();

		// The same object is loaded again and the cached fields are set again before saving.
		assertTrue(db.load());
		db.setDoubleOnCache(3, "AMOUNT", 9.75);
		db.setIntOnCache(3, "NO", 7);
		// After the save, a fresh instance must see both the cached values and the ones written
		// directly.
		assertEquals(0, db.saveCacheData2Disk());
		assertEquals(9.75, db.getDouble(3, "AMOUNT"));
		db.close();
		YLDB after = new YLDB(file("c.yldb"));
		assertTrue(after.load());
		assertEquals(9.75, after.getDouble(3, "AMOUNT"));
		assertEquals(7, after.getInt(3, "NO"));
		assertEquals("first", after.getString(3, "NAME"));
		assertEquals(99L, after.getLong(3, "TOTAL"));
		after.close();
	}

	@Test
	void chunksAcrossRelaunch() throws Exception {
		Path ddl = dir.resolve("create.yldb.sql");
		// The table is resized to 100 records for the chunked store.
		Files.writeString(ddl, DDL.replace("INITIAL_SIZE 20", "INITIAL_SIZE 100"));
		YLDB2 db = new YLDB2(dir.toString(), "chunk");
		assertTrue(db.launchFileSystem(ddl.toString()));
		assertEquals(100, db.recordsCount());
		// Launching with id "chunk" leaves ten files ending in .yldb2 in the directory.
		assertEquals(10, dir.toFile().list((d, n) -> n.endsWith(".yldb2")).length);
		// a row is saved when its first cached field is not empty
		assertEquals(0, db.setStringOnCache(57, "NAME", "row57"));
		assertEquals(0, db.setDoubleOnCache(57, "AMOUNT", 3.5));
		assertEquals(0, db.setIntOnCache(57, "NO", 570));
		// A new instance then launches from the same files to show the saved row survives.
		assertEquals(0, db.saveCacheData2Disk());

		YLDB2 again = new YLDB2(dir.toString(), "chunk");
		assertTrue(again.launchFileSystem(ddl.toString()));
		assertEquals(100, again.recordsCount());
		assertEquals(3.5, again.getDouble(57, "AMOUNT"));
		assertEquals(570, again.getInt(57, "NO"));
		assertEquals("row57", again.getString(57, "NAME"));
		// Row 100 is one past the last row, so the lookup misses with -1.
		assertEquals(-1, again.getInt(100, "NO"));

		// an ID that is a prefix of another makes its own chunks beside them
		YLDB2 prefix = new YLDB2(dir.toString(), "chun");
		assertTrue(prefix.launchFileSystem(ddl.toString()));
		assertEquals(0, prefix.setInt(57, "NO", 1));
		YLDB2 prefixAgain = new YLDB2(dir.toString(), "chun");
		assertTrue(prefixAgain.launchFileSystem(ddl.toString()));
		assertEquals(1, prefixAgain.getInt(57, "NO"));
		YLDB2 other = new YLDB2(dir.toString(), "chunk");
		assertTrue(other.launchFileSystem(ddl.toString()));
		// The longer id still reads 570, so the write made through "chun" at row 57 did not land
		// in the "chunk" files.
		assertEquals(570, other.getInt(57, "NO"));

		// sizes that 10 chunks do not divide keep every record
		for (int size : new int[] {105, 5}) {
			Files.writeString(ddl, DDL.replace("INITIAL_SIZE 20", "INITIAL_SIZE " + size));
			YLDB2 odd = new YLDB2(dir.toString(), "odd" + size);
			assertTrue(odd.launchFileSystem(ddl.toString()));
			// Row size-1 is the last record, 104 of 105 or 4 of 5, so it must both store and read
			// back.
			assertEquals(0, odd.setInt(size - 1, "NO", 7));
			assertEquals(7, odd.getInt(size - 1, "NO"));
		}
	}

	@Test
	void badQueriesAreRefused() {
		YLDBCreateParser p = new YLDBCreateParser();
		// The full DDL parses into 8 fields: NAME first, cached, and CODE second, not cached.
		assertEquals(0, p.parse(DDL));
		assertEquals(8, p.getFields().size());
		assertTrue(p.getFields().get(0).isCache());
		assertFalse(p.getFields().get(1).isCache());
		// The property comes from the trailing "INITIAL_SIZE 20" words.
		assertEquals("20", p.getProperty("INITIAL_SIZE"));
		assertTrue(p.parse(null) < 0);
		// NUMBER is not among the accepted types, so the field is refused.
		assertTrue(p.parse("CREATE TABLE ( A NUMBER(3) ) INITIAL_SIZE 5 ;") < 0);
		// A VARCHAR without a length is refused.
		assertTrue(p.parse("CREATE TABLE ( A VARCHAR ) INITIAL_SIZE 5 ;") < 0);
		// Text that is not a CREATE TABLE fails the whole-statement pattern.
		assertTrue(p.parse("SELECT * FROM X;") < 0);
		// A query without INITIAL_SIZE fails, and the next assertion checks that no file is left
		// behind.
		assertFalse(new YLDBFile(file("nosize.yldb")).create("CREATE TABLE ( A INT ) ;"));
		assertFalse(Files.exists(dir.resolve("nosize.yldb")));
		assertTrue(new YLDBFile(file("nosize.yldb")).create(DDL));
		// TEXT is not an accepted type, so create fails.
		assertFalse(new YLDBFile(file("type.yldb")).create("CREATE TABLE ( A TEXT ) INITIAL_SIZE 5 ;"));
	}
}
