/*
 * Checks a linked list used as a first-in-first-out queue that ignores a repeated value, removes
 * by value from any position, and returns null from poll once it is empty.
 */
package bririvio.ds;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LinkedListTest {
	@Test
	void fifoWithRemovalByValue() {
		LinkedList<String> list = new LinkedList<String>();
		for (String s : new String[] {"a", "b", "c", "d", "b"}) list.add(s);
		// Five adds with "b" given twice leave four elements, so adding a value already present
		// does not add it again.
		assertEquals(4, list.count());
		list.remove("c");
		list.remove("d");
		list.add("e");
		assertEquals(List.of("a", "b", "e"), list.elements());
		assertTrue(list.containsKey("e"));
		assertEquals("a", list.poll());
		assertEquals("b", list.poll());
		list.remove("e");
		assertNull(list.poll());
		list.add("f");
		assertEquals(List.of("f"), list.elements());
	}
}
