/*
 * Checks LogUtil.toString, which prints an object's class name and then one "name: value" line per
 * field, arrays and lists as element type plus bracketed items, and maps entry by entry.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class LogUtilTest {
	static class Holder {
		int[] nums = { 1, 2 };
		String[] names = { "x" };
		List<String> list = Arrays.asList("a", "b");
		Map<String, Integer> map = new TreeMap<String, Integer>();
		Object none;
	}

	@Test
	public void toStringWalksFieldsArraysListsAndMaps() {
		Holder h = new Holder();
		h.map.put("k", 1);
		assertEquals("lotus.alg.util.LogUtilTest$Holder\nnums: int[1,2]\nnames: java.lang.String[x]\n"
				+ "list: java.lang.String[a,b]\nmap: Map[\nk=1]\nnone: null\n", LogUtil.toString(h));
		assertEquals("null", LogUtil.toString(null));
		// An empty array prints as an empty string, and a 150-element array shows only 100 items.
		assertEquals("", LogUtil.toString(new long[0]));
		int[] many = new int[150];
		assertEquals(100, LogUtil.toString(many).split(",").length);
	}

	static class Base<T> {
		T value;
	}

	static class Node extends Base<String> {
		Node parent;
	}

	@Test
	public void nullFirstElementsBackReferencesAndGenericBases() {
		// With a null first element, both the array and the list print their element type as null.
		assertEquals("null[null,x]", LogUtil.toString(new Object[] { null, "x" }));
		assertEquals("null[null,x]", LogUtil.toString(Arrays.asList(null, "x")));
		Node parent = new Node();
		Node child = new Node();
		child.parent = parent;
		// The two nodes refer to each other: the second visit to child prints as a back reference
		// instead of recursing, and the field inherited from the generic base comes after the
		// class's own field.
		parent.parent = child;
		child.value = "v";
		String name = Node.class.getName();
		assertEquals(name + "\nparent: " + name + "\nparent: " + name + " (back reference)\nvalue: null\n\nvalue: v\n",
				LogUtil.toString(child));
	}

	@Test
	public void errorMessageListsTheStack() {
		// The text starts with the exception's own toString and includes its stack frames; null
		// gives null.
		String msg = LogUtil.getErrorMessage(new IllegalStateException("boom"));
		assertTrue(msg.startsWith("java.lang.IllegalStateException: boom\n"));
		assertTrue(msg.contains("LogUtilTest.errorMessageListsTheStack"));
		assertNull(LogUtil.getErrorMessage(null));
	}
}
