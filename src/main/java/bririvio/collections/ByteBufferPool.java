/*
 * Keeps released ByteBuffers in a shared singleton, grouped by capacity, so getByteBuffer can
 * reuse one instead of allocating. Both methods synchronize on the instance, so the map and its
 * sets are only touched under that lock.
 */
package bririvio.collections;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * 크기별로 ByteBuffer 를 돌려 쓴다. 같은 buffer 를 두번 돌려줘도 한번만 보관한다.
 */
public class ByteBufferPool {
	static ByteBufferPool instance = new ByteBufferPool();
	HashMap<Integer, Set<ByteBuffer>> pool = new HashMap<Integer, Set<ByteBuffer>>();

	public static ByteBufferPool getInstance() {
		return instance;
	}

	public synchronized ByteBuffer getByteBuffer(int size) {
		Set<ByteBuffer> set = pool.get(size);
		if(set != null && !set.isEmpty()) {
			Iterator<ByteBuffer> it = set.iterator();
			ByteBuffer buffer = it.next();
			it.remove();
			// clear resets position and limit for reuse but leaves the previous bytes in the
			// buffer.
			buffer.clear();
			return buffer;
		}
		return ByteBuffer.allocate(size);
	}

	public synchronized void payback(ByteBuffer buffer) {
		if(buffer == null) return;
		// Buffers are filed under their capacity, so a buffer made by getByteBuffer(size) returns
		// to the same bucket.
		Set<ByteBuffer> set = pool.get(buffer.capacity());
		if(set == null) {
			// The identity-based set compares buffers by reference, because ByteBuffer.equals
			// compares remaining content. Distinct buffers with equal content therefore stay
			// separate entries, and one buffer paid back twice is kept once.
			set = Collections.newSetFromMap(new IdentityHashMap<ByteBuffer, Boolean>());
			pool.put(buffer.capacity(), set);
		}
		set.add(buffer);
	}
}
