/*
 * Checks SystemUtil against the running machine: OS properties, shell command output, MAC address
 * format, clipboard reading, the default time zone and killing processes by name. Several tests
 * need a Unix-like system with /bin/sleep, /bin/sh, echo and false, and one needs a desktop
 * clipboard.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void osInfoMatchesSystemProperties() {
		SystemUtil.OsInfo oi = SystemUtil.getOsInf();
		assertEquals(System.getProperty("os.name"), oi.getOsName());
		assertEquals(System.getProperty("os.arch"), oi.getOsArch());
		assertEquals(System.getProperty("os.version"), oi.getOsVersion());
		assertEquals(System.getProperty("user.name"), oi.getUserName());
		assertEquals(System.getProperty("user.language"), oi.getUserLanguage());
	}

	@Test
	public void execCmdReturnsOutputAndThrowsOnFailure() throws Exception {
		// The output keeps its trailing newline, and a command that exits with a nonzero status
		// must throw.
		assertEquals("hello world\n", SystemUtil.execCmd("echo hello world", 10));
		try {
			SystemUtil.execCmd("false", 10);
			fail();
		} catch (Exception e) {
		}
	}

	@Test
	public void macAddressIsNullOrDashSeparatedHex() {
		String mac = SystemUtil.getMacAddress();
		// Null is accepted when no address is found; otherwise the address must be lowercase hex
		// pairs joined by dashes.
		assertTrue(mac, mac == null || mac.matches("[0-9a-f]{2}(-[0-9a-f]{2})+"));
	}

	@Test
	public void clipboardContentsAreRead() {
		String text = "clip " + System.nanoTime();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		assertEquals(text, SystemUtil.getClipboardContents());
	}

	@Test
	public void chineseTimezoneIsEightHoursAhead() {
		// The default zone is shared by the whole JVM, so it is restored even if the check fails.
		TimeZone before = TimeZone.getDefault();
		try {
			SystemUtil.setChineseTimezone();
			// The raw offset ignores daylight saving: 8 hours in milliseconds.
			assertEquals(8 * 3600 * 1000, TimeZone.getDefault().getRawOffset());
		} finally {
			TimeZone.setDefault(before);
		}
	}

	/**
	 * Copies a program under a random name ("lt" plus ten letters) in the temporary folder, so
	 * killing by name cannot reach any other process, and makes the copy executable.
	 */
	String uniqueCopyOf(String program) throws Exception {
		StringBuilder name = new StringBuilder("lt");
		Random r = new Random();
		for (int i = 0; i < 10; i++) name.append((char) ('a' + r.nextInt(26)));
		File f = new File(tmp.getRoot(), name.toString());
		Files.copy(new File(program).toPath(), f.toPath());
		f.setExecutable(true);
		return f.getPath();
	}

	@Test
	public void killProcessReportsWhetherTheProcessIsGone() throws Exception {
		String sleep = uniqueCopyOf("/bin/sleep");
		Process p = new ProcessBuilder(sleep, "300").start();
		// Gives the process time to start before it is looked up by name.
		Thread.sleep(300);
		assertTrue(SystemUtil.killProcess(new File(sleep).getName()));
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));

		// a shell that ignores the signal still runs afterwards
		String sh = uniqueCopyOf("/bin/sh");
		// The shell ignores TERM, so killProcess must report false while the process still runs;
		// destroyForcibly ends it in any case.
		Process q = new ProcessBuilder(sh, "-c", "trap '' TERM; while :; do sleep 1; done").start();
		Thread.sleep(300);
		try {
			assertFalse(SystemUtil.killProcess(new File(sh).getName()));
			assertTrue(q.isAlive());
		} finally {
			q.destroyForcibly();
		}
	}
}
