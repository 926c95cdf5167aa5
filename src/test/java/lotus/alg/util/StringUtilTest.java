/*
 * Checks that split skips empty pieces from leading, repeated and trailing separators, that
 * isEmpty is true only for null or "", and that fromIpv4Str packs four octets into an unsigned
 * long.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest {
	@Test
	public void splitDropsEmptyPieces() {
		assertEquals(Arrays.asList("a", "b", "c"), StringUtil.split(",,a,b,,,c,", ','));
		assertEquals(Arrays.asList("abc"), StringUtil.split("abc", ','));
		assertTrue(StringUtil.split(",,", ',').isEmpty());
	}

	@Test
	public void isEmptyAndIpv4() {
		assertTrue(StringUtil.isEmpty(null));
		assertTrue(StringUtil.isEmpty(""));
		assertFalse(StringUtil.isEmpty(" "));
		assertEquals(1L, StringUtil.fromIpv4Str("0.0.0.1"));
		assertEquals(0xC0A80102L, StringUtil.fromIpv4Str("192.168.1.2"));
		assertEquals(4294967295L, StringUtil.fromIpv4Str("255.255.255.255"));
	}
}
