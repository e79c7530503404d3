/*
 * Exercises the segmented file queue FileQue2 and its JSON and priority variants, using files in a
 * JUnit temporary directory. Most cases build a tiny queue through small, so a few records already
 * span several segment files. They then check FIFO order, the extra area and the file count after
 * close, relaunch or shrink.
 */
package bririvio.que;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileQue2Test {
	@TempDir
	java.nio.file.Path dir;

	/** 2112-byte header and room for 5 records of 16 bytes in each file. */
	FileQue2 small(String name) {
		FileQue2 fq = new FileQue2(dir.toString(), name, 16);
		fq.setEnlargeCount(4);
		fq.setMaxQueFileSize(2112 + 16 * 5);
		assertTrue(fq.launch2FileSystem(), fq.getErrMsg());
		return fq;
	}

	int files(String name) {
		// Counts segment files as names that start with the queue name plus a dot and end in .que,
		// so a shrink file named with a dash is not counted.
		return dir.toFile().list((d, n) -> n.startsWith(name + ".") && n.endsWith(".que")).length;
	}

	@Test
	void segmentsKeepOrderAcrossRelaunchAndWrap() {
		FileQue2 fq = small("seg");
		for (int i = 0; i < 3; i++) fq.pushString("r" + i);
		assertEquals("r0", fq.popString());
		assertEquals("r1", fq.popString());
		// Two records were popped, so r2 to r13 (twelve records) remain, more than two five-record
		// files can hold.
		for (int i = 3; i < 14; i++) assertEquals(1, fq.pushString("r" + i));
		assertEquals(0, fq.writeExtraArea("extra info"));
		fq.close();
		assertTrue(files("seg") > 2);

		FileQue2 again = new FileQue2(dir.toString(), "seg", 16);
		assertTrue(again.launch2FileSystem());
		assertEquals("extra info", again.readExtraArea());
		assertEquals(12, again.count());
		for (int i = 2; i < 14; i++) assertEquals("r" + i, again.popString());
		assertEquals(0, again.pop(new byte[16]));
		again.close();
	}

	@Test
	void pushAndPopFromTwoThreads() throws Exception {
		FileQue2 fq = new FileQue2(dir.toString(), "mt", 16);
		assertTrue(fq.launch2FileSystem());
		Thread pusher = new Thread(() -> {
			// Arrays.copyOf pads each message with zero bytes to the 16-byte record, and trim
			// drops them again after pop.
			for (int i = 0; i < 3000; i++) fq.push(java.util.Arrays.copyOf(("m" + i).getBytes(), 16));
		});
		pusher.start();
		java.util.List<String> got = new java.util.ArrayList<String>();
		byte[] buff = new byte[16];
		// The consumer polls until all 3000 arrive or 20 seconds pass; a short count then fails at
		// got.get.
		for (long end = System.currentTimeMillis() + 20000; got.size() < 3000 && System.currentTimeMillis() < end;)
			if (fq.pop(buff) > 0) got.add(new String(buff).trim());
		pusher.join();
		for (int i = 0; i < 3000; i++) assertEquals("m" + i, got.get(i));
		fq.close();
	}

	@Test
	void shrinkKeepsRecordsInFewFiles() {
		FileQue2 fq = small("shr");
		for (int i = 0; i < 14; i++) fq.pushString("s" + i);
		for (int i = 0; i < 12; i++) fq.popString();
		assertTrue(files("shr") > 3);
		fq.writeExtraArea("kept");
		assertTrue(fq.shrink(4), fq.getErrMsg());
		assertEquals("kept", fq.readExtraArea());
		// After shrink(4) the two remaining records, s12 and s13, sit in a single file, and the
		// temporary shrink file is gone.
		assertEquals(1, files("shr"));
		assertFalse(new File(dir.toFile(), "shr-shrink.que").exists());
		assertEquals("s12", fq.popString());
		assertEquals("s13", fq.popString());
		fq.close();
	}

	@Test
	void jsonQueues() {
		FileQue2Json fq = new FileQue2Json(dir.toString(), "json", 64);
		assertTrue(fq.launch2FileSystem());
		fq.push(Map.of("k", "v"));
		assertEquals(Map.of("k", "v"), fq.pop());
		assertTrue(fq.pop().isEmpty());
		fq.close();

		PriorityFileQue2Json pq = new PriorityFileQue2Json(dir.toString(), "pj", 64, "2:1");
		assertEquals(0, pq.launch2FileSystem(), pq.getErrMsg());
		// With ratio 2:1, two pops come from priority 0 for each one from priority 1: a0, a1, b0,
		// then a2.
		for (int i = 0; i < 3; i++) pq.push(0, Map.of("a", i));
		pq.push(1, Map.of("b", 0));
		assertEquals(Map.of("a", 0), pq.pop());
		assertEquals(Map.of("a", 1), pq.pop());
		assertEquals(Map.of("b", 0), pq.pop());
		assertEquals(Map.of("a", 2), pq.pop());
		// Priority 5 is outside the two levels that 2:1 defines, so push returns -100.
		assertEquals(-100, pq.push(5, Map.of()));
	}
}
