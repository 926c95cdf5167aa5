/*
 * Builds long ids from counters guarded by the class lock. One combines tenths of a second, a
 * counter and nanosecond digits. One puts a readable date-time before a per-second counter. The
 * last is a plain sequence from 0.
 */
package lotus.alg.util;

import java.util.Calendar;

public class UniqueIdGenerater {
	private static Long curCount = System.nanoTime() % 100000;
	private static long preTime = 0;

	public static long getIncrementId() {
		long ms = System.currentTimeMillis();
		long ls = (ms / 100 );
		long na = System.nanoTime();
		long ret = ls;
		// Tenths of a second come first, then six counter digits, then two nanoTime digits: ls 17,
		// count 42 and na ending 07 give 1700004207.
		ret *= 1000000;
		synchronized (UniqueIdGenerater.class) {
			// The counter is reseeded from nanoTime only when the tenth-second value moves
			// forward.
			if (preTime > 0 && ls - preTime > 0)
				curCount = System.nanoTime() % 100000;
			ret += curCount;
			curCount++;
			preTime = ls;
		}
		ret *= 100;
		ret += ( na % 100 );

		return ret;
	}

	
	
	
	private static Long curCount5 = 0l;
	private static long preSec = 0;

	// 前 14 位 为 年 月 日 时 分 秒
	public static long getIncrementIdByTime() {

		Calendar now = Calendar.getInstance();
		long s = now.getTimeInMillis() / 1000;

		long ret = 0;
		ret += now.get( Calendar.YEAR );
		ret *= 100;
		ret += now.get( Calendar.MONTH ) + 1;
		ret *= 100;
		ret += now.get( Calendar.DATE );
		ret *= 100;
		ret +=now.get( Calendar.HOUR_OF_DAY );
		ret *= 100;
		ret += now.get( Calendar.MINUTE );
		ret *= 100;
		ret += now.get( Calendar.SECOND );
		// Five digits are left for the counter, reset to 0 when the epoch second advances, so the
		// third id in a second ends in 00002.
		ret *= 100000;
		synchronized (UniqueIdGenerater.class) {
			if ( s -preSec > 0 ){
				curCount5 = 0l;
			}
			ret += curCount5;
			curCount5++;
			preSec = s;
		}

		return ret;
	}
	
	
	private static Long curSimpleId = 0l;
	
	public static long getSimpleIncrementId() {
		long ret = 0;
		synchronized ( UniqueIdGenerater.class ) {
			ret = curSimpleId;
			curSimpleId ++;
		}
		
		return ret;
	}
}
