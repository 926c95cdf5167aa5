/*
 * Escapes text for XML: characters outside the allowed set are dropped, and the five markup
 * characters are replaced by entities from a lookup map.
 */
package lotus.alg.util;

import java.util.HashMap;

public class XmlUtil {
	public static String escapeXml(String sb) {
		StringBuilder ret = new StringBuilder();
		for (int index = 0; index < sb.length(); index++) {
			char c = sb.charAt(index);
			if (isIllegal(c))
				continue;
			// For example, "a<b" becomes "a&lt;b".
			String str = XmlEscapeMap.get(c);
			if (str != null) {
				ret.append(str);
			} else {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	private static boolean isIllegal(char c) {
		// Tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD are kept; each surrogate half falls outside
		// these ranges and is dropped.
		if ((c >= 0x20) && (c <= 0xD7FF))
			return false;
		if ((c >= 0xE000) && (c <= 0xFFFD))
			return false;
		if ((c == 0x9) || (c == 0xA) || (c == 0xD))
			return false;

		return true;
	}

	static HashMap<Character, String> XmlEscapeMap = new HashMap<Character, String>();
	static {
		XmlEscapeMap.put('&', "&amp;");
		XmlEscapeMap.put('\'', "&apos;");
		XmlEscapeMap.put('>', "&gt;");
		XmlEscapeMap.put('<', "&lt;");
		XmlEscapeMap.put('\"', "&quot;");
	}
}
