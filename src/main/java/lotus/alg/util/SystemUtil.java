/*
 * Stand-alone platform helpers: reading OS and user properties into an OsInfo, killing processes
 * by name, running a command line with a timeout, formatting a network hardware address, reading
 * clipboard text and setting the default time zone. killProcess reads OsInfo to choose between
 * killall/pgrep and taskkill; the other helpers share no state.
 */
package lotus.alg.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.TimeZone;

import lotus.alg.io.FileUtil;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * 跟平台强相关的功能
 * 
 */
public class SystemUtil {

	/**
	 * A snapshot of five system properties taken by getOsInf; the browser and flash versions are
	 * fixed strings, not read from the system.
	 */
	public static class OsInfo {
		String OsName;

		String OsVersion;

		String OsArch;

		String UserName;

		String UserLanguage;

		public String getOsName() {
			return this.OsName;
		}

		public String getOsVersion() {
			return this.OsVersion;
		}

		public String getOsArch() {
			return this.OsArch;
		}

		public String getUserName() {
			return this.UserName;
		}

		public String getUserLanguage() {
			return this.UserLanguage;
		}

		public String getBrowserVersion() {
			return "IE6";
		}

		public String getFlashVersion() {
			return "flash 9";
		}

		public static OsInfo getOsInf() {
			OsInfo ret = new OsInfo();
			ret.OsName = System.getProperty("os.name");
			ret.OsArch = System.getProperty("os.arch");
			ret.OsVersion = System.getProperty("os.version");
			ret.UserLanguage = System.getProperty("user.language");
			ret.UserName = System.getProperty("user.name");

			return ret;
		}
	}

	public static OsInfo getOsInf() {
		return OsInfo.getOsInf();
	}

	public static boolean killProcess(String name) {

		OsInfo oi = OsInfo.getOsInf();
		// Any OS name without "window", such as Linux, takes the killall path.
		String sysName = oi.OsName.toLowerCase();
		if (sysName.indexOf("window") < 0) {
			// Any exception, including interruption while waiting for a command, makes the method
			// return false.
			try {
				// Runtime.exec with a single string splits it on whitespace, so a name containing
				// spaces becomes several arguments.
				Process p = Runtime.getRuntime().exec("killall " + name);
				p.waitFor();

				// pgrep exits with 1 when no process of that name is left, that is when the kill
				// worked.
				p = Runtime.getRuntime().exec("pgrep " + name);
				if (p.waitFor() != 1)
					return false;
			} catch (InterruptedException e) {
				Thread.interrupted();
				return false;
			} catch (Exception e) {
				return false;
			}
		} else {
			try {
				Process p = Runtime.getRuntime().exec("taskkill /IM " + name);
				p.waitFor();
				// Success is judged only by whether the combined error and standard output text
				// contains "pid", in any letter case.
				String msg = FileUtil.readString(p.getErrorStream()) + FileUtil.readString(p.getInputStream());
				msg = msg.toLowerCase();
				if (msg.indexOf("pid") < 0)
					return false;
			} catch (InterruptedException e) {
				Thread.interrupted();
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	public static String execCmd(String cmd, int timeoutSecond) throws Exception {
		DefaultExecutor executor = new DefaultExecutor();
		// Standard output and error go into one buffer with a 4 KB initial size and are decoded
		// with the platform default charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 4);
		executor.setStreamHandler(new PumpStreamHandler(out, out));
		// The watchdog destroys the process after timeoutSecond * 1000 ms, so 30 gives 30000.
		ExecuteWatchdog dog = new ExecuteWatchdog(timeoutSecond * 1000);
		executor.setWatchdog(dog);

		CommandLine cmdLine = CommandLine.parse(cmd);

		// execute blocks until the process ends and throws for an exit value other than the
		// default 0, so output is returned only on success.
		executor.execute(cmdLine);

		return new String(out.toByteArray());
	}

	/**
	 * @return the hardware address as '-' separated hex bytes, if fail return null
	 */
	public static String getMacAddress() {
		byte bs[] = null;
		try {
			Enumeration<NetworkInterface> em = NetworkInterface.getNetworkInterfaces();
			// Interfaces are scanned in order, stopping at the first address of two or more bytes
			// whose second byte is non-zero. If none qualifies, bs keeps whatever the last
			// interface returned, which may be null.
			while (em.hasMoreElements()) {
				NetworkInterface ni = em.nextElement();
				try {
					bs = ni.getHardwareAddress();
					if (bs == null) {
						continue;
					}
					if (bs.length <= 1)
						continue;
				} catch (Exception e) {
					continue;
				}
				if (bs[1] != 0) {
					break;
				}
			}
		} catch (Exception e) {
		}

		// Null is also returned when listing the interfaces throws.
		if (bs == null || bs.length <= 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte b : bs) {
			// Each byte is masked to 0..255 and zero-padded to two hex digits, so 0x0A and -1 give
			// "0a" and "ff"; the trailing '-' is removed after the loop.
			String s = Integer.toString(b & 0xFF, 16);
			if (s.length() == 1) {
				sb.append('0');
			} else if (s.length() == 0) {
				sb.append("00");
			}
			sb.append(s + "-");
		}
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	/**
	 * Get the String residing on the clipboard.
	 * 
	 * @return any text found on the Clipboard; if none found, return an
	 *         empty String.
	 */
	public static String getClipboardContents() {
		String result = "";
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// odd: the Object param of getContents is not currently used
		Transferable contents = clipboard.getContents(null);
		// Returns "" when the clipboard holds no text; read failures are printed and also return
		// "".
		boolean hasTransferableText = (contents != null)
				&& contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		if (hasTransferableText) {
			try {
				result = (String) contents.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException ex) {
				// highly unlikely since we are using a standard DataFlavor
				System.out.println(ex);
				ex.printStackTrace();
			} catch (IOException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}
		}
		return result;
	}

	public static void setChineseTimezone() {
		// "Etc/GMT-8" means UTC+8, since Etc zone signs are inverted; setDefault changes the zone
		// for the whole JVM.
		TimeZone tz = TimeZone.getTimeZone("Etc/GMT-8");
		TimeZone.setDefault(tz);
	}

	/**
	 * Runs each helper once and prints its result, including the kill of notepad.exe and the path
	 * of this class's code source.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("\r\nclip: \r\n" + getClipboardContents());
		System.out.println("\r\nosinfo: \r\n" + LogUtil.toString(OsInfo.getOsInf()));
		System.out.println(killProcess("notepad.exe"));
		System.out.println("mac: " + getMacAddress());
		System.out.println(new File(SystemUtil.class.getProtectionDomain().getCodeSource()
				.getLocation().toURI().getPath()));
	}
}
