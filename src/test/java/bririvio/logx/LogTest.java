/*
 * Checks the Log and LogPool file logger against a temporary directory. Pool loggers write under a
 * root-and-name directory, and lines at or above the redirection level are also copied into a
 * shared sys log. Other tests cover a Log made directly with no time format, its behaviour when
 * opening a new file fails, rollover by size, and rollover into a dated directory.
 */
package bririvio.logx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bririvio.util.Time;

class LogTest {
	@TempDir
	Path dir;

	@Test
	void poolWritesLevelsAndRedirectsIntoSysLog() throws Exception {
		LogPool.setMode(LogPool.MODE_USE_PROCESS_DIR);
		// With this mode, root dir and name "L1" put each pool logger at dir/L1/<name>.log and the
		// sys logger at dir/sys-L1.log, as the reads below expect.
		LogPool.pathRoot(dir.toString(), "L1");
		LogPool.level("INFO");
		Log sys = LogPool.getSysLogger();
		// Only WARN and above from other loggers reach the sys log, so the info line stays out of
		// sys-L1.log while the warn and error lines appear.
		sys.levelRedirection("WARN");
		assertSame(sys, LogPool.getLogger("sys"));
		Log app = LogPool.getLogger("app");
		// The second argument makes a subdirectory for the first, giving L1/client/SM01.log.
		Log client = LogPool.getLogger("client", "SM01");

		// Both %s and {} are filled in argument order, giving "info 1 and two".
		app.info("info %s and {}", 1, "two");
		app.debug("hidden debug");
		// A literal percent sign that is not a format specifier survives formatting unchanged.
		app.warn("warn {} 100%", 3);
		client.error("error %s", "x");

		String appText = Files.readString(dir.resolve("L1/app.log"));
		assertTrue(appText.contains("info 1 and two"), appText);
		assertTrue(appText.contains("[WRN]bririvio.logx.LogTest(poolWritesLevelsAndRedirectsIntoSysLog:"), appText);
		assertTrue(appText.contains("warn 3 100%"), appText);
		assertFalse(appText.contains("hidden"));
		assertTrue(Files.readString(dir.resolve("L1/client/SM01.log")).contains("[ERR]"));

		String sysText = Files.readString(dir.resolve("sys-L1.log"));
		assertFalse(sysText.contains("info 1"), sysText);
		assertTrue(sysText.contains("warn 3"), sysText);
		assertTrue(sysText.contains("error x"), sysText);

		// a logger made before the sys logger still redirects into it
		LogPool.pathRoot(dir.toString(), "L2");
		LogPool.getLogger("early").error("early error");
		assertTrue(Files.readString(dir.resolve("sys-L2.log")).contains("early error"));
	}

	@Test
	void writesWithoutTimeFormatAndAfterAFailedOpen() throws Exception {
		// A null time format writes each message with no prefix, so the file holds exactly the
		// text after trimming.
		Log log = new Log(dir.toString(), "plain.log", null);
		log.info("no time");
		assertEquals("no time", Files.readString(dir.resolve("plain.log")).trim());

		// A plain file named "file" means file/sub cannot be created as a directory, so launchFile
		// returns false and the logger keeps writing to plain.log.
		Files.writeString(dir.resolve("file"), "");
		assertFalse(log.launchFile(dir.resolve("file/sub/x.log").toString()));
		log.info("after failed open");
		assertTrue(Files.readString(dir.resolve("plain.log")).contains("after failed open"));

		// A second Log on the same path appends, so lines from both writers stay in the order they
		// were written.
		Log other = new Log(dir.toString(), "plain.log", null);
		other.info("other writer");
		log.info("last line");
		assertEquals(List.of("no time", "after failed open", "other writer", "last line"), Files.readAllLines(dir.resolve("plain.log")));
	}

	@Test
	void rollsOverBySizeAndByDay() throws Exception {
		Log log = new Log(dir.toString(), "size.log", "[HH:mm:ss:SSS]");
		// Each timed line is close to 60 bytes, so at least one of the three writes moves the
		// current file to a name starting with "size.log." and the last line lands in a fresh
		// size.log.
		log.setMaxFileSize(60);
		for (int i = 0; i < 3; i++) log.info("line number {} of the size test", i);
		log.close();
		String[] backups = dir.toFile().list((d, name) -> name.startsWith("size.log."));
		assertTrue(backups.length >= 1);
		assertTrue(Files.readString(dir.resolve("size.log")).contains("line number 2"));

		File day = dir.resolve("day.log").toFile();
		Files.writeString(day.toPath(), "old line\n");
		long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
		// Backdating the file by a day makes the daily split move the old contents into a yyyyMMdd
		// directory named by that earlier date before the new line is written.
		assertTrue(day.setLastModified(yesterday));
		Log daily = new Log(dir.toString(), "day.log", "[HH:mm:ss:SSS]");
		daily.setDivideDayYN(true);
		daily.info("new line");
		daily.close();
		Path moved = dir.resolve(new Time("yyyyMMdd").toFormat(yesterday) + "/day.log");
		assertEquals("old line\n", Files.readString(moved));
		assertTrue(Files.readString(day.toPath()).contains("new line"));
	}
}
