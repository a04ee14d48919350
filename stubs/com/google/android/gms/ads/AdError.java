/* Stand-in for Google Mobile Ads (not served by any registry here): no ad is ever loaded. */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
