/*
 * Checks that loadClass resolves both JDK and project classes by full name and returns null, not
 * an exception, for a name no class has.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClassLoaderUtilTest {
	@Test
	public void loadsKnownClassesAndGivesNullForUnknown() {
		assertEquals(java.util.ArrayList.class, ClassLoaderUtil.loadClass("java.util.ArrayList"));
		assertEquals(StringUtil.class, ClassLoaderUtil.loadClass("lotus.alg.util.StringUtil"));
		assertNull(ClassLoaderUtil.loadClass("lotus.alg.NoSuchClass"));
	}
}
