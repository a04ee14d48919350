package util;

import android.content.res.Configuration;

import org.prirerel.mapyourtown.TownMapApplication;

public final class ScreenSize {
	private ScreenSize() {
	}

	/** True on large and extra large screens. */
	public static boolean isLargeScreen() {
		// The mask keeps only the size bits, and the size constants rise from small to xlarge, so
		// >= LARGE accepts both large and xlarge.
		int size = TownMapApplication.getAppContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
