/*
 * Prints log lines prefixed with a time and the calling class, method and source line; both log
 * methods build that prefix with hint.
 */
package bririvio.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {



    static SimpleDateFormat df = new SimpleDateFormat("[HH:mm:ss:SSS]");

    static String hint() {
        String time_format;
        // SimpleDateFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized (df){
            time_format = df.format(new Date());
        }

        StackTraceElement ste[] = new Exception().getStackTrace();
        // Index 2 skips hint and log, naming whichever method called log.
        return time_format + ste[2].getClassName()  + "(" + ste[2].getMethodName() + ":" + ste[2].getLineNumber() + ")";
    }

    public static void log(String msg){
        System.out.println(hint() + msg);
    }
    public static void log(String format, Object ... args){
        format = format.replaceAll("\\{\\}", "%s");
        System.out.println(hint() + String.format(format, args));
    }

    public static void main(String[] args) {
        try {
            Debug.log("hello..");
            Debug.log("%s %d", "1",1);
            Debug.log("{} {}", "1",1);
            Debug.log("{} %d", "1",1);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
