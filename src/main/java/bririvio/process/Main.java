package bririvio.process;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import bririvio.config.xml.Config;
import bririvio.logx.LogPool;
import bririvio.template.Statex;
import bririvio.util.Filex;
import bririvio.util.Time;
import bririvio.util.Util;

/**
 * 서비스들은 이 클래스를 상속받아.
 * 서비스전체를 관리한다.<br>
 * 프로세스 기동.<br>
 * 프로세스별 명령어 입력및 처리를 위한 Main-Monitor Thread실행.
 * */
public abstract class Main extends Statex {
	long memStatusPrintTime = 0;
	final int ONE_MEGA = 1024 * 1024;
	String aliveFile = null;
	static String config = null;
	static String dirHome = null;
	static String processID = null;
	static int processNo = 0;

	Time time14 = new Time("yyyyMMddHHmmss");
	public Hashtable<String, Statex> threads = new Hashtable<String, Statex>();
	/**
	 * These fields are static, so the last Main constructed sets them for the whole JVM.
	 */
	public Main(String process_id, String config_file) {
		config = config_file;
		processID = process_id;
		processNo = Util.atoi( Util.getNumbers( process_id ) );

		setName( process_id );
	}
	public abstract void log(String format, Object... args);
	public abstract void logWarn(String format, Object... args);
	public abstract void logError(String format, Object... args);

	
	/**
	 * Config class를 초기화한다.<br>
	 * config 화일 위치의 상위 디렉토리를 home dir로 한다.<br>
	 * proc 밑에 프로세스별 Dir을 자동생성한다.<br>
	 * 
	 * @return
	 * 	-1 config 화일 추가에 실패함
	 * 	 0 성공
	 * */
	public int initializeStep01ConfigNProcessDirectorys() {
		if(Config.addConfig(config) < 0) {
			return -1;
		}
		// Home is the parent of the config file's directory. For example, /app/conf/x.xml gives
		// /app.
		dirHome = Filex.getCanonicalPath( new File( Config.getConfigFile() ).getParent() + "/../");
		
		// Every per-process directory lies under {home}/proc/{processID}.
		Filex.makeDir( getProcessHomeDir() + "/commands" );	//기동및 명령어 처리 화일을 위한 Dir생성
		Filex.makeDir( getProcessHomeDir() + "/data" );		//프로세스별 데이타 화일및 프로세스 존재체크를 위한 화일 위치.
		Filex.makeDir( getProcessHomeDir() + "/queue" );
		Filex.makeDir( getProcessHomeDir() + "/yfdb" );

		return 0;
	}



	/**
	 * 이미 기동여부 확인.  data 디렉토리밑에 alive 화일을 이용하여 기동여부를 확인한다.<br>
	 * main의 상태를 NORMAL로 변경 : main loop thread 실행.<br>
	 * 
	 * @return
	 * 	-1 인경우 process가 이미 기동되어 있음.
	 *  0 성공.
	 * */
	public int initializeStep03CheckProcessRunningNStartMain(boolean check) {
		// The alive-file check must pass before status NORMAL starts the main loop.
		if( checkProcess( check ) == false ) {return -1;}
		setStatus(NORMAL);
		return 0;
	}


	/**
	 * config loading이후. config에 등록된 id를 통하여 Process No를 생성하여 static 변수 값을 return한다.<br>
	 * 
	 * @return process id에서 Generation한 process no.<br>
	 *  {PROCESS_NAME}{00}(00는 process no)
	 * */
	public static int getProcessNo() {return processNo;}

	/**
	 * environments
	 * */
	public static String getProcessID() {return processID;}
	public static String getHomeDir() {return dirHome;}
	/**
	 * All paths depend on dirHome from step 01. Before that step they start with "null".
	 */
	public static String getHomeConfDir() {return getHomeDir() + "/conf";}
	public static String getProcessHomeDir() {return getHomeDir() + "/proc/" + getProcessID();}
	public static String getProcessCommandsDir() {return getHomeDir() + "/proc/" + getProcessID() + "/commands";}
	public static String getProcessDataDir() {return getHomeDir() + "/proc/" + getProcessID() + "/data";}



	/**
	 * 프로세스별 Repository와 Thread를 초기화하고 Main service를 기동한다.<br>
	 * */
	public abstract void start();
	protected abstract int initializeEssentialRepository();
	protected abstract int initializeEssentialThreads();
	/**
	 * main의 monitoring호출추가. 
	 * */
	public boolean monitoring() {
		return true;
	}

