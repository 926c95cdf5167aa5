/*
 * Writes each logged line to a file, which the constructor creates or truncates, flushing after
 * every line.
 */
package lotus.alg.util;

import java.io.PrintStream;

public class SimpleLogger {
	PrintStream out;

	public SimpleLogger(String filename) throws Exception {
		out = new PrintStream(filename);
	}

	public void log(String txt) {
		out.println(txt);
		out.flush();
	}
}
