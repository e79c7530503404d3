/*
 * Runs a sample background service with one worker thread. main builds the service from a config
 * path, either the first argument or the default sample XML. start then walks the ProcessMain
 * set-up steps in order: config and process directories, logging from the config/log entries, the
 * repository, and the already-running check. Only after those does it launch the worker and hand
 * over to status monitoring. The worker logs a growing loop count on each doNormal call, sleeps
 * between loops, and logs the final count in doRequestStop.
 */
import bririvio.config.xml.Config;
import bririvio.logx.Log;
import bririvio.logx.LogPool;
import bririvio.process.ProcessMain;
import bririvio.template.Statex;
import bririvio.util.Util;

/**
 * 예제 서비스 : ProcessMain 을 상속받아 worker thread 하나를 돌린다.<br>
 * 실행 : java -cp "target/classes:target/lib/*" sample/SampleService.java [config]<br>
 * 중지 : {home}/proc/sample01/data/sample01.alive 화일을 지운다.
 */
public class SampleService extends ProcessMain {

	public SampleService(String config_file) {
		super("sample01", config_file);
	}

	/**
	 * 한 loop 마다 log 한 줄을 남기는 worker.
	 */
	static class Worker extends Statex {
		Log log = LogPool.getLogger("worker");
		int count = 0;

		public void doNormal() {
			log.info("worker loop count={}", ++count);
			// The pause length is read from config/worker sleepMillis on every loop rather than
			// once, so each loop uses whatever Config holds at that moment.
			Util.sleep(Config.getInt("config/worker", "sleepMillis"));
		}
		public void doRequestStop() {
			log.info("worker stop after {} loops", count);
		}
	}

	public void start() {
		// Logging is not set up yet at this point, so this failure and the already-running one go
		// to standard output through Util.llog.
		if(initializeStep01ConfigNProcessDirectorys() < 0) {
			Util.llog("can't load config=[{}]", Config.getConfigFile());
			return;
		}
		// The configured log directory is joined under the process home directory, so a relative
		// value in config/log dir lands inside the home.
		initializeStep02Log(getHomeDir() + "/" + Config.get("config/log", "dir")
				, Config.get("config/log", "level"), Config.get("config/log", "redirection"));
		initializeEssentialRepository();
		if(initializeStep03CheckProcessRunningNStartMain(true) < 0) {
			Util.llog("already running. service=[{}]", getName());
			return;
		}
		initializeEssentialThreads(); // 이미 돌고 있지 않을 때만 worker 를 띄운다.
		logSys.info("service=[{}] started. delete {}/{}.alive to stop", getName(), getProcessDataDir(), getName());
		startMonitorProcessStatus();
	}

	protected int initializeEssentialRepository() {
		return 0;
	}

	protected int initializeEssentialThreads() {
		Worker worker = new Worker();
		worker.setName("worker");
		worker.setStatus(Statex.NORMAL);
		return registerThreadAndStart("sample", worker);
	}

	public static void main(String[] args) {
		// Without a command-line argument the service falls back to sample/conf/sample.xml.
		new SampleService(args.length > 0 ? args[0] : "sample/conf/sample.xml").start();
	}
}
