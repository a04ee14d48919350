/*
 * Tints the image with setColorFilter(int), which uses SRC_ATOP mode: opaque pixels take the
 * colour and transparent pixels stay clear.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The ImageView of the S* widget family; its icon can be tinted. */
public class SImageView extends ImageView {
    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tints the drawable shown with the given colour. */
    public void setFontDrawableColor(int color) {
        setColorFilter(color);
    }
}
