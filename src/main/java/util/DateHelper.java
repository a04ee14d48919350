/*
 * toDay clears the hour, minute, second and millisecond fields in the default time zone, so 00:01
 * and 23:59 of the same local day give the same value.
 */
package util;

import java.util.Calendar;

public final class DateHelper {
	private DateHelper() {
	}

	/** Local midnight of the day that holds millis: equal for two times of the same day. */
	public static long toDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
