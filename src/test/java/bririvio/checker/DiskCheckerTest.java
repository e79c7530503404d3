/*
 * Runs DiskChecker as a separate JVM in a temporary working directory. It then checks the exit
 * code, the counts printed to output and the sizes of the files left behind.
 */
package bririvio.checker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCheckerTest {
	@TempDir
	Path dir;

	@Test
	void commandReportsTimesAndWritesTestFiles() throws Exception {
		// The same java binary and classpath as the test are used, and stderr is merged into
		// stdout so a failed assertion shows everything printed.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"bririvio.checker.DiskChecker", "-check_speed", "y", "-check_delay", "y", "-try_count", "50", "-tolerance", "1000")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("write count is 50"), out);
		assertTrue(out.contains("try count=[50]"), out);
		// Fifty tries at 98 bytes each make 4900 bytes.
		assertEquals(50 * 98, new File(dir.toFile(), "write_test.txt").length());
		assertEquals(10 * 1024 * 1024, new File(dir.toFile(), "delaydump.dmp").length());
	}
}
