/*
 * Runs Statex workers on their own threads and records which status callback runs. A follower
 * watches a master through setLookUpState, and running ShutdownHooker on the master brings both to
 * STOP. A second test shows that stop requests cannot be overridden.
 */
package bririvio.template;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import bririvio.util.Util;

class StatexTest {
	static class Worker extends Statex {
		List<String> calls = new CopyOnWriteArrayList<String>();
		public void doNormal() { calls.add("normal"); Util.sleep(20); }
		public void doRequestSleep() { calls.add("requestSleep"); }
		/**
		 * Moving back to NORMAL lets the test see that sleep was handled and that the worker
		 * resumes.
		 */
		public void doSleep() { calls.add("sleep"); setStatus(NORMAL); }
		public void doRequestStop() { calls.add("requestStop"); }
	}

	static Thread start(Statex s) {
		Thread t = new Thread(s);
		t.start();
		return t;
	}

	@Test
	void callbacksFollowStatusAndShutdownHookerStopsMasterAndFollower() throws Exception {
		Worker master = new Worker();
		master.setStatus(Statex.NORMAL);
		Worker follower = new Worker();
		follower.setSleepMillis(10);
		follower.setStatus(Statex.NORMAL);
		follower.setLookUpState(master, Statex.NORMAL, Statex.REQUEST_STOP);
		Thread tm = start(master), tf = start(follower);
		Util.sleep(100);
		follower.setStatus(Statex.REQUEST_SLEEP);
		Util.sleep(200);
		assertTrue(follower.calls.containsAll(List.of("normal", "requestSleep", "sleep")), follower.calls.toString());
		assertEquals(Statex.NORMAL, follower.getStatus());

		// run is called directly here, not as a JVM shutdown hook.
		new ShutdownHooker(master, 5).run();
		tm.join(2000);
		tf.join(2000);
		assertEquals(Statex.STOP, master.getStatus());
		assertEquals(Statex.STOP, follower.getStatus());
		assertEquals("requestStop", master.calls.get(master.calls.size() - 1));
		assertTrue(follower.calls.contains("requestStop"));
	}

	@Test
	void stopRequestCannotBeReplaced() {
		Worker w = new Worker();
		w.setStatus(Statex.REQUEST_STOP);
		// Once REQUEST_STOP is set, a later NORMAL is ignored, and the same holds after STOP.
		w.setStatus(Statex.NORMAL);
		assertEquals(Statex.REQUEST_STOP, w.getStatus());
		w.setStatus(Statex.STOP);
		w.setStatus(Statex.NORMAL);
		assertEquals("STOP", w.getStatusString());
	}
}