	/**
	 * Memory사용량 log.
	 * */
	public void printMemStatus() {
		Runtime rt = Runtime.getRuntime();
		int freem  = (int)(rt.freeMemory()/ONE_MEGA);
		int totalm = (int)(rt.totalMemory()/ONE_MEGA);
		int maxm   = (int)(rt.maxMemory()/ONE_MEGA);

		// Logs at most once per hour (3,600,000 ms). The first call always logs, because the time
		// starts at 0.
		if( System.currentTimeMillis() - memStatusPrintTime > 1000 * 60 * 60) {
			log("memory status free={}, total={}, max={}", freem, totalm, maxm);
			memStatusPrintTime = System.currentTimeMillis();
		}

		// Memory is low when the used heap passes 60% of the max heap.
		if( (double)(totalm - freem) / maxm > 0.6 ) {
			logWarn("low memory status free={}, total={}, max={}", freem, totalm, maxm);
		}
	}



	/**
	 * Process가 기동된 상태인지 확인을 위해서 data dir밑에 {PROCESS}.alive화일을 확인한다.<br>
	 * exists {PROCESS}.alive 인경우 현재 프로세스가 이미 기동되어 있거나 정상적으로 stop되지 않아서 화일이 지워지지 않았을수 있기 때문에<br>
	 *  error를 return한다.<br>
	 *  alive화일 지우은후 다시 기동하면 된다. 없으면 {PROCESS}.alive화일을 생성한다.<br>
	 *  
	 *  @return
	 * 	false alive화일이 존재한다.
	 *  true  alive 화일이 정상적으로 생성 되었다.
	 * */
	boolean checkProcess(boolean check) {
		// With check false, a leftover alive file is deleted first, so start goes ahead
		// regardless.
		aliveFile = getProcessHomeDir() + "/data/" + getName()+".alive";
		if(!check) {
			Filex.delete(aliveFile);
		}

		//alive file이 있으면 이미 running이거나 abnormal하게 종료된 경우이다.
		if( Filex.isFile( aliveFile ) ) {
			logError("can't start " + this.getClass().getSimpleName() + ".");
			logError("it may be that the process is running or didn't stopped normally.");
			logError("you can start Server after deleting file=["+aliveFile+"]");
			return false;
		}
		try {
			// Creates an empty file whose existence marks the process as running. If the file is
			// removed while running, the monitor loop shuts the process down.
			PrintWriter pw = new PrintWriter( new File(aliveFile) );
			pw.close();
		} catch(Exception e) {
			logError("can't create alive file. err=["+e+"]");
			return false;
		}

		return true;
	}

	/**
	 * 5 minutes, that is 300,000 ms.
	 */
	long maxTimeOfThreadHangup = 1000 * 60 * 5;
	public void setMaxTimeOfThreadHangup(long maxTime) {
		maxTimeOfThreadHangup = maxTime;
	}
	public long getMaxTimeOfThreadHangup(long maxTime) {
		return maxTimeOfThreadHangup;
	}

	/**
	 * main-monitor에서 모든 service thread 자원상태를 확인한다.<br>
	 * 각 Thread들의 Status값을 모니터링한다.<br>
	 * [ ] Thread의  마지막 loop실행 시간을 확인하고 maxTimeOfThreadHangup초과 loop를 실행하지 않고 있으면<br>
	 * false를 return한다.<br>
	 * [ ] Thread의 status가 STOP일때 registered된 Thread list에서 삭제.<br>
	 * */
	public boolean checkThreads() {
		boolean b_all_thread_is_alive = true;
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			Statex statex = threads.get(key);
			if(statex == null) {continue;}
			// Hashtable key enumerations do not throw when an entry is removed. A thread removed
			// here is still checked for hangup in this pass.
			if( statex.getStatus() == STOP  ) {
				unregisterThread(statex);
			}

			// One thread whose last loop is older than the limit makes the whole check false,
			// which stops the process through the monitor loop.
			if( (System.currentTimeMillis() - statex.getLastLoopTime()) > maxTimeOfThreadHangup ) {
				logError("thread={} may be hangup. last running time={}!!", statex.getName(), statex.getLastLoopTimeString());
				b_all_thread_is_alive = false; //thread중 문제를 감지하면 FALSE
			}
		}

