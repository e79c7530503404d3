/*
 * Keeps one Log per key in a static pool, creating each on first request under rootPath with daily
 * rotation and the pool's current level. The sys logger, named sysPrefix + sysLogID, sits directly
 * under the root. Other loggers are placed under sysLogID in process-dir mode, and they chain to
 * the sys logger when redirection is on, so messages matching its redirection level (ERROR by
 * default) are copied there. Settings must be made before a logger is first requested, since
 * pooled loggers are not reconfigured. refresh checks each logger for a pending file switch.
 */
package bririvio.logx;

import java.util.Enumeration;
import java.util.Hashtable;

public class LogPool
{
    /**
     * Keyed by logKey, which is sub_dir/key or just key. getLogger and clear also lock it, so
     * lookup and creation happen as one step.
     */
    static Hashtable <String,Log> logPool       = new Hashtable<String,Log>();
    static String  rootPath                     ="./log";
    static String  level                        = "INFO";
    static String  sysLogID                     ="";
    static String  sysPrefix                    ="sys-";
    static long    lastRefreshTime              =System.currentTimeMillis();
    static long    refreshPeriod                =60*1000L;
    static String  redirectionLevel             = "ERROR";
    static boolean useRedirection               = true;

    /**
     * In MODE_USE_PROCESS_DIR, non-sys loggers go under a sub path named by sysLogID; MODE_SIMPLE
     * omits it.
     */
    public static int MODE_USE_PROCESS_DIR      = 1000;
    public static int MODE_SIMPLE               = 1001;

    public static int mode                      = MODE_USE_PROCESS_DIR;

    public static void setMode(int n)
    {
        mode = n;
    }

    public static void setSysLogId( String sys_log_id)
    {
        sysLogID = sys_log_id;
    }
    public static void level( String l)
    {
        level=l;
    }
    /**
     * Example: prefix "sys-" and id "ts1" give "sys-ts1".
     */
    public static String sysLoggerKey()
    {
        return sysPrefix+ sysLogID;
    }
    public static String  logKey(String sub_dir, String key)
    {
        if( sub_dir == null)    return key;
        return sub_dir +"/"+key;
    }
    public static void sysPrefix( String s)
    {
        sysPrefix = s;
    }
    public static void pathRoot(   String  path_pattern  )
    {
        rootPath = path_pattern ;
    }
    /**
     * The sub directory becomes the sys log id, which names the sys logger and, in process-dir
     * mode, the folder of the other loggers.
     */
    public static void pathRoot(    String  path_pattern , String sub_dir )
    {
        rootPath =path_pattern;
        sysLogID =sub_dir;
    }
    public static Log getSysLogger()
    {
        return getLogger(sysLoggerKey() );
    }

    public static void useRedirection( boolean b)
    {
        useRedirection = b;
    }
    /**
     * "sys" and the bare prefix are aliases for the sys logger's key.
     */
    public static Log getLogger(String key)
    {
        if(sysPrefix.equals(key)) key = sysLoggerKey();
        if("sys".equals(key))     key = sysLoggerKey();
        return getLogger(null,key);
    }
    /**
     * Closes every pooled logger and empties the pool, so later requests create new loggers.
     */
    public static void clear()
    {
        Log log=null;
        synchronized( logPool)
        {
            Enumeration<String> keys =logPool.keys();
            while( keys.hasMoreElements())
            {
                log = logPool.get( keys.nextElement());
                if( log ==null) continue;
                log.close();
            }

            logPool.clear();
        }
    }
    /**
     * Holding the pool lock across creation makes concurrent callers get the same instance. The
     * nested getLogger for the sys logger takes the same lock again, which Java allows.
     */
    public static Log getLogger(String sub_dir, String key)
    {
        Log log;
        synchronized( logPool)
        {
            String  log_path     = null;
            String  log_id       = null;
            String  log_sub_path = null;
            String log_key =logKey(sub_dir, key);
            log=logPool.get( log_key );

            if( log == null)
            {
                log_path     = rootPath+"/";
                log_id       = key  +".log";

                // The sys logger gets no sub path, so its file is rootPath/<sys key>.log.
                if( !sysLoggerKey().equals(key)  )
                {
                    if( MODE_USE_PROCESS_DIR == mode) log_sub_path = sysLogID;
                    if( sub_dir!=null)
                    {
                        if( log_sub_path == null)   log_sub_path = sub_dir;
                        else log_sub_path  = log_sub_path + "/"+sub_dir;
                    }

                }

                log          = new Log(log_path, log_id , "[HH:mm:ss:SSS]", log_sub_path);
                log.setDivideDayYN( true);

                // Only the sys logger receives the redirection mask; every other logger links to
                // it instead, creating it first if needed.
                if( sysLoggerKey().equals( key)  ) log.levelRedirection( redirectionLevel);
                else if( useRedirection) log.addRedirectLog( getLogger( null, sysLoggerKey()) );

                log.level( level);

                logPool.put( log_key, log);
            }


        }
        return log;
    }

    /**
     * The info call below is what makes write reopen or rotate the file. If a logger's level
     * excludes INFO, nothing is written, and the switch waits for the next message that passes.
     */
    public static void refresh()
    {
        Log          log    = null;

        /*
            해당 파일이 log 폴더에 있는지 확인하고 없다면 log파일 재생성하고
            재생성된 log 파일에 LogPool에 의해 재생성되었다는 로그를 남기도록함.
        */
        Enumeration<String> keys =logPool.keys();
        while( keys.hasMoreElements())
        {
            log = logPool.get( keys.nextElement());
            if( log==null) continue;
            if( log.isLogFileChanged())
            {
            	log.info("log file is recreated. (this message is generated by LogPool)" );
            }
        }

        lastRefreshTime =System.currentTimeMillis();
    }
    public static void refreshPeriod( long milliseconds)
    {
        refreshPeriod = milliseconds;
    }
    /**
     * Demo: log2 is pooled as "client/SM123456". log1's error is copied to the sys log because its
     * redirect mask is ERROR, while the warn lines are not.
     */
    public static void main( String args[])
    {

        try
        {
            setMode(MODE_SIMPLE);
            pathRoot( "C:/log" );
            setSysLogId("ts1");
            Log normal_log = getLogger("nor")   ;
            Log sys_log    = getSysLogger()     ;
            sys_log.levelRedirection("ERROR");

            Log log1 = getLogger("rs");
            Log log2 = getLogger("client", "SM123456");

            sys_log.info("sys log message");

            log1.error("log1 message");
            log2.warn("log2 message");

            normal_log.warn("normal log message");
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
