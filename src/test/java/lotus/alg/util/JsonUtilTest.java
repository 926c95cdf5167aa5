/*
 * Checks that JsonUtil writes fields in declaration order, escapes quotes and leaves non-ASCII
 * text as it is, that parsing gives the same values back, and that toJsonElement prints the same
 * text.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JsonUtilTest {
	static class Item {
		String name;
		int[] nums;
		List<String> tags;
	}

	@Test
	public void toJsonFromJsonRoundTrip() {
		Item i = new Item();
		i.name = "名 \"q\"";
		i.nums = new int[] { 1, 2 };
		i.tags = Arrays.asList("a", "b");
		String json = JsonUtil.toJson(i);
		assertEquals("{\"name\":\"名 \\\"q\\\"\",\"nums\":[1,2],\"tags\":[\"a\",\"b\"]}", json);
		Item back = JsonUtil.fromJson(json, Item.class);
		assertEquals(i.name, back.name);
		assertArrayEquals(i.nums, back.nums);
		assertEquals(i.tags, back.tags);
		assertEquals(json, JsonUtil.toJsonElement(i).toString());
	}
}
