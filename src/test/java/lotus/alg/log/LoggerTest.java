/*
 * Checks two loggers: lotus.alg.log.SimpleLogger, a shared instance set up by initial with a file
 * path, and lotus.alg.util.SimpleLogger, which writes each message to its file followed by a
 * newline.
 */
package lotus.alg.log;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void simpleLoggerWritesTimestampedLinesToFile() throws Exception {
		File f = tmp.newFile("log.txt");
		SimpleLogger.initial(f.getPath());
		SimpleLogger.getLogger().writeLine("started");
		SimpleLogger.getLogger().writeLine("");
		SimpleLogger.getLogger().writeLine();
		// The file is read only after initial(null), and all three lines are expected to be there
		// by then.
		SimpleLogger.initial(null);
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(3, lines.size());
		// Only non-empty text gets the date, time and millisecond prefix; an empty string and the
		// no-argument call both write a bare empty line.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2} \\d{1,3} started"));
		assertEquals("", lines.get(1));
		assertEquals("", lines.get(2));
	}

	@Test
	public void utilSimpleLoggerLogsEachLine() throws Exception {
		File f = tmp.newFile("util.txt");
		lotus.alg.util.SimpleLogger log = new lotus.alg.util.SimpleLogger(f.getPath());
		log.log("one");
		log.log("two");
		assertEquals("one\ntwo\n", new String(Files.readAllBytes(f.toPath())));
	}
}
