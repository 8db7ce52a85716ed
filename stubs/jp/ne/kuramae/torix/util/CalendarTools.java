/* Stand-in for the maker's utility library jp.ne.kuramae.torix.util, which can't be had: a small working replacement. */
package jp.ne.kuramae.torix.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Formats and converts Calendars. */
public class CalendarTools {
	public static String toDateString(Calendar cal) {
		return format("yyyy/MM/dd", cal);
	}

	public static String toDateTime(Calendar cal) {
		return format("yyyy/MM/dd HH:mm:ss", cal);
	}

	/** A copy at 00:00:00.000 of the same day. */
	public static Calendar toMidnight(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	public static Calendar toCalendar(Timestamp time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time.getTime());
		return c;
	}

	private static String format(String pattern, Calendar cal) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}
}
