/* Stand-in for Google Mobile Ads (not served by any registry here): no ad is ever loaded. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty banner: loadAd reports the failure to its listener. */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails at once on the calling thread, whereas the library loads in the background and
        // calls the listener later.
        if (listener != null)
            listener.onAdFailedToLoad(new LoadAdError("No ads in this build"));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
