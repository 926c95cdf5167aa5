/*
 * Checks that SimpleInformationExtractor returns one key-value list per regex match, pairing each
 * capture group with the key at the same position. It also checks that the overload taking a class
 * builds one object per match and fills its public fields, parsing "1" into an int, and that a
 * pattern with more groups than keys throws.
 */
package lotus.alg.ie;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import lotus.alg.lang.Pair;

public class SimpleInformationExtractorTest {
	public static class Item {
		public String name;
		public int value;
	}

	@Test
	public void keysNameTheCaptureGroups() throws Exception {
		SimpleInformationExtractor e = new SimpleInformationExtractor();
		// The two matches "a=1" and "b=2" give two lists, so index 1 is the second match, where
		// group 1 pairs with "name" and group 2 with "value".
		List<List<Pair<String, String>>> kvss = e.regexExtract("a=1, b=2", "(\\w+)=(\\d+)", new String[] { "name", "value" });
		assertEquals(2, kvss.size());
		assertEquals("name", kvss.get(1).get(0).first);
		assertEquals("b", kvss.get(1).get(0).second);
		assertEquals("2", kvss.get(1).get(1).second);

		List<Item> items = e.regexExtract("a=1, b=2", "(\\w+)=(\\d+)", new String[] { "name", "value" }, Item.class);
		assertEquals("a", items.get(0).name);
		assertEquals(1, items.get(0).value);
		// Text with no match gives an empty list rather than null.
		assertTrue(e.regexExtract("none", "(\\w+)=(\\d+)", new String[] { "name", "value" }, Item.class).isEmpty());
	}

	@Test(expected = Exception.class)
	public void moreGroupsThanKeysIsRefused() throws Exception {
		new SimpleInformationExtractor().regexExtract("a=1", "(\\w+)=(\\d+)", new String[] { "name" });
	}
}
