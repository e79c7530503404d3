/*
 * Drives ProcessMain and the older Main through setup and shutdown under a temporary home. Each
 * service reads its config, creates its process directories, starts a registered Statex worker and
 * claims its process id, so a second instance with the same id fails to start. A monitor thread
 * then runs until the id's alive file is deleted, and the test checks that the worker and the main
 * object both reach STOP.
 */
package bririvio.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bririvio.template.Statex;
import bririvio.util.Util;

class ProcessMainTest {
	/**
	 * Static so both tests share one home, where each service's directories are created next to
	 * the conf directory that config writes.
	 */
	@TempDir
	static Path home;

	static class Worker extends Statex {
		int loops = 0;
		public void doNormal() {
			// Counts loops and sleeps 50 ms, so after 300 ms the worker has run at least once.
			loops++;
			Util.sleep(50);
		}
	}

	static String config() throws Exception {
		Path conf = home.resolve("conf/test.xml");
		Files.createDirectories(conf.getParent());
		// The config holds only a log level.
		Files.writeString(conf, "<config><log><level>INFO</level></log></config>");
		return conf.toString();
	}

	static class Service extends ProcessMain {
		Service() throws Exception { super("svc01", config()); }
		public void start() {}
		protected int initializeEssentialRepository() { return 0; }
		protected int initializeEssentialThreads() { return 0; }
	}

	static class OldService extends Main {
		List<String> lines = new ArrayList<String>();
		OldService() throws Exception { super("old02", config()); }
		/**
		 * These overrides store the unformatted format strings, so the test can check the messages
		 * without reading a log file.
		 */
		public void log(String format, Object... args) { lines.add(format); }
		public void logWarn(String format, Object... args) { lines.add(format); }
		public void logError(String format, Object... args) { lines.add(format); }
		public void start() {}
		protected int initializeEssentialRepository() { return 0; }
		protected int initializeEssentialThreads() { return 0; }
	}

	/** The monitor loop ends when the alive file is deleted, after every worker reached STOP. */
	static void runUntilAliveFileDeleted(Statex main, Runnable monitor, File alive, Worker worker) throws Exception {
		Thread t = new Thread(monitor);
		t.start();
		// Gives the worker time to loop before the alive file is deleted; join allows up to 20
		// seconds for shutdown.
		Util.sleep(300);
		assertTrue(worker.loops > 0);
		assertTrue(alive.delete());
		t.join(20000);
		assertEquals(Statex.STOP, worker.getStatus());
		assertEquals(Statex.STOP, main.getStatus());
	}

	@Test
	void processMainLifecycle() throws Exception {
		Service svc = new Service();
		// Step 01 reads the config and creates the commands, data, queue and yfdb directories
		// under the process home.
		assertEquals(0, svc.initializeStep01ConfigNProcessDirectorys());
		for (String d : new String[] {"commands", "data", "queue", "yfdb"}) {
			assertTrue(new File(ProcessMain.getProcessHomeDir() + "/" + d).isDirectory(), d);
		}
		assertEquals(home.toFile().getCanonicalPath() + "/proc/svc01", ProcessMain.getProcessHomeDir());
		// The first process registered under this id gets number 1.
		assertEquals(1, ProcessMain.getProcessNo());
		String root = home.resolve("log").toString();
		svc.initializeStep02Log(root, "INFO", "ERROR");
		Worker worker = new Worker();
		worker.setStatus(Statex.NORMAL);
		// The worker is stored under a group and a name, and getRegisteredThread returns the same
		// object.
		svc.registerThreadAndStart("group", "w1", worker);
		assertSame(worker, svc.getRegisteredThread("group", "w1"));
		// Step 03 returns 0 for the first instance; a second Service with id svc01 returns -1 and
		// writes "can't start Service." to sys-svc01.log.
		assertEquals(0, svc.initializeStep03CheckProcessRunningNStartMain(true));

		Service second = new Service();
		second.initializeStep02Log(root, "INFO", "ERROR");
		assertEquals(-1, second.initializeStep03CheckProcessRunningNStartMain(true));

		// Deleting svc01.alive in the data directory is what ends the monitor loop.
		File alive = new File(ProcessMain.getProcessDataDir() + "/svc01.alive");
		runUntilAliveFileDeleted(svc, svc::startMonitorProcessStatus, alive, worker);
		String sys = Files.readString(Path.of(root, "sys-svc01.log"));
		assertTrue(sys.contains("can't start Service."), sys);
		assertTrue(sys.contains("service=[svc01] is stop."), sys);
	}

	@Test
	void mainLifecycle() throws Exception {
		OldService svc = new OldService();
		assertEquals(0, svc.initializeStep01ConfigNProcessDirectorys());
		assertTrue(new File(Main.getProcessCommandsDir()).isDirectory());
		Worker worker = new Worker();
		worker.setName("w");
		worker.setStatus(Statex.NORMAL);
		svc.registerThreadAndStart(worker);
		assertEquals(0, svc.initializeStep03CheckProcessRunningNStartMain(true));
		OldService second = new OldService();
		assertEquals(-1, second.initializeStep03CheckProcessRunningNStartMain(true));
		// The refusal message is the first line the second instance logs.
		assertTrue(second.lines.get(0).startsWith("can't start"));

		runUntilAliveFileDeleted(svc, svc::startMonitorProcessStatus, new File(Main.getProcessDataDir() + "/old02.alive"), worker);
		// The stop message was recorded through the overridden logging methods as a raw format
		// string.
		assertTrue(svc.lines.contains("stop Main service={}."), svc.lines.toString());
	}
}
