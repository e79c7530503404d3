/*
 * Base class for a long-running process. Callers run three numbered init steps (config and
 * directories, logging, then the alive-file check that sets NORMAL), start worker Statex threads
 * through registerThreadAndStart, then block in startMonitorProcessStatus. Every 2 s the monitor
 * checks the alive file, thread hangs and monitoring(). Any failure sets REQUEST_STOP, and
 * shutdown then asks every registered thread to stop and waits up to 60 s. Process id, number,
 * home dir and config path are static, so all instances share them.
 */
package bririvio.process;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import bririvio.config.xml.Config;
import bririvio.logx.Log;
import bririvio.logx.LogPool;
import bririvio.template.Statex;
import bririvio.util.Filex;
import bririvio.util.Time;
import bririvio.util.Util;

public abstract class ProcessMain extends Statex {

	public abstract void start();
	protected abstract int initializeEssentialRepository();
	protected abstract int initializeEssentialThreads();
	public boolean monitoring() { return true;}

	/**
	 * Starts at 0, so the first printMemStatus call always logs the info line.
	 */
	long memStatusPrintTime = 0;
	final int ONE_MEGA = 1024*1024;
	/**
	 * Sizes are truncated to whole megabytes. The info line is logged at most once per hour, but
	 * the low-memory warning is checked on every call. Example: total 800, free 200, max 1000
	 * gives 600/1000 = 0.6, which is not above 0.6, so no warning.
	 */
	public void printMemStatus()
	{
		Runtime rt = Runtime.getRuntime();
		
		int freem  = (int)(rt.freeMemory()/ONE_MEGA);
		int totalm = (int)(rt.totalMemory()/ONE_MEGA);
		int maxm   = (int)(rt.maxMemory()/ONE_MEGA);
		if( System.currentTimeMillis() - memStatusPrintTime > 3600000 ) //1hr
		{
			logSys.info("Memory Status Free=[%s] Total=[%s] Max=[%s]",  freem, totalm, maxm);
			memStatusPrintTime = System.currentTimeMillis();
		}
		// Memory is low when the used heap passes 60% of the max heap.
		if( (double)(totalm - freem) / maxm > 0.6 ) logSys.warn("Low Memory Status Free=[%s] Total=[%s] Max=[%s]",  freem, totalm, maxm);
	}

	/**
	 * Set only by checkProcess. shutdown and startMonitorProcessStatus read it, so step 03 must
	 * run before either.
	 */
	String aliveFile = null;

	/**
	 * With check false, any leftover alive file is deleted first, so only a failure to create the
	 * file can stop the start. With check true, an existing file means refusal. Creating the empty
	 * file marks the process as running. This logs through logSys, so step 02 must already have
	 * run.
	 */
	boolean checkProcess(boolean check)
	{
		aliveFile = getProcessHomeDir()  +  "/data" +  "/" + getName() + ".alive";
		if( !check ) { Filex.delete(aliveFile); }
		if( Filex.isFile(aliveFile) )
		{
			logSys.error("can't start "+this.getClass().getSimpleName()+".");
			logSys.error("it may be that the process is running or didn't stopped normally.");
			logSys.error("you can start Server after deleting file=["+aliveFile+"]");
			return false;
		}
		else
		{
			try {
				PrintWriter pw = new PrintWriter(new File(aliveFile));
				pw.close();
			} catch(Exception e) { 
				logSys.error("can't create alive file. err=["+e+"]");
				return false;
			}
		}
		return true;
	}

	static int processNo    = 0;
	public static int getProcessNo(){ return processNo; }
	static String processID   = null ;
	public static String getProcessID(){ return processID; }
 	static String dirHome = null;
	public static String getHomeDir(){ return dirHome; }
	/**
	 * These helpers concatenate onto dirHome, which stays null until step 01. Before then they
	 * yield paths beginning with "null".
	 */
	public static String getHomeConfDir(){ return getHomeDir()+"/conf"; }
	public static String getProcessHomeDir(){ return getHomeDir()+"/proc/"+getProcessID(); }
	public static String getProcessCommandsDir(){ return getHomeDir() +"/proc/"+ getProcessID() + "/commands" ; }
	public static String getProcessDataDir(){ return getHomeDir() +"/proc/"+ getProcessID() + "/data" ; }

	//----------------------------------------------------------------------//
	// initializes                                                         	//
	//----------------------------------------------------------------------//
	static String config = null;

 	Time time14 = new Time("yyyyMMddHHmmss");
	public Log logSys = null;

