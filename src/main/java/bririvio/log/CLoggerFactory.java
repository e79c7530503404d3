/*
 * Caches one CLogger per name; the synchronized lookup makes check-then-put atomic, so concurrent
 * callers share one instance.
 */
package bririvio.log;

import java.util.Hashtable;

public class CLoggerFactory {
	static Hashtable<String, CLogger> mHt = new Hashtable<String, CLogger>();

	public synchronized static CLogger getLogger(String name) {
		CLogger logger = mHt.get(name);
		if (logger == null) {
			logger = new CLogger(name);
			mHt.put(name, logger);
		}
		return logger;
	}
}
