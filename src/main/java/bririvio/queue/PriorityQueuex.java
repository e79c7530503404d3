package bririvio.queue;

import java.util.Hashtable;

import bririvio.util.Next;
import bririvio.util.SpeedGun;
import bririvio.util.Util;

/* 
 * 예를 들어서 0,1,2 라는 세개의 Queue 가 있을 때 비율이 1:2:3 라고 생각하면
 * pop 순서 테이블로 0 1 1 2 2 2 를 생성한다.
 * 
 * pop 을 할 때 순서 테이블의 현재 위치부터 Next 로 돌아가며 처리한다.
 * 
 * 루프를 한바퀴 돌 때 null 만 나오면 빈 queue 가 되므로 루프를 중단한다.
 * 루프를 한바퀴 돌 때 null 이 아닌 값이 하나라도 나오면 pop 을 중단한다.
 * */
@SuppressWarnings("unchecked")
public class PriorityQueuex<TYPE> {
	/**
	 * Queue i is popped as many times per cycle as the i-th ratio token says.
	 */
	Queuex<TYPE> mQueues[] = null;
	int mPopIDX[] = null;
	int mPopPosition = 0;
	Next mNext = null;

	/*
	 * *) each_queue_size 만큼 각 queue 가 저장됨.
	 * *) ':' 콜론으로 값을 세팅하면
	 * 	* 1, 2, 3  토큰을 가지고 pq 생성.
	 * */
	public PriorityQueuex(int each_queue_size, String pop_ratio) {
		build(each_queue_size, pop_ratio);
	}
	
	/**
	 * Builds one queue per ':' token, each holding each_queue_size items. mPopIDX repeats each
	 * queue index by its token, e.g. "1:2:3" gives [0,1,1,2,2,2]. A token of 0 gives a queue that
	 * is never popped.
	 */
	void build(int each_queue_size, String pop_ratio) {
		String arrs[] = Util.explode(pop_ratio, ":");

		mQueues = new Queuex[arrs.length];

		int sum = 0;
		int n = 0;
		for (int i = 0; i < mQueues.length; i++) {
			mQueues[i] = new Queuex<>(each_queue_size);
			sum += Util.atoi(arrs[i]);
		}

		// *) mPopIDX 에 값을 세팅한다.
		mPopIDX = new int[sum];

		// *) Next Queue 를 만든다.
		mNext = new Next(sum);

		// *) mPopIDX에 k값을 보고 i 값을 넣는다.
		int k = 0;
		for (int i = 0; i < mQueues.length; i++) {
			n = Util.atoi(arrs[i]);
			for (int j = 0; j < n; j++) {
				mPopIDX[k++] = i;
			}
		}

		mPopPosition = mNext.next();
	}
	
	public boolean push(int priority, TYPE data) {
		// An out-of-range priority is rejected. push uses only the target queue's own lock, not
		// the lock on mQueues.
		if (priority < 0 || priority >= mQueues.length) {
			return false;
		}

		return mQueues[priority].push(data);
	}

	/* PQ 의 put 구조는 단순하다. 걍 지정된 Q 에다 집어 넣기만 하면된다.
	 * 좀 pop 이 좀 복잡한데 우선 ':' 기준으로 만들어 놓은 mNext 를 사용하는데
	 * Round Robin 에 사용되는 Next 객체를 인스턴스 하나만 담아두고 사용한다.
	 * 따라서 Next 를 통한 매 pop 시마다 모든 Queue 를 스캔할수 있도록 한다.
	 * 어차피 Queue 가 종류별로 나뉘므로 사이즈도 작고 스캔하는데 부하가 크지 않을 것이다.
	 * */
	public TYPE pop() {
		TYPE x = null;

		int start_idx = 0;

		// 동시성을 제어하기 위해서 mQueues 에 락을 걸도록 한다.
		synchronized (mQueues) {
			// mPopPosition advances on every attempt, including a hit, so the next pop starts
			// after the slot that served this one.
			start_idx = mPopPosition;

			do {
				// mPopIDX 에 해당되는 queue 에서 pop 한다.
				x = mQueues[mPopIDX[mPopPosition]].pop();
				mPopPosition = mNext.next();

				if (x != null) {
					break;
				}

				// 시작과 다음 지점이 같다 다돌았는데 x 가 없다. 빈 큐이므로 무조건 종료한다.
				if (mPopPosition == start_idx) {
					return null;
				}

			} while (true);
		}

		return x;
	}

	public String toString() {
		String s_res = "";
		s_res += "Priority Queue Infoamtion. Queue Count=[" + mQueues.length
				+ "]" + Util.getLineSeparator();

		for (int i = 0; i < mQueues.length; i++) {
			s_res += "Queue[" + i + "] data=[" + mQueues[i].count() + "]"
					+ " size=[" + mQueues[i].size() + "]"
					+ Util.getLineSeparator();
		}

		return s_res;
	}

	public String getStatus() {
		String s_res = "";
		String LF = Util.getLineSeparator();

		for (int i = 0; i < mQueues.length; i++) {
			s_res += "PRIORITY QUEUE:" + i + ":" + mQueues[i].count() + ":"
					+ mQueues[i].size() + LF;
		}

		return s_res;
	}

	public int count() {
		int sum = 0;

		for (int i = 0; i < mQueues.length; i++) {
			sum += mQueues[i].count();
		}

		return sum;
	}

	public static void main(String[] args) {
		// case 1 test
		PriorityQueuex<Hashtable<String, String>> fq = new PriorityQueuex<Hashtable<String, String>>(
				100, "3:3:4");
		Hashtable<String, String> ht = new Hashtable<String, String>();
		String msg = "FDJSKLAFJDLSKAFJDKLSAJFKDLSAJFKLDSAJFKLDSAJFKLDSAJFKLDSA"
				+ "\u3139\uc5b4\ub098\ubc00dsjkalf\u3147\ub098\ubc00dsafdjksalfjkdls;af\u3147\ub110\ub9c8\uc778\uba40\uc548\ubbf8\ub7ec\u314f\u3147\ub2d8;\ub7ec\u314f\u3147\ub2d8;"
				+ "\u3139\u3147\u3134\u3141";

		SpeedGun sg = new SpeedGun();

		sg.start();

		// push
		for (int i = 0; i < 100; i++) {
			ht = new Hashtable<String, String>();
			ht.put("P", i % 10 + "");
			ht.put("I", i + "");
			ht.put("FDJSALKFDS1", msg);
			ht.put("FDJSALKFDS2", msg);
			ht.put("FDJSALKFDS3", msg);
			ht.put("FDJSALKFDS4", msg);
			ht.put("FDJSALKFDS5", msg);
			ht.put("FDJSALKFDS6", msg);
			ht.put("FDJSALKFDS7", msg);
			ht.put("FDJSALKFDS8", msg);
			ht.put("FDJSALKFDS9", msg);
			ht.put("FDJSALKFDS10", msg);

			if (fq.push(i % 3, ht) == false) {
				Util.log("push fail.");
				break;
			}

		}

		sg.stop();

		Util.log("push time=" + sg.getRunningTime());

		sg.start();

		// pop
		while (true) {

			if ((ht = fq.pop()) == null) {
				break;
			} else {
				Util.log(ht);
			}
		}

		sg.stop();

		Util.log("pop time=" + sg.getRunningTime());

		Util.log(fq);
	}
}
