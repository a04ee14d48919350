/*
 * formatDate uses java.text's MEDIUM date style for the resources' locale. formatTime asks the
 * platform for the best pattern for the skeleton "jm", where j uses 12 or 24 hours as the locale
 * prefers.
 */
package util;

import android.content.res.Resources;
import android.text.format.DateFormat;

import java.util.Date;

/** Dates and times of the search history, in the locale of the resources. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** The day, for a section header: for example "15 Dec 2024". */
	public static String formatDate(Resources res, long millis) {
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
				res.getConfiguration().locale).format(new Date(millis));
	}

	/** The time of day, for a row: for example "14:05". */
	public static String formatTime(Resources res, long millis) {
		String pattern = DateFormat.getBestDateTimePattern(res.getConfiguration().locale, "jm");
		return DateFormat.format(pattern, millis).toString();
	}
}