	/**
	 * Writes the shared static fields, so the most recently constructed instance decides them for
	 * every caller of the static getters.
	 */
	public ProcessMain(String process_id, String config_file)
	{
		config = config_file;
		processID   = process_id;
		processNo   = Util.atoi(Util.getNumbers(process_id));
		this.setName(process_id);
	}

	String logDirRoot = null;
	String logLevel = null;
	String logLevelRedirection = null;

	/**
	 * Returns -1, creating no directories, when Config.addConfig fails. Home is the parent of the
	 * config file's directory: a config at /app/conf/x.xml gives /app, and the process folders go
	 * under /app/proc/<id>.
	 */
	public int initializeStep01ConfigNProcessDirectorys()
	{
		if( Config.addConfig(config) < 0 ) return -1;
		dirHome = Filex.getCanonicalPath(new File(Config.getConfigFile()).getParent() + "/../");
		Filex.makeDir(getProcessHomeDir() + "/commands");
		Filex.makeDir(getProcessHomeDir() + "/data");
		Filex.makeDir(getProcessHomeDir() + "/queue");
		Filex.makeDir(getProcessHomeDir() + "/yfdb");
		return 0;
	}

	/**
	 * Installs logSys. Until this runs logSys is null, so the later steps, which log through it,
	 * must follow.
	 */
	public int initializeStep02Log(String log_dir_root, String log_level, String log_level_redirection)
	{
		LogPool.setSysLogId(this.getName());
		LogPool.pathRoot(log_dir_root, this.getName());
		LogPool.level(log_level);
		logSys = LogPool.getSysLogger();
		logSys.levelRedirection(log_level_redirection);
		return 0;
	}

	/**
	 * Only here does the status become NORMAL, which startMonitorProcessStatus needs in order to
	 * loop at all.
	 */
	public int initializeStep03CheckProcessRunningNStartMain(boolean check)
	{
		if( checkProcess(check) == false ) { return -1; }
		this.setStatus(NORMAL);
		return 0;
	}

	/**
	 * Default of 300000 ms, i.e. 5 minutes without a loop before a thread counts as hung.
	 */
	long maxTimeOfThreadHangup  = 300000;
	public void setMaxTimeOfThreadHangup(long t) { maxTimeOfThreadHangup = t; }
	/**
	 * The argument is ignored; the stored value is returned.
	 */
	public long getMaxTimeOfThreadHangup(long t) { return maxTimeOfThreadHangup; }

	/**
	 * A STOP thread is unregistered, yet it is still tested for a hang in the same pass. A false
	 * result makes the monitor start shutdown.
	 */
	public boolean checkThreads()
	{
		boolean b_all_thread_is_alive = true; 
		Statex statex = null;

		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
 			statex = threads.get(key);
 			if( statex == null ) continue;
			if(statex.getStatus() == STOP)
			{
				unregisterThread(statex);
			}
			if( System.currentTimeMillis() - statex.getLastLoopTime() > maxTimeOfThreadHangup )
 			{
				logSys.error("thread=[%s] may be hangup. last running time=[%s]!!"
									, statex.getName() 
									, statex.getLastLoopTimeString() );
  				b_all_thread_is_alive = false;
 			}
		}

