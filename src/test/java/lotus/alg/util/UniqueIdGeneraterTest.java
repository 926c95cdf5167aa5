/*
 * Checks that each of the three generators returns strictly increasing ids over 3000 calls in a
 * row, comparing each id with the one the same generator returned just before.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UniqueIdGeneraterTest {
	@Test
	public void idsStrictlyIncrease() throws Exception {
		long a = UniqueIdGenerater.getIncrementId();
		long b = UniqueIdGenerater.getIncrementIdByTime();
		long c = UniqueIdGenerater.getSimpleIncrementId();
		for (int i = 0; i < 3000; i++) {
			// crosses several 100 ms ticks and seconds, where the counters restart
			if (i % 1000 == 999) Thread.sleep(600);
			long a1 = UniqueIdGenerater.getIncrementId();
			long b1 = UniqueIdGenerater.getIncrementIdByTime();
			long c1 = UniqueIdGenerater.getSimpleIncrementId();
			assertTrue(a1 > a);
			assertTrue(b1 > b);
			assertTrue(c1 > c);
			a = a1;
			b = b1;
			c = c1;
		}
	}
}
