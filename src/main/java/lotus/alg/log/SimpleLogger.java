package lotus.alg.log;

import java.io.PrintStream;
import java.util.Calendar;

/**************************************************************************
 * 
 * 紀錄程式運作過程的 Log,
 *************************************************************************/
public class SimpleLogger {
	static SimpleLogger me;

	PrintStream out;

	/**
	 * create a logger writing to the given file, or to standard output
	 * 
	 * @param filename
	 */
	private SimpleLogger(String filename) {
		// If the file cannot be opened, the error is only printed and out stays null, so writeLine
		// silently drops every line.
		try {
			if (filename == null) {
				out = System.out;
			} else {
				out = new PrintStream(filename);
			}
		} catch (Exception E) {
			E.printStackTrace();
		}
	}

	/**
	 * if re-initial, rewind the logger
	 * 
	 * @param filename
	 *            nullable, represent standard output
	 */
	public static synchronized void initial(String filename) {
		// Closes the previous file before replacing it; standard output is never closed.
		if (me != null) {
			me.close();
		}

		me = new SimpleLogger(filename);
	}

	/**
	 * @return the logger, null before {@link #initial(String)}
	 */
	public static synchronized SimpleLogger getLogger() {
		return me;
	}

	/**
	 * write a empty line
	 */
	public synchronized void writeLine() {
		writeLine(null);
	}

	/**
	 * write a line
	 * 
	 * @param txt
	 */
	public synchronized void writeLine(String txt) {
		if (out != null) {
			try {
				if (txt != null && txt.length() > 0) {
					// Fields are not zero-padded, e.g. 2024-3-5 9:7:2 45.
					out.println(new StringBuilder().append(getTime())
							.append(" ").append(txt).toString());
				} else {
					// Null and empty text both produce a blank line without a timestamp.
					out.println();
				}
			} catch (Exception E) {
				E.printStackTrace();
			}
		}
	}

	/**
	 * @return current date time String
	 */
	private String getTime() {
		StringBuilder ret;
		Calendar t;

		ret = new StringBuilder();

		t = Calendar.getInstance();

		// Calendar.MONTH is zero-based
		ret.append(t.get(Calendar.YEAR)).append('-')
				.append(t.get(Calendar.MONTH) + 1).append('-')
				.append(t.get(Calendar.DAY_OF_MONTH));
		ret.append(' ');
		ret.append(t.get(Calendar.HOUR_OF_DAY)).append(':')
				.append(t.get(Calendar.MINUTE)).append(':')
				.append(t.get(Calendar.SECOND));
		ret.append(' ').append(t.get(Calendar.MILLISECOND));

		return ret.toString();
	}

	/**
	 * close it
	 */
	public synchronized void close() {
		// Never closes System.out, which other code still uses.
		if (out != null && out != System.out) {
			try {
				out.close();
			} catch (Exception E) {
			}
		}
	}
}