		return b_all_thread_is_alive;
	}


	/**
	 * group name과 name으로 등록된 thread를 return한다.
	*/
	public Statex getRegisteredThread(String group_name, String name) {
		return threads.get( getRegisteredThreadKey(group_name, name));
	}
	/**
	 * The key is group and name joined by "-". For example, ("net", "rx1") gives "net-rx1".
	 */
	public String getRegisteredThreadKey(String group_name, String name) {
		return new StringBuilder().append(group_name).append("-").append(name).toString();
	}

	/**
	 * 생성된 Thread를 등록하고 기동한다.<br>
	 * service group name-service thread name을 key로 하는 Hash에 Thread를 저장.<br>
	 * 중복된 이름이 있는 경우 hashCode()를 붙여서 구분한다.<br> 
	 * */
	public int registerThreadAndStart(String group_name, String name, Statex statex) {
		String key = getRegisteredThreadKey(group_name, name);
		// A duplicate key gets statex.hashCode() appended, e.g. "net-rx1" + 12345 gives
		// "net-rx112345". getRegisteredThread cannot find that entry by group and name.
		if(threads.containsKey(key) ) {
			key += statex.hashCode();
		}
		threads.put(key, statex);
		Thread thread = new Thread( statex );
		thread.start();

		return 0;
	}
	public int registerThreadAndStart(String group_name, Statex statex) {
		String key = getRegisteredThreadKey(group_name, statex.getName());
		if(threads.containsKey(key) ) {
			key += statex.hashCode();
		}
		threads.put(key, statex);
		Thread thread = new Thread( statex );
		thread.start();

		return 0;
	}
	/**
	 * Threads registered here go under the group "nogroup".
	 */
	public int registerThreadAndStart(Statex thread) {
		return registerThreadAndStart("nogroup", thread);
	}



	/**
	 * Registed Thread의 상태를 모두 변경한다.
	*/
	public void changeStatusAllThread(int status_to_change) {
		Enumeration<String> ALLkeys = threads.keys();
		while( ALLkeys.hasMoreElements() ) {
			String key = ALLkeys.nextElement();
			Statex reg_statex = threads.get(key);
			reg_statex.setStatus( status_to_change );
		}
	}


	/**
	 * 특정 thread의 상태를 변경한다.
	*/
	public boolean changeStatus(Statex statex, int status_to_change) {
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			Statex reg_statex = threads.get(key);
			// Matches with equals and changes only the first match.
			if( reg_statex.equals( statex ) ) {
				reg_statex.setStatus( status_to_change );
				return true;
			}
		}
		return false;
	}


	/**
	 * 서비스그룹의 이름으로 Thread의 상태를 세팅한다.<br>
	 * 
	 */
	public int changeStatusWithGroupName(String group_name, int status_to_change) {
		List<Statex> list = getThreadListWithGroupName(group_name);

		for(Statex statex : list) {
			statex.setStatus( status_to_change );
		}

		return list.size();
	}


	/**
	 * 서비스그룹의 이름으로 등록된 Thread list를 return한다.
	*/
	public List<Statex> getThreadListWithGroupName(String group_name) {
		List<Statex> list = new ArrayList<Statex>();
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			// Matching is by key prefix, so group "net" also picks up keys starting with
			// "network-".
			if(! key.startsWith(group_name)) {continue;}

			Statex statex = threads.get(key);
			if(statex != null) {
				list.add(statex);
			}
		}

		return list;
	}

	/**
	 * registered threads Map에서 해당 thread를 삭제한다.
	*/
	public boolean unregisterThread(Statex statex) {
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			Statex reg_statex = threads.get(key);
			if( reg_statex.equals( statex ) ) {
				threads.remove(key);
				return true;
			}
		}
		return false;
	}



	/**
	 * 모든 thread에 stop을 요청하고 종료될 때까지 최대 60초 기다린다.
	 * */
	public void shutdown() {
		// Asks every registered thread to stop (REQUEST_STOP), then polls every 2 s until all report
		// STOP or 60 s have passed.
		setStatus(REQUEST_STOP);
		log("start shutdown................");
		long stime = System.currentTimeMillis();

		Statex thread = null;
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			thread = threads.get(key);
			if(thread != null) {
				thread.setStatus( REQUEST_STOP );
			}
		}
		log( "all thread of ThreadChains get STOP command");

		boolean is_all_thread_is_running = true;
		while(true) {
			Util.sleep(2000);
			is_all_thread_is_running = true;

			if(System.currentTimeMillis() - stime > 1000 * 60) {//60sec.
				log( "too long time to wait for all thread stopping." );
				log( "so main doesn't wait any more." );
				break;
			}

			keys = threads.keys();
			while( keys.hasMoreElements() ) {
				String key = keys.nextElement();
				thread = threads.get(key);
				if(thread == null) {continue;}

				if( thread.getStatus() != STOP ) {
					is_all_thread_is_running = false;
					log( "wait thread={}", thread.getName() );
				}
			}

			if(is_all_thread_is_running) {break;}
		}

		// The alive file is deleted even after the 60 s timeout, so the next start passes
		// checkProcess.
		Filex.delete(aliveFile);
		log( "stop Main service={}.", getName() );
	}


	/**
	 * main-monitor thread.
	 * */
	public void startMonitorProcessStatus() {
		// Checks every 2 s. A missing alive file, a hung thread or a failed monitoring() sets
		// REQUEST_STOP, which ends the loop and runs shutdown.
		while( getStatus() == NORMAL ) {
			Util.sleep(2000);

			if( Filex.isFile( aliveFile ) == false ) {
				setStatus(REQUEST_STOP);
			}
			if( checkThreads() == false ) {
				setStatus(REQUEST_STOP);
			}
			LogPool.refresh();
			if( monitoring() == false ) {
				setStatus(REQUEST_STOP);
			}

			printMemStatus();
		}
		shutdown();
		setStatus(STOP);
	}
}
