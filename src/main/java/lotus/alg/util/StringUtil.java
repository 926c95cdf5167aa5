/*
 * String helpers: a delimiter splitter that drops empty pieces, a null-or-empty test, and a
 * conversion from dotted IPv4 text to a number.
 */
package lotus.alg.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	public static List<String> split(String str, char delimiter) {
		List<String> ret = new ArrayList<String>();
		final int end = str.length();
		for (int start = 0; start < end;) {
			int f = start;
			while (f < end && str.charAt(f) != delimiter)
				f++;
			// Empty pieces are skipped, so ",a,b,c," yields [a, b, c] and an empty string yields
			// an empty list.
			if (f != start) {
				ret.add(str.substring(start, f));
			}
			start = f + 1;
		}

		return ret;
	}

	public static boolean isEmpty(String str) {
		return !(str != null && str.length() != 0);
	}

	public static long fromIpv4Str(final String ip) {
		String ps[] = ip.split("\\.");
		long ret = 0;
		for (String p : ps) {
			ret <<= 8;
			ret += Integer.valueOf(p);
		}
		return ret;
	}

	public static void main(String[] args) throws Exception {
		List<String> ss = StringUtil.split(",a,b,c,", ',');
		for (String s : ss) {
			System.out.println(s.length() + ":" + s);
		}
		System.out.println(fromIpv4Str("0.0.0.1"));
		System.out.println(fromIpv4Str("255.255.255.255"));
	}

}
