package util;

import android.util.Log;

/** Debug log with the caller's tag. */
public final class AppLog {
	private AppLog() {
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
