/*
 * Checks that Single compares by its held value, is never equal to null or to another type such as
 * the bare string, and treats two empty instances as equal with equal hashes.
 */
package lotus.alg.lang;

import static org.junit.Assert.*;

import org.junit.Test;

public class SingleTest {
	@Test
	public void equalsTakesNullAndOtherTypes() {
		assertEquals(new Single<String>("a"), new Single<String>("a"));
		assertNotEquals(new Single<String>("a"), null);
		assertNotEquals(new Single<String>("a"), "a");
		assertNotEquals(new Single<String>(), new Single<String>("a"));
		assertEquals(new Single<String>(), new Single<String>());
		assertEquals(new Single<String>().hashCode(), new Single<String>().hashCode());
	}
}
