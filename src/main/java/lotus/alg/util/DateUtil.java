/*
 * Converts times among several forms: compact int seconds counted from the TIME_OF_2010
 * millisecond offset, database-style "year-month-day hour:minute:second" strings, Timestamp, Date
 * and Calendar. It also parses RFC 1123 dates given in GMT. All string forms leave out zero
 * padding except the three-digit millisecond part.
 */
package lotus.alg.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil
{
	static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
	static final long TIME_OF_2010=1264957200000L;
	/**
	 * month follows Calendar.MONTH, so it starts at 0 for January. Fields that are not set keep
	 * their values from the current time, but the millisecond is cleared.
	 */
	public static int toCompactTime(int year, int month, int dayOfMonth, int hour, int minute, int second)
	{
		Calendar d=Calendar.getInstance();
		d.set(Calendar.YEAR, year);
		d.set(Calendar.MONTH, month);
		d.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		d.set(Calendar.HOUR_OF_DAY, hour);
		d.set(Calendar.MINUTE, minute);
		d.set(Calendar.SECOND, second);
		d.set(Calendar.MILLISECOND, 0);
		return toCompactTime(d);
	}
	public static int toCompactTime(Calendar time)
	{
		// Dividing by 1000 drops the milliseconds, so 1500 ms past the offset gives 1. An int
		// holds about 68 years of seconds on either side of the offset, and the cast cuts off
		// anything larger.
		return (int)((time.getTimeInMillis()-TIME_OF_2010)/1000);
	}
	public static Calendar fromCompactTime(int time)
	{
		Calendar ret=Calendar.getInstance();
		// 1000L makes the product a long; in int arithmetic it would overflow above 2,147,483
		// seconds.
		ret.setTimeInMillis(time*1000L+TIME_OF_2010);
		return ret;
	}
	
	static final Pattern numbers=Pattern.compile("[0-9]+");
	/**
	 * Takes up to seven digit runs in order: year, month, day, hour, minute, second and
	 * milliseconds. "2012-3-4 5:06" gives 2012-03-04 05:06:00, and ".045" means 45 ms, as
	 * toDBDateTime(Calendar) writes it. Missing parts become 0, so a missing day
	 * rolls back to the last day of the previous month.
	 */
	public static Timestamp toDBDateTime(String time)
    {
    	int year=0,month=0,day=0;
    	int hour=0,minute=0,second=0,msecond=0;
    	Matcher m=numbers.matcher(time);
    	if(m.find()) year=Integer.valueOf(m.group());
    	if(m.find()) month=Integer.valueOf(m.group());
    	if(m.find()) day=Integer.valueOf(m.group());
    	if(m.find()) hour=Integer.valueOf(m.group());
    	if(m.find()) minute=Integer.valueOf(m.group());
    	if(m.find()) second=Integer.valueOf(m.group());
    	if(m.find()) msecond=Integer.valueOf(m.group());
    	// The deprecated Timestamp constructor takes the year minus 1900, a zero-based month and
    	// nanoseconds, so milliseconds are multiplied by 1,000,000.
    	Timestamp ret=new Timestamp(year-1900,month-1,day,hour,minute,second,msecond*1000000);
    	return ret;
    }
	/**
	 * This format uses the Date's local-time fields and has no millisecond part, so 5:06:07 on 4
	 * March 2012 prints as "2012-3-4 5:6:7".
	 */
	@SuppressWarnings("deprecation")
	public static String toDBDateTime(Date date)
	{
		StringBuilder ret=new StringBuilder(128);
		ret.append(date.getYear()+1900).append('-').append(date.getMonth()+1).append('-').append(date.getDate())
			.append(' ')
			.append(date.getHours()).append(':').append(date.getMinutes()).append(':').append(date.getSeconds());
		return ret.toString();
	}
	public static String toDBDateTime(Calendar date)
	{
		StringBuilder ret=new StringBuilder(128);
		ret.append(date.get(Calendar.YEAR))
				.append('-').append(date.get(Calendar.MONTH)+1)
				.append('-').append(date.get(Calendar.DAY_OF_MONTH))
				.append(' ')
				.append(date.get(Calendar.HOUR_OF_DAY))
				.append(':').append(date.get(Calendar.MINUTE))
				.append(':').append(date.get(Calendar.SECOND))
				// three digits, so 5 ms is ".005" and not ".5", which a database reads as 500 ms
				.append('.').append(String.format("%03d", date.get(Calendar.MILLISECOND)));
		return ret.toString();
	}
	/**
	 * Writes only the date part, for example "2012-3-4", with no padding.
	 */
	@SuppressWarnings("deprecation")
	public static String toDBDateTimeDay(Date date)
	{
		StringBuilder ret=new StringBuilder(128);
		ret.append(date.getYear()+1900).append('-').append(date.getMonth()+1).append('-').append(date.getDate());
		return ret.toString();
	}
	public static String toDBDateTimeDay(Calendar date)
	{
		StringBuilder ret=new StringBuilder(128);
		ret.append(date.get(Calendar.YEAR))
				.append('-').append(date.get(Calendar.MONTH)+1)
				.append('-').append(date.get(Calendar.DAY_OF_MONTH))
				;
		return ret.toString();
	}
	/**
	 * Locale.US lets English day and month names parse under any default locale, and a new
	 * formatter is built on each call because SimpleDateFormat is not thread-safe.
	 */
	public static Date getTimeFromPageTime(String lastModified) throws Exception
	{
		DateFormat format=new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.parse(lastModified);
	}
	/**
	 * Prints sample conversions, including a round trip through the compact form and the span in
	 * seconds from a 2010 Calendar to one moved to 2100.
	 */
	public static void main(String[] args)
	{
		Calendar ret=Calendar.getInstance();
		System.out.println(ret.getTimeInMillis());
		System.out.println(toCompactTime(ret));
		System.out.println(fromCompactTime(toCompactTime(ret)).getTimeInMillis());
		
		Calendar low=Calendar.getInstance();
		low.set(Calendar.YEAR, 2010);
		low.set(Calendar.MONTH, 1);
		low.set(Calendar.DAY_OF_MONTH, 1);
		low.set(Calendar.HOUR_OF_DAY, 1);
		low.set(Calendar.MINUTE, 0);
		low.set(Calendar.SECOND, 0);
		low.set(Calendar.MILLISECOND, 0);
		
		ret.set(Calendar.YEAR, 2100);
		System.out.println((ret.getTimeInMillis()-low.getTimeInMillis())/1000);
		System.out.println(low.getTimeInMillis());
		
		System.out.println(toDBDateTime(new Date()));
		System.out.println(toDBDateTime(Calendar.getInstance()));
		System.out.println(toDBDateTimeDay(new Date()));
		System.out.println(toDBDateTimeDay(Calendar.getInstance()));
	}
}
