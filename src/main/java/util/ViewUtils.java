/*
 * dpToPx multiplies by the display density through TypedValue.applyDimension, without rounding: 16
 * dp on a density 3.0 screen gives 48.0 px.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

public final class ViewUtils {
	private ViewUtils() {
	}

	/** Density-independent pixels to pixels on this screen. */
	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
