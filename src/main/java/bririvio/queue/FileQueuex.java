/*
 * Wraps the queue operations listed here in a lock on the instance itself, so two threads calling
 * any of them on the same object run one at a time, and the file pointer and header fields are not
 * moved by one call in the middle of another.
 */
package bririvio.queue;

public class FileQueuex extends FileQueue {
	public FileQueuex(String dir, String que_name) {
		super(dir, que_name);
	}

	public boolean init() {
		synchronized (this) {
			return super.init();
		}
	}

	public byte[] pop() {
		synchronized (this) {
			return super.pop();
		}
	}

	public boolean pop(byte[] bb) {
		synchronized (this) {
			return super.pop(bb);
		}
	}

	public int push(byte[] bb) {
		synchronized (this) {
			return super.push(bb);
		}
	}

	public int pushString(String str) {
		synchronized (this) {
			return super.pushString(str);
		}
	}

	public String popString() {
		synchronized (this) {
			return super.popString();
		}
	}

	public boolean makeQueueFile(int num, int record_size) {
		synchronized (this) {
			return super.makeQueueFile(num, record_size);
		}
	}

	/**
	 * Shrinking calls pop and push on this object while the lock is held; Java monitors are
	 * reentrant, so the locked overrides of those methods do not block.
	 */
	public boolean shrink() {
		synchronized (this) {
			return super.shrink();
		}
	}

	public boolean shrink(int init_count) {
		synchronized (this) {
			return super.shrink(init_count);
		}
	}

	public String getArrayInfo() {
		synchronized (this) {
			return super.getArrayInfo();
		}
	}
}
