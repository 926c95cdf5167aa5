/*
 * Checks DateUtil's conversions between calendars, dates, SQL timestamps and text, whose form
 * writes fields without leading zeros, months counted from 1 and three-digit milliseconds.
 */
package lotus.alg.util;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {
	@Test
	public void compactTimeRoundTrip() {
		// Months are 0-based on input, as in Calendar, so 4 prints as May.
		Calendar c = DateUtil.fromCompactTime(DateUtil.toCompactTime(2020, 4, 17, 8, 30, 15));
		assertEquals("2020-5-17 8:30:15.000", DateUtil.toDBDateTime(c));
		assertTrue(DateUtil.toCompactTime(2009, 0, 1, 0, 0, 0) < 0);
	}

	@Test
	public void dbDateTimeTexts() {
		Timestamp t = DateUtil.toDBDateTime("2012-3-4 5:06:07.123");
		assertEquals("2012-03-04 05:06:07.123", t.toString());
		// Seconds and milliseconds may be left out and default to zero.
		assertEquals("2012-03-04 05:06:00.0", DateUtil.toDBDateTime("2012-3-4 5:06").toString());

		Calendar c = Calendar.getInstance();
		c.set(2012, 2, 4, 5, 6, 7);
		c.set(Calendar.MILLISECOND, 45);
		assertEquals("2012-3-4 5:6:7.045", DateUtil.toDBDateTime(c));
		// Formatting and then parsing restores the exact instant, milliseconds included.
		assertEquals(c.getTimeInMillis(), DateUtil.toDBDateTime(DateUtil.toDBDateTime(c)).getTime());
		assertEquals("2012-3-4", DateUtil.toDBDateTimeDay(c));
		Date d = c.getTime();
		// The Date overload prints no milliseconds.
		assertEquals("2012-3-4 5:6:7", DateUtil.toDBDateTime(d));
		assertEquals("2012-3-4", DateUtil.toDBDateTimeDay(d));
	}

	@Test
	public void pageTimeIsRfc1123() throws Exception {
		// Page time is the HTTP date form in GMT; an ISO-style date is rejected with
		// ParseException.
		assertEquals(784111777000L, DateUtil.getTimeFromPageTime("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
		try {
			DateUtil.getTimeFromPageTime("1994-11-06");
			fail();
		} catch (java.text.ParseException e) {
		}
	}
}
