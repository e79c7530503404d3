/*
 * Wraps a named SLF4J logger. Error, warn and debug calls prefix a level tag plus the caller's
 * class, method and line, while info passes messages through unchanged; the vararg variants hand
 * their args on for SLF4J placeholder substitution.
 */
package bririvio.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CLogger {
	
	Logger mLogger = null;
	
	public CLogger(String name) {
		mLogger = LoggerFactory.getLogger(name);
	}

	public void info(String msg) {
		mLogger.info(msg);
	}
	
	public void info(String msg, Object... args) {
		mLogger.info(msg, args);
	}

	public void error(String msg) {
		mLogger.error("[ERROR]" + appendLocationHint(msg));
	}
	
	public void error(String msg, Object... args) {
		mLogger.error("[ERROR]" + appendLocationHint(msg), args);
	}

	public void warn(String msg) {
		mLogger.warn("[WARN ]" + appendLocationHint(msg));
	}
	
	public void warn(String msg, Object... args) {
		mLogger.warn("[WARN ]" + appendLocationHint(msg), args);
	}
	
	public void debug(Object msg) {
		mLogger.debug("[DEBUG]" + appendLocationHint(msg));
	}
	
	public void debug(String msg) {
		mLogger.debug("[DEBUG]" + appendLocationHint(msg));
	}
	
	public void debug(String msg, Object... args) {
		mLogger.debug("[DEBUG]" + appendLocationHint(msg), args);
	}

	// prefixes the message with the caller's class, method and line number
	public <T> String appendLocationHint(T s) {
		// Frame 0 is this method and frame 1 the CLogger wrapper, so frame 2 is that wrapper's
		// caller; called any other way, the hint names the wrong frame.
		StackTraceElement[] arrs = new Exception().getStackTrace();
		return arrs[2].getClassName() + "(" + arrs[2].getMethodName() + ":" + arrs[2].getLineNumber() + ")" + s;
	}
}
