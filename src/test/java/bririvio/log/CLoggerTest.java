/*
 * Swaps standard error for an in-memory stream to check that the factory caches one CLogger per
 * name, fills {} placeholders, tags error lines with the calling class and method, and drops debug
 * output.
 */
package bririvio.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class CLoggerTest {
	@Test
	void linesGoThroughTheSlf4jProvider() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The logger writes to System.err, so the captured stream must be in place before the
		// first call; the finally block puts the real stream back even when an assertion fails.
		System.setErr(new PrintStream(out, true));
		try {
			CLogger logger = CLoggerFactory.getLogger("L2");
			assertSame(logger, CLoggerFactory.getLogger("L2"));
			logger.info("hello {}", "world");
			logger.error("bad {}", 1);
			logger.debug("not shown");
		} finally {
			System.setErr(err);
		}
		String text = out.toString();
		assertTrue(text.contains("INFO L2 - hello world"), text);
		assertTrue(text.contains("[ERROR]bririvio.log.CLoggerTest(linesGoThroughTheSlf4jProvider:"), text);
		assertTrue(text.contains("bad 1"), text);
		assertFalse(text.contains("not shown"));
	}
}
