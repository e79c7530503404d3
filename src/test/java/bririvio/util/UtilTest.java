/*
 * Tests the bririvio.util helpers: placeholder merging in Stringx, number parsing and argument
 * splitting in Util, big-endian packing in NetByte, DuplicateManager with expiry and a data file,
 * rate limiting, paging, a wrapping counter and caller-tagged debug logging.
 */
package bririvio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@TempDir
	Path dir;

	@Test
	void mergeFillsBothPlaceholderStyles() {
		assertEquals("a=1 b=2 c=null", Stringx.merge(new StringBuilder("a={} b=%s c={}"), 1, "2", null));
		// Placeholders beyond the arguments stay as written, and a literal 100% or %d is left
		// untouched.
		assertEquals("x=1 y={} 100% %d", Stringx.merge("x=%s y={} 100% %d", 1));
		assertEquals("only 1", Stringx.merge("only {}", 1, 2, 3));
		assertEquals("no args %s {}", Stringx.mergeFast("no args %s {}"));
	}

	@Test
	void numbersAndArguments() {
		assertEquals(42, Util.atoi(" 42 "));
		assertEquals(-1, Util.atoi("4x2"));
		assertEquals(-1, Util.atoi(null));
		assertEquals(-1L, Util.atol("1.5"));
		assertEquals(1.5, Util.atod("1.5"));
		assertEquals("01", Util.getNumbers("SMS01"));
		// The separator is taken literally, so a dot splits the text rather than matching any
		// character.
		assertArrayEquals(new String[] {"yldb", "0001", "yldb2"}, Util.explode("yldb.0001.yldb2", "."));
		assertArrayEquals(new String[] {"5", "4", "3"}, Util.explode("5:4:3", ":"));
		var args = Util.parseArguments(new String[] {"-check_speed", "y", "-verbose", "-try_count", "5"});
		assertEquals("y", args.get("check_speed"));
		// A switch followed by another switch gets an empty string as its value.
		assertEquals("", args.get("verbose"));
		assertEquals("5", args.get("try_count"));
	}

	@Test
	void netByteIsBigEndianLikeDataOutput() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(-123456);
		dos.writeLong(1234567890123L);
		dos.writeFloat(1.25f);
		dos.writeDouble(-2.5);
		byte[] b = new byte[24];
		NetByte.encodeInt(-123456, b, 0);
		NetByte.encodeLong(1234567890123L, b, 4);
		NetByte.encodeFloat(1.25f, b, 12);
		// Offsets 0, 4, 12 and 16 follow the int's 4, the long's 8 and the float's 4 bytes,
		// filling the 24-byte buffer.
		NetByte.encodeDouble(-2.5, b, 16);
		assertArrayEquals(bos.toByteArray(), b);
		assertEquals(-123456, NetByte.decodeInt(b, 0));
		assertEquals(1234567890123L, NetByte.decodeLong(b, 4));
		assertEquals(1.25f, NetByte.decodeFloat(b, 12));
		assertEquals(-2.5, NetByte.decodeDouble(b, 16));

		byte[] s = "XXXXXXXXXX".getBytes();
		NetByte.encodeString("abc", s, 2, 6);
		// The six-byte field at offset 2 is padded with zero bytes, and the bytes around it are
		// left alone.
		assertArrayEquals(new byte[] {'X', 'X', 'a', 'b', 'c', 0, 0, 0, 'X', 'X'}, s);
		assertEquals("abc", NetByte.decodeString(s, 2, 6));
		assertEquals(3, NetByte.strlen(s, 2, 6));
		NetByte.encodeString("abcdefgh", s, 0, 4);
		// A string longer than the field is cut to the field's four bytes.
		assertEquals("abcd", new String(s, 0, 4));
	}

	@Test
	void duplicateManagerRefusesPrunesAndSaves() throws Exception {
		DuplicateManager dm = new DuplicateManager();
		assertEquals(DuplicateManager.R_SUCCESS, dm.insert("k1"));
		assertEquals(DuplicateManager.R_ALREADY_EXIST, dm.insert("k1"));
		DuplicateManager month = new DuplicateManager();
		month.setExpireTime(30 * 24 * 3600);
		assertEquals(DuplicateManager.R_SUCCESS, month.insert("k1"));
		assertEquals(DuplicateManager.R_ALREADY_EXIST, month.insert("k1"));
		dm.insert("k2".getBytes());
		assertTrue(dm.containsKey("k2"));
		assertEquals(1, dm.delete("k2"));
		assertFalse(dm.containsKey("k2"));
		dm.insert("k3");
		String file = dir.resolve("dm.dm").toString();
		// k2 was deleted, so the file holds k1 and k3.
		assertEquals(1, dm.saveToDataFile(file));

		DuplicateManager loaded = new DuplicateManager();
		assertEquals(1, loaded.loadFromDataFile(file));
		assertEquals(2, loaded.count());
		assertEquals(DuplicateManager.R_ALREADY_EXIST, loaded.insert("k3"));
		// The new one-second expiry applies to the loaded entries, so after 1.1 seconds both are
		// stale and pruner removes 2.
		loaded.setExpireTime(1);
		Util.sleep(1100);
		assertFalse(loaded.containsKey("k1"));
		assertEquals(2, loaded.pruner());
		assertEquals(0, loaded.count());
	}

	@Test
	void countPerSecondHoldsTheRate() {
		CountPerSecond cps = new CountPerSecond(20);
		long start = System.currentTimeMillis();
		for (int i = 0; i < 40; i++) cps.countNSleep();
		long elapsed = System.currentTimeMillis() - start;
		// At 20 counts per second, 40 calls should take about two seconds.
		assertTrue(elapsed >= 1900 && elapsed < 3000, "elapsed=" + elapsed);
	}

	@Test
	void pageNextAndDebug() {
		Page page = new Page(25, 10);
		page.setCurrentPage(2);
		// Page 2, counting from 0, covers rows 20 to 24 of 25, so there is no next page.
		assertEquals(20, page.firstRow());
		assertEquals(24, page.lastRow());
		assertFalse(page.hasNextPage());
		assertTrue(page.hasPreviousPage());
		page.setCurrentPage(7);
		// Page 7 does not exist among the three pages, so the current page falls back to 0.
		assertEquals(0, page.currentPage());
		assertEquals(2, page.getPageNum(25));

		Next next = new Next(10, 3, 8);
		assertEquals(9, next.next());
		// After 9 the counter comes back to 3 instead of reaching 10.
		assertEquals(3, next.next());

		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			Debug.log("value={} %s", 1, "two");
		} finally {
			// System.out is restored in finally, so a failure in log cannot leave later tests
			// writing into the buffer.
			System.setOut(out);
		}
		assertTrue(bos.toString().contains("bririvio.util.UtilTest(pageNextAndDebug:"), bos.toString());
		assertTrue(bos.toString().contains("value=1 two"));
	}
}
