/*
 * Both methods log at debug level under the single tag TownMap. The two-argument form puts the tag
 * in front of the message, for example "Main: onResume".
 */
package util;

import android.util.Log;

/** Debug trace of the screens' life cycle. */
public final class DebugLog {
	private static final String TAG = "TownMap";

	private DebugLog() {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(String tag, String message) {
		Log.d(TAG, tag + ": " + message);
	}
}
