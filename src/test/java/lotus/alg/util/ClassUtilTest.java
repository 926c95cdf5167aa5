/*
 * Checks ClassUtil's reflective copy and field access on Data, which mixes public, package-private
 * and private fields, a final field set only by constructors, arrays, lists and a Pair. clone must
 * build a new instance through the public no-argument constructor, copy containers into new
 * objects and refuse a Map field. setClassProperty converts the given value to the field's type.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import lotus.alg.lang.Pair;

public class ClassUtilTest {
	public static class Data {
		public final String tag;
		public int n;
		public int[] arr;
		public List<String> list;
		public LinkedList<String> queue;
		String text;
		public Pair<String, String> pair;
		private Long boxed;
		char c;

		public Data() {
			tag = "made";
		}

		Data(String tag) {
			this.tag = tag;
		}
	}

	public static class WithMap {
		public Map<String, String> map = new HashMap<String, String>();
	}

	@Test
	public void cloneCopiesArraysAndListsAndKeepsFinalFields() throws Exception {
		Data d = new Data("original");
		d.n = 3;
		d.arr = new int[] { 1, 2 };
		d.list = new ArrayList<String>(Arrays.asList("a"));
		d.queue = new LinkedList<String>(Arrays.asList("q"));
		d.pair = new Pair<String, String>("k", "v");
		// The copy's tag is "made", not "original": the public constructor ran and the final field
		// was not copied over.
		Data c = ClassUtil.clone(d);
		assertEquals("made", c.tag);
		assertEquals(3, c.n);
		assertArrayEquals(d.arr, c.arr);
		assertNotSame(d.arr, c.arr);
		assertEquals(d.list, c.list);
		assertNotSame(d.list, c.list);
		assertEquals(d.queue, c.queue);
		assertNotSame(d.queue, c.queue);
		assertNotSame(d.pair, c.pair);
		assertEquals("v", c.pair.second);
		try {
			// A Map field is refused even when the map is empty.
			ClassUtil.clone(new WithMap());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("is not supported"));
		}
	}

	@Test
	public void setPropertyConvertsStringsToTheFieldType() throws Exception {
		Data d = new Data();
		ClassUtil.setClassProperty(d, "n", "12");
		// The private Long field is set as well, so access is not limited to public fields.
		ClassUtil.setClassProperty(d, "boxed", "5");
		// For a char field only the first character of the text is kept, and an int given for a
		// String field is stored as its text.
		ClassUtil.setClassProperty(d, "c", "xy");
		ClassUtil.setClassProperty(d, "text", 12);
		assertEquals("12", d.text);
		assertEquals(12, d.n);
		assertEquals(Long.valueOf(5), ClassUtil.getClassProperty(d, "boxed"));
		assertEquals('x', d.c);
		try {
			// Unparsable text for an int field gives NumberFormatException, and an unknown field
			// name gives NoSuchFieldException.
			ClassUtil.setClassProperty(d, "n", "twelve");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			ClassUtil.getClassProperty(d, "absent");
			fail();
		} catch (NoSuchFieldException e) {
		}
	}
}
