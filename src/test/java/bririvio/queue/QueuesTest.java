/*
 * Covers FileQueJson, the priority file queues, the FileQueuex file queue across a restart, and
 * the in-memory Queuex, Que and PriorityQueuex. The priority cases push into several levels and
 * check the exact pop order that each ratio string yields.
 */
package bririvio.queue;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueuesTest {
	@TempDir
	java.nio.file.Path dir;

	@Test
	void fileQueJsonMapsRoundTrip() {
		FileQueJson fq = new FileQueJson(dir.toString(), "json", 128);
		assertTrue(fq.launch2FileSystem());
		assertEquals(1, fq.push(Map.of("id", 1, "text", "hello")));
		// The serialized map is far over the 128-byte record, so push refuses it with -1.
		assertEquals(-1, fq.push(Map.of("big", "x".repeat(200))));
		assertEquals(Map.of("id", 1, "text", "hello"), fq.pop());
		assertTrue(fq.pop().isEmpty());
		fq.close();
	}

	@Test
	void priorityFileQueuesPopByRatio() {
		PriorityFileQue pfq = new PriorityFileQue(dir.toString(), "pq", 8, "2:1");
		assertEquals(0, pfq.launch2FileSystem(), pfq.getErrMsg());
		for (String s : new String[] {"a1", "a2", "a3"}) pfq.pushString(0, s);
		for (String s : new String[] {"b1", "b2"}) pfq.pushString(1, s);
		assertEquals(-100, pfq.pushString(2, "x"));
		List<String> order = new ArrayList<String>();
		byte[] buff = new byte[8];
		while (pfq.pop(buff) > 0) order.add(new String(buff).trim());
		// Ratio 2:1 takes two from priority 0, then one from priority 1, and then carries on with
		// whichever level still holds records.
		assertEquals(List.of("a1", "a2", "b1", "a3", "b2"), order);

		PriorityFileQueJson pjson = new PriorityFileQueJson(dir.toString(), "pqj", 64, "1:1");
		assertEquals(0, pjson.launch2FileSystem(), pjson.getErrMsg());
		pjson.push(1, Map.of("p", 1));
		pjson.push(1, Map.of("p", 2));
		pjson.push(0, Map.of("p", 0));
		// With 1:1 the single priority-0 record comes first even though it was pushed last;
		// priority 1 then drains in order.
		assertEquals(Map.of("p", 0), pjson.pop());
		assertEquals(Map.of("p", 1), pjson.pop());
		assertEquals(Map.of("p", 2), pjson.pop());
		assertTrue(pjson.pop().isEmpty());
	}

	@Test
	void fileQueueV11AcrossRestart() {
		FileQueuex q = new FileQueuex(dir.toString() + "/", "v11");
		assertTrue(q.makeQueueFile(3, 8));
		assertTrue(q.init(), q.getErrMsg());
		q.setEnlargeNum(3);
		for (String s : new String[] {"a", "b"}) q.pushString(s);
		assertEquals("a", q.popString());
		// FileQueuex reports a successful push as 0.
		for (String s : new String[] {"c", "d", "e"}) assertEquals(0, q.pushString(s));
		q.close();

		// The directory here has no trailing slash, and init still finds the file made above.
		FileQueuex again = new FileQueuex(dir.toString(), "v11");
		assertTrue(again.init());
		assertEquals(4, again.count());
		for (String s : new String[] {"b", "c", "d", "e"}) assertEquals(s, again.popString());
		assertNull(again.pop());

		// a record above 1 MiB is written a record at a time
		FileQueuex big = new FileQueuex(dir.toString() + "/", "big");
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> assertTrue(big.makeQueueFile(2, 1024 * 1024 + 1)));
	}

	@Test
	void memoryQueues() {
		Queuex<Integer> q = new Queuex<Integer>(2);
		assertTrue(q.push(1));
		assertTrue(q.push(2));
		assertFalse(q.push(3));
		assertEquals(1, q.pop());
		// After one pop, the two-slot Queuex accepts a push again.
		assertTrue(q.push(3));
		assertEquals(2, q.count());
		assertEquals(2, q.pop());
		assertEquals(3, q.pop());
		assertNull(q.pop());
		Que<String> que = new Que<String>();
		que.push("x");
		assertEquals("x", que.pop());

		PriorityQueuex<String> pq = new PriorityQueuex<String>(10, "1:2");
		for (String s : new String[] {"a1", "a2"}) pq.push(0, s);
		for (String s : new String[] {"b1", "b2", "b3"}) pq.push(1, s);
		assertFalse(pq.push(2, "x"));
		List<String> order = new ArrayList<String>();
		for (String s; (s = pq.pop()) != null;) order.add(s);
		// Ratio 1:2 gives one from priority 0, then two from priority 1: a1, b1, b2, a2, b3.
		assertEquals(List.of("a1", "b1", "b2", "a2", "b3"), order);
	}
}
