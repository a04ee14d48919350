/* Stand-in for Google Mobile Ads (not served by any registry here): no ad is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** Full width; 50 dp high (the banner's height on a phone). */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        // Always 50 dp here; in the library, the smart banner's height depends on the screen
        // height (32, 50 or 90 dp).
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    /** The full width of the screen. */
    public int getWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