		return b_all_thread_is_alive;
	}

	public
	Hashtable<String, Statex> threads = new Hashtable<String, Statex>();
	public Statex getRegisteredThread(String group_name, String name)
	{
		return threads.get(getRegisteredThreadKey(group_name, name));
	}
	public String getRegisteredThreadKey(String group_name, String name)
	{
		return group_name + "-" + name;
	}

	//----------------------------------------------------------------------//
	// thread registration/monitor on the ThreadChains                        //
	//----------------------------------------------------------------------//
	public int registerThreadAndStart(String group_name, String name, Statex statex)
	{
		String key = getRegisteredThreadKey(group_name, name);
		// A duplicate key gets the hashCode appended, e.g. "g-w" becomes "g-w12345".
		// getRegisteredThread then finds only the first entry, while group lookups still match
		// both because the prefix is unchanged.
		if( threads.containsKey(key) ) key = key + statex.hashCode();
		threads.put(key, statex);
		Thread thread = new Thread(statex);
		thread.start();
		return 0;
	}

	public int registerThreadAndStart(String group_name, Statex statex)
	{
		// Same as the three-argument form, but the name comes from the thread itself.
		String key = getRegisteredThreadKey(group_name, statex.getName());
		if( threads.containsKey(key) ) key = key + statex.hashCode();
		threads.put(key, statex);
		Thread thread = new Thread(statex);
		thread.start();
		return 0;
	}

	public int registerThreadAndStart(Statex thread)
	{
		// Threads registered this way fall under group "nogroup".
		return registerThreadAndStart("nogroup", thread);
	}

 

	public void changeStatusAllThread(int status_to_change)
	{
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
			Statex reg_statex = threads.get(key);
			reg_statex.setStatus(status_to_change);
		}
	}

	/**
	 * Matches by equals and updates only the first registered entry found. Returns false when the
	 * thread is not registered.
	 */
	public boolean changeStatus(Statex statex, int status_to_change)
	{
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
			Statex reg_statex = threads.get(key);
			if( reg_statex.equals(statex) )
			{
				reg_statex.setStatus(status_to_change);
				return true;
			}
		}

		return false;
	}

	public int changeStatusWithGroupName(String group_name, int status_to_change)
	{
		List<Statex> list =  getThreadListWithGroupName(group_name);
		for(Statex statex : list)
		{
			statex.setStatus(status_to_change);
		}
		// The count tells the caller how many threads were affected; 0 means the group had no
		// members.
		return list.size();
	}

	public List<Statex> getThreadListWithGroupName(String group_name)
	{
		List<Statex> list =  new ArrayList<Statex>();
 		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
			// Keys are group_name + "-" + name, so the prefix includes the separator and a group
			// whose name only starts with group_name is not matched.
			if( key.startsWith(group_name + "-") == false ) continue;
			Statex statex = threads.get(key);
			if( statex != null )
			{
				list.add(statex);
			}
		}

		return list;
	}

	/**
	 * Removes only the first key whose value equals statex. Returns false when none matches.
	 */
	public boolean unregisterThread(Statex statex)
	{
		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
			Statex reg_statex = threads.get(key);
			if( reg_statex.equals(statex) )
			{
				threads.remove(key);
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Marks this process REQUEST_STOP, broadcasts REQUEST_STOP to every registered thread, then
	 * polls every 2 s until all report STOP or 60 s pass.
	 */
	public void shutdown()
	{
		setStatus(REQUEST_STOP);

		logSys.info("start shutdown................");
		//----------------------------------------------------------------------//
		// command stop to all regestered thread                                //
		//----------------------------------------------------------------------//
		long stime = System.currentTimeMillis();

		boolean is_all_thread_is_running = true; 
		Statex thread = null;

		Enumeration<String> keys = threads.keys();
		while( keys.hasMoreElements() )
		{
			String key = keys.nextElement();
			thread = threads.get(key);
			if( thread != null ) thread.setStatus(REQUEST_STOP);
		}
		logSys.info("all thread of ThreadChains get STOP command");

		// until all thread stop, main loops.
		while(true)
		{
			Util.sleep(2000);

			// Reset on each round so that one round in which every thread reports STOP ends the
			// wait.
			is_all_thread_is_running = true;

			// Polling every 2 s, the wait gives up after 60 s. Any threads not yet at STOP are
			// left running.
			if( System.currentTimeMillis() - stime > 60*1000) 
			{
				logSys.info("too long time to wait for all thread stopping.");
				logSys.info("so main doesn't wait any more.");
				break;
			}

			keys = threads.keys();
			while( keys.hasMoreElements() )
			{
				String key = keys.nextElement();
	 			thread = threads.get(key);
				if( thread == null                         ) continue;
				if( thread.getStatus() == STOP ) continue;

				is_all_thread_is_running = false; 
				logSys.info("wait thread=[%s]", thread.getName());
			}
			if( is_all_thread_is_running ) break;
		}
 		// Runs even after the timeout, so the next start with check true is not blocked.
 		Filex.delete(aliveFile);
		logSys.info("service=[%s] is stop.", getName());
	}

	public void startMonitorProcessStatus()
	{
 		// Status NORMAL is set by step 03. The loop ends when the alive file disappears, a thread
 		// hangs, or monitoring() returns false.
 		while(getStatus() == NORMAL)
		{
			Util.sleep(2000);

			// Deleting the alive file from outside is enough to make the process begin shutting
			// down.
			if( ! Filex.isFile(aliveFile) ) setStatus(REQUEST_STOP);
			if( ! checkThreads()          ) setStatus(REQUEST_STOP);

			// The log refresh runs on every 2 s cycle of the loop.
			LogPool.refresh();
			if( ! monitoring() ) setStatus(REQUEST_STOP);
 			// Memory is checked each cycle, but the info line is limited to once per hour by
 			// printMemStatus.
 			printMemStatus();
		}

		shutdown();
		// Status STOP is set only after shutdown() has returned.
		this.setStatus(STOP);
	}
}
