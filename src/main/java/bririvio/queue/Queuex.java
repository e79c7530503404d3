/*
 * Fixed-capacity FIFO ring over an Object array, with push and pop locked on that array. Head
 * equal to tail means empty. One slot always stays free, so full is when the slot after tail is
 * head. Index stepping is done by Next, built with the array length.
 */
package bririvio.queue;

import bririvio.util.Next;
import bririvio.util.Util;

/*
 * MultiThread Control Easy QUE, Using Only put-pop.
 * 
 * One slot is kept empty, so size() returns the usable queue size.
 * 
 * */
public class Queuex<TYPE> {
	private int mCount = 1000 * 1000;
	private Object[] mArr = null;
	private int mHead, mTail;
	Next mNext = null;

	public Queuex(int queue_size) {
		mHead = 0;
		mTail = 0;
		// One extra slot lets the caller's size be fully used: a size of 20 gives 21 slots, and 20
		// pushes fill it.
		mCount = queue_size + 1;

		mNext = new Next(mCount);
		mArr = new Object[mCount];
	}

	public void clear() {
		// Each pop takes the lock separately, so items pushed by other threads during the loop may
		// also be removed.
		while (pop() != null)
			;
	}

	public boolean push(TYPE data) {
		synchronized (mArr) {
			if (mNext.next(mTail) == mHead) {
				return false;
			}

			mArr[mTail] = data;
			mTail = mNext.next(mTail);

			return true;
		}
	}

	@SuppressWarnings("unchecked")
	public TYPE pop() {
		synchronized (mArr) {
			if (mHead == mTail) {
				return null;
			}

			TYPE data;

			data = (TYPE) mArr[mHead];
			mHead = mNext.next(mHead);

			return data;
		}
	}

	public int count() {
		if (mTail == mHead) {
			return 0;

		} else if (mTail > mHead) {
			return mTail - mHead;

		} else {
			// Wrapped case: with 21 slots, head 18 and tail 3, the count is 21 - 18 + 3 = 6.
			return mCount - mHead + mTail;
		}

	}

	public int size() {
		return mCount - 1;
	}

	public static void main(String[] args) {
		Queuex<String> que = new Queuex<String>(20);

		for (int i = 0; i < 10; i++) {
			que.push(i + "");
		}

		que.clear();

		String value = null;
		while (true) {
			value = que.pop();
			if (value == null) {
				break;
			}

			Util.llog(value + " --> " + que.size());
		}

		Util.llog(que.count());
	}

}
