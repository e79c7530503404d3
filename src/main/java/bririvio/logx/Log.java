/*
 * Writes formatted log lines to a file whose directory and name may be SimpleDateFormat patterns,
 * so the target file can follow the date. Each of info, warn, error and debug calls assemble,
 * which filters by the logLevel bitmask and builds the time, prefix and caller text. The result
 * then goes to write, which appends it under the object lock, and to flooding, which copies it to
 * chained logs whose redirect mask matches. write reopens the file when the computed name changes
 * or no handle is open, and renames the current file to a backup on a day change or when the size
 * limit is reached.
 */
package bririvio.logx;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import bririvio.util.Debug;
import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Stringx;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class Log
{
    /**
     * Handle on the file named by logFile; it is null until launchFile succeeds, and write reopens
     * the file whenever it finds it null.
     */
    RandomAccessFile raf        = null;
    String filename       = null;
    String path           = null;
    /**
     * True when the filename formats to something other than its literal text, that is, it holds
     * date fields; the same test sets bUseFormatInPath for the path.
     */
    boolean  bUseFormatInFilename = false;
    boolean  bUseFormatInPath     = false;
    boolean  bUseTimeFormat       = false;

    String   lineSeparator      = null;

    // file log level
    public static final  int  L_INFO      =1;
    /**
     * Levels are single bits so that logLevel and logLevelOfRedirect can hold any mix of them, and
     * the same values index prefixes directly.
     */
    public static final  int  L_WARNING   =2;
    public static final  int  L_ERROR     =4;
    public static final  int  L_DEBUG     =8;

    /**
     * When this bit is in logLevel, write also echoes each written line to standard output.
     */
    public static final  int  L_CONSOLE  = 16;

    boolean  bStandardErrorPrint= true;

    boolean  bLocationHint        = true;
    boolean  bUseDivideDay        = false;
    /**
     * Chooses the day-backup layout in write: a folder named by the date when true, a ".date"
     * suffix on the file name when false.
     */
    boolean  bUseDivideDayFolder  = true;// folder infront of day.

    SimpleDateFormat sdfOfPath    = null;
    SimpleDateFormat sdfOfFile    = null;
    SimpleDateFormat sdfOfLine    = null;

    /**
     * Set from the file length when the file is opened and raised by each write; it drives the
     * size rotation.
     */
    long     curFileSize          = 0L;
    long     maxFileSize          = Integer.MAX_VALUE;
    /**
     * Time of the last write in this object, or -1 before any write; getBackupDay then falls back
     * to the file's own timestamp.
     */
    long     lastModified         = -1L;

    /**
     * Full path of the file that is open now; write compares it with the name computed for the
     * current date to detect a switch.
     */
    String   logFile              ="";

    String[] prefixes             = new String[64];
    /**
     * Default mask 1|2|4 = 7, so debug lines are dropped until DEBUG is added.
     */
    int      logLevel             = L_INFO | L_WARNING | L_ERROR;
    /**
     * Mask tested by flooding on the receiving log when another log redirects a message of some
     * level to it.
     */
    int      logLevelOfRedirect   = L_INFO| L_WARNING | L_ERROR ;

    String   subPath              = null;
    ArrayList<Log>         logChains   = new ArrayList<Log>();

    /**
     * Index into the stack trace read by makeHead. Frame 0 is makeHead, 1 and 2 are the two
     * assemble overloads, 3 is info, warn, error or debug, and 4 is their caller.
     */
    int hintDepth=4;
    public Log( String path
              , String filename
              , String time_format
              , String sub_path
            )
    {
        init( path,filename, time_format,sub_path);
    }
    public Log( String path
            , String filename
            , String time_format
          )
    {
        init( path,filename, time_format,null);
    }
    /**
     * Path, name and time format are set before launchFile because makeLogFileName reads them.
     * INFO gets no prefix, but assemble skips the head for INFO anyway.
     */
    void init( String path
             , String filename
             , String time_format
             , String sub_path
          )
    {
        prefixes[L_DEBUG] = "[DEBUG]";
        prefixes[L_ERROR] = "[ERR]";
        prefixes[L_WARNING] = "[WRN]";


        setPath         (path);
        setFilename     (filename);
        setTimeFormat   (time_format);
        this.subPath =sub_path;
        if( this.subPath != null && this.subPath .replace('\\','/').endsWith("/")==false ) this.subPath=this.subPath+"/";
        lineSeparator =Util.getLineSeparator();
        launchFile( makeLogFileName( new Date() ) );

    }
    public void setHintDepth( int depth) {hintDepth=depth;}
    /**
     * Joins the path for the date, the sub path and the file name for the date; with no date
     * fields the result is the same for every date.
     */
    String  makeLogFileName( Date date)
    {
        StringBuilder sb =new  StringBuilder();
        sb.append( getPath( date)).append( "/");
        if( subPath!=null) sb.append( subPath).append( "/");
        sb.append( getFilename( date));
        return  sb.toString();
    }
    public long lastModified()  { return lastModified;}

    public void setStandardErrorPrintYN( boolean b){bStandardErrorPrint =b;}

    public void setPrefixs( String prefix_of_error
                          , String prefix_of_warning
                          , String prefix_of_debug
                          )
    {

        prefixes[L_DEBUG]= prefix_of_debug;
        prefixes[L_ERROR]= prefix_of_error;
        prefixes[L_WARNING]= prefix_of_warning;
    }

    public void setLocationHintYN( boolean b )   { bLocationHint = b;}
    public void setDivideDayYN   ( boolean b )   { bUseDivideDay =b;}
    public void setDivideDayFolder(boolean b )   { bUseDivideDayFolder =b;}
    public int  getOptions       (           )   { return logLevel;}
    public void setOption        ( int  n    )   { logLevel =n;}
    public int  getOptionsRedirect(           )   { return logLevelOfRedirect;}
    public void setOptionRedirect( int  n     )   { logLevelOfRedirect= n;}

    /**
     * Treats the path as a date pattern only if formatting the current date changes it: "yyyy"
     * becomes the year and differs. A string with an illegal pattern letter, such as one holding
     * 'l', throws and is kept as a literal canonical path.
     */
    public void setPath( String path  )
    {
        try
        {
            sdfOfPath   = new SimpleDateFormat( path);
            bUseFormatInPath = !path.replaceAll("'","").equals( sdfOfPath.format( new Date()))  ;
        }
        catch( Exception e)
        {
            bUseFormatInPath =false;
        }

        if( bUseFormatInPath ==true)    this.path =path ;
        else                            this.path =Filex.getCanonicalPath(path);
    }


    /**
     * A pattern path is re-formatted and canonicalized on every call, so the directory follows the
     * given date.
     */
    String  getPath( Date date )
    {
        if( bUseFormatInPath ==true)    return Filex.getCanonicalPath(sdfOfPath.format( date));
        else                            return path;
    }

    String  getSubPath( )
    {
        if( subPath!=null) return subPath +"/";
        else               return "";

    }
    public String  getFilename( Date date )
    {
        if( bUseFormatInFilename ==true) return sdfOfFile.format( date);
        return filename;
    }
    /**
     * The raw text is kept in filename even when it is a pattern. The day backup in write uses
     * that raw text, which is consistent because getBackupDay returns null for pattern names.
     */
    public void setFilename( String filename )
    {
        try
        {
            this.filename = filename;
            sdfOfFile     = new SimpleDateFormat(filename);
            bUseFormatInFilename = !filename.replaceAll("'","").equals( sdfOfFile.format( new Date()))  ;
        }
        catch( Exception e)
        {
            bUseFormatInFilename =false;
        }
    }

    /**
     * A null format turns off the time stamp; makeTimeInLine then returns an empty builder.
     */
    public void setTimeFormat( String s)
    {
        sdfOfLine = (s ==null) ? null : new SimpleDateFormat( s);
        bUseTimeFormat   = !(s ==null);
    }
    public void setMaxFileSize( int n )
    {
          maxFileSize = n;
    }

    /**
     * Creates the parent directory, records the existing length and seeks to the end, so an
     * existing file is appended to rather than truncated. Returns false and leaves raf null if the
     * directory or the open fails.
     */
    boolean launchFile( String log_file )
    {
         int  n_res =0;
         File f = new File( log_file );
         try
         {
            // Any earlier handle is closed before reopening, so switching files does not keep the
            // old one open. raf stays null until the open succeeds, so write retries a failed one.
            if( raf != null	)   raf.close();
            raf = null;

            n_res =Filex.makeDir(new File( log_file ).getParent() );

            if( n_res < 0 )
            {
                if (bStandardErrorPrint) Debug.log("make directory for log file fail. errcode=[%s]", n_res);
                return false;
            }

            curFileSize = f.length();
            raf       = new RandomAccessFile( log_file, "rw" );
            raf.seek  (curFileSize );
            logFile = log_file;
            return true;
        }

        catch( Exception e)
        {
		    if( bStandardErrorPrint) e.printStackTrace();
		    return false;
        }

    }
    /**
     * Errors while closing, including a handle that was never opened, are ignored.
     */
    public void close()
    {
        synchronized (this)
        {
            try
            {
                raf.close();
            }
            catch( Exception e )
            {

            }
        }
    }

    /**
     * Day stamp used only to compare the date of the last write with today.
     */
    Time time8 = new Time("yyyyMMdd");

    /**
     * Returns the yyyyMMdd day of the last write when it is not today, which means the current
     * file belongs to an earlier day and should be backed up. It returns null when path or name
     * hold date fields, since those already switch files by name, and also when day division is
     * off.
     */
    public String getBackupDay()
    {
        if( bUseFormatInFilename ==true)return null;
        if( bUseFormatInPath ==true)    return null;

        if( bUseDivideDay == false)    return null;

        File file        =   new File( logFile);
        String file_date = null;

        // Before the first write in this process, the file's timestamp is used, so a file left
        // from an earlier day is also rotated.
        if( lastModified< 0) file_date=time8.toFormat( file.lastModified());
        else                 file_date=time8.toFormat( lastModified);

        String now_date  =time8.toFormat();


        if ( file_date.equals( now_date )  ) return null;

        return  file_date;
    }

    /**
     * Example: with 990 bytes written, a limit of 1000 and a 10-byte message, 1000 >= 1000 gives
     * true, so rotation happens before the message is written.
     */
    boolean  isMaxFileSize( int msg_size)
    {
        if ( (curFileSize +msg_size) >= maxFileSize )    return true;
        return false;
    }
    /**
     * Closes the file, renames it to the backup name and reopens logFile, which then starts as a
     * new file. If the backup directory cannot be made, it returns with the current handle still
     * open, and writing continues in the same file.
     */
    void makeBackupFile( String backup_file_name       )
    {
        try
        {
            File move_file = new File( backup_file_name);
            int  n_res     = Filex.makeDir( move_file.getParent() );
            if( n_res < 0 )
            {
                if (bStandardErrorPrint) Debug.log("make directory for log file fail. errcode=[%s]", n_res	);
                return ;
            }
            if( raf != null)   raf.close();
            File file=new File(logFile);
            // The rename only happens when the target does not exist yet. Otherwise, or when the
            // rename fails, the current file stays in place and is reopened for appending.
            if( file.exists () && !move_file.exists()  )
            {
                if( file.renameTo( move_file) == false )
                {
                    if( bStandardErrorPrint) Debug.log("%s file rename fail", move_file.getCanonicalPath()   );
                    launchFile( logFile);
                    return ;
                }
            }
            launchFile( logFile);
        }
        catch( Exception e )
        {
            if( bStandardErrorPrint) e.printStackTrace();
            return ;
        }
    }

    public void addRedirectLog(Log log )
    {
        if( log != null  ) logChains.add( log );
    }
    /**
     * Calls write on each chained log whose redirect mask shares a bit with the level. The text
     * already carries this log's time and caller location, the target's own logLevel is not
     * checked, and the target's own chains are not followed.
     */
    void flooding(int level_redirection, StringBuilder msg)
    {
        Log l= null;
        for( int i=0; i< logChains.size(); i++  )
        {
            l= logChains.get(i);
            if( (l.getOptionsRedirect() &  level_redirection) > 0   )l.write( msg);
        }
        return ;
    }
    StringBuilder makeTimeInLine()
    {
        StringBuilder   sb    = new  StringBuilder();
        Date date_now=new Date();
        // SimpleDateFormat is not thread-safe, so formatting shares the lock that write uses.
        if( bUseTimeFormat  == true)  synchronized( this) { sb.append( sdfOfLine.format( date_now )); }
        return sb;
    }
    /**
     * Appends the prefix and, when location hints are on, "class(method:line)" from the frame at
     * hint_depth, for example "[ERR]a.B(run:42)". hint_depth must be a valid index into the
     * current stack trace.
     */
    StringBuilder  makeHead(int hint_depth, String prefix)
    {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] arrs=null;
        if( prefix !=null)  sb.append( prefix );

        if(bLocationHint ==true)
        {
            arrs=new Exception().getStackTrace();
            sb.append(arrs[hint_depth].getClassName());
            sb.append("(").append(arrs[hint_depth].getMethodName()).append(":").append(arrs[hint_depth].getLineNumber()).append(")");
        }
        return sb;
    }
    /**
     * assemble returns null when WARNING is not in logLevel; nothing is then written or
     * redirected.
     */
    public void warn( String fmt, Object... args  )
    {
        StringBuilder msg = assemble(L_WARNING, fmt, args);
        if (msg == null) return;
        write (msg);
        flooding( L_WARNING, msg);
    }

    public void error( String fmt, Object... args  )
    {

        StringBuilder msg = assemble(L_ERROR, fmt, args);
        if (msg == null) return;
        write (msg);
        flooding( L_ERROR, msg);

    }

    StringBuilder assemble( int level, String  fmt,   Object... args )
    {
        return assemble( level, new StringBuilder( fmt ),args );
    }
    /**
     * The level filter runs first so that filtered calls cost no formatting. The line is then
     * time, head (skipped for INFO), the text merged from fmt and args, and the line separator.
     */
    StringBuilder assemble( int level, StringBuilder fmt , Object... args )
    {
        if(   (logLevel & level) ==0    )  return null;
        StringBuilder msg = makeTimeInLine();

        if(L_INFO  != level)//Info is not used for hint.
        {
            msg.append( makeHead( hintDepth , prefixes[level]  )  );
        }
        msg.append( Stringx.merge( fmt,args) ).append(lineSeparator);
        return msg;
    }

    public void debug( String fmt, Object... args  )
    {

        StringBuilder msg = assemble( L_DEBUG, fmt,args);
        if (msg == null) return;
        write (msg);
        flooding( L_DEBUG, msg);
    }

    public void info( String fmt, Object... args  )
    {
        StringBuilder msg = assemble(L_INFO, fmt,args);
        if (msg == null) return;
        write (msg);
        flooding( L_INFO, msg);
    }

    /**
     * Reports whether the next write would switch or rotate files: either the name for the current
     * time differs from the open file, or a day backup is pending. It returns false when no file
     * is open and changes nothing itself.
     */
    public boolean isLogFileChanged( )
    {
	    Date now = new Date();
	    if( raf == null  ) return false;

        String full_file_name   =   makeLogFileName(now);
        if( logFile.equals( full_file_name ) == false ) return true;

	    String file_date=null;
	    file_date = getBackupDay();
	    if ( file_date != null	)    return true;
	    return false;
    }


    /**
     * Everything runs under the object lock, so the file switch, the rotation and the append of
     * one message are not interleaved with another thread. It returns false if opening fails or
     * any step throws.
     */
    boolean write( StringBuilder msg )
    {
        Date now           = null;
        String full_file_name   = null;
        try
        {
            synchronized( this)
            {
                now = new Date();
                full_file_name   =  makeLogFileName(now);

                if (( ! logFile.equals( full_file_name ) ) || raf==null )
                {
                    if ( launchFile( full_file_name ) == false )
                    {
                        return false;
                    }
                }
                // Bytes use the platform default charset, and their count is what the size limit
                // checks.
                byte[]  buff_to_write   = msg.toString().getBytes();

                String backup_file_name      =null;
                String file_date             =null;
                file_date =getBackupDay();
                // Example with path P, empty sub path, name x.log and day D: the folder layout
                // gives P/D/x.log and the suffix layout gives P/x.log.D.
                if ( file_date != null )
                {
                    if( bUseDivideDayFolder)
                        backup_file_name =getPath(now)+"/"+ file_date +"/"+getSubPath()+ filename ;
                    else
                        backup_file_name =getPath(now)+"/"+getSubPath()+ filename +"." + file_date;
                }
                // A size rotation replaces any day backup name, so when both apply, the file is
                // renamed with the Timex.toFormat14 suffix instead.
                if ( isMaxFileSize(buff_to_write.length) )
                {
                    backup_file_name =logFile +"." +Timex.toFormat14();
                }
                if ( backup_file_name != null )
                {
                    makeBackupFile(backup_file_name);
                }
                // Another process may append to the same file (a refused second start writes its
                // errors into the sys log), so each write goes to the file's current end.
                raf.seek( raf.length());
                raf.write( buff_to_write );
                curFileSize += buff_to_write.length;
                // Recording the write time lets getBackupDay detect the day change on a later
                // write.
                lastModified =now.getTime();
                if((logLevel & L_CONSOLE) >0) System.out.print( msg.toString() );
            }
        }
        catch( Exception e )
        {
            if ( bStandardErrorPrint) Debug.log( "Log write fail. err=[%s]", e.toString()	);
            return false;
        }


        return true;
    }
    /**
     * Sets the raw mask, for example L_ERROR|L_CONSOLE.
     */
    public void level( int level)
    {
        setOption( level);
    }
    /**
     * An unrecognised name leaves the mask unchanged, while levelRedirection sets the redirect
     * mask to 0 in that case.
     */
    public void level( String level)
    {
        if( "CONSOLE".equals( level)  )   setOption( L_CONSOLE| L_INFO | L_WARNING| L_ERROR| L_DEBUG );
        else
        if( "DEBUG".equals( level)  )   setOption(                      L_INFO | L_WARNING| L_ERROR| L_DEBUG );
        else if( "INFO".equals( level)  )    setOption( L_INFO | L_WARNING| L_ERROR );
        else if( "WARNING".equals   ( level)  )    setOption(        L_WARNING| L_ERROR);
        else if( "WARN".equals( level)  )    setOption(        L_WARNING| L_ERROR);
        else if( "ERROR".equals( level))    setOption(                 L_ERROR );
        return;

    }
    /**
     * Sets which levels this log accepts when other logs redirect to it; the same names map to the
     * same masks as in level.
     */
    public void levelRedirection( String level)
    {
        if( "CONSOLE".equals( level)  )   setOptionRedirect( L_CONSOLE| L_INFO | L_WARNING| L_ERROR| L_DEBUG );
        else
        if( "DEBUG".equals( level)  )   setOptionRedirect(                      L_INFO | L_WARNING| L_ERROR| L_DEBUG );
        else if( "INFO".equals( level)  )    setOptionRedirect( L_INFO | L_WARNING| L_ERROR );
        else if( "WARNING".equals( level))    setOptionRedirect(        L_WARNING| L_ERROR );
        else if( "WARN".equals( level))    setOptionRedirect(        L_WARNING| L_ERROR );
        else if( "ERROR".equals( level))    setOptionRedirect(                 L_ERROR );
        else setOptionRedirect( 0 );
        return;

    }

    /**
     * Demo: log is set to DEBUG and chains to rlog, whose redirect mask holds DEBUG, so every
     * debug line is written to both files.
     */
    public static void main( String args[])
    {

        Log  log     = null;
        Log  rlog    = null;

        log = new Log( "c:\\temp\\\\client", "xx.log", "[HH:mm:ss:SSS]" );
        log.setDivideDayYN( true     );
        log.setDivideDayFolder( false     );

        log.level("DEBUG"   );




        rlog = new Log( "c:\\temp\\client", "redirect.log", "[HH:mm:ss:SSS]" );
        rlog.setDivideDayYN( true     );
        rlog.setDivideDayFolder( false     );

        rlog.setOptionRedirect(L_INFO |L_WARNING  | L_DEBUG );

        log.addRedirectLog( rlog );
        long stime            = System.currentTimeMillis();

        SpeedGun sg= new SpeedGun();
        for(int i=0; i < 10; i++)
        {
            sg.start();
            log.debug("no arguments");
            log.debug("test[%s %s]","1",null);
            sg.stop();
            Debug.log("%s", sg.getElapsedTime());

            // With 10 iterations, only i = 0 logs a count.
            if(i%100==0) Debug.log("count=%s",i);
        }
        Util.log(System.currentTimeMillis()-stime  +"");
    }

}
