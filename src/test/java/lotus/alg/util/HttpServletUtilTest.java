/*
 * Checks that paramToObject reads the "typeid" parameter, creates the class mapped to it and fills
 * public fields from parameters of the same name, parsing the text into int, boolean, long and
 * char.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpServletUtilTest {
	public static class Form {
		public int age;
		public boolean ok;
		public long id;
		public char grade;
		public String name;
	}

	public static class Other {
	}

	@Test
	public void typeIdPicksTheClassAndPrimitivesAreParsed() throws Exception {
		Map<Integer, Class> types = new HashMap<Integer, Class>();
		types.put(1, Form.class);
		types.put(2, Other.class);
		Map<String, String> params = new HashMap<String, String>();
		params.put("typeid", "1");
		params.put("age", "30");
		params.put("ok", "true");
		// Larger than any int, so this field must be parsed as a long.
		params.put("id", "9000000000");
		// A char field takes only the first letter of the text.
		params.put("grade", "B+");
		params.put("name", "Li");
		Form f = (Form) HttpServletUtil.paramToObject(params, types);
		assertEquals(30, f.age);
		assertTrue(f.ok);
		assertEquals(9000000000L, f.id);
		assertEquals('B', f.grade);
		assertEquals("Li", f.name);
		params.put("typeid", "2");
		assertTrue(HttpServletUtil.paramToObject(params, types) instanceof Other);
		// A non-numeric typeid throws NumberFormatException rather than giving null.
		params.put("typeid", "x");
		try {
			HttpServletUtil.paramToObject(params, types);
			fail();
		} catch (NumberFormatException e) {
		}
	}
}
