/*
 * Both constructors call loadFont, so every STextView, whether inflated or built in code, gets the
 * font_open_sans typeface, looked up by name.
 */
package org.prirerel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import resources.ResourceHelper;

/** A TextView in the app's font, font_open_sans. */
public class STextView extends TextView {
    public STextView(Context context) {
        super(context);
        loadFont();
    }

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont();
    }

    private void loadFont() {
        // In the layout preview the font lookup is skipped and the default typeface is shown.
        if (isInEditMode())
            return;
        try {
            setTypeface(ResourcesCompat.getFont(getContext(), ResourceHelper.getFontId("font_open_sans")));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            // If the font resource is missing, the view keeps its default typeface and only the
            // stack trace is printed.
            e.printStackTrace();
        }
    }
}
