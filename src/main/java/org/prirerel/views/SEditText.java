/*
 * An edit text that reads a font resource id from its layout attributes in the two-argument
 * constructor and applies it, or falls back to a font looked up by name. Nothing is applied in
 * edit mode, and resource lookup failures are printed and ignored, so the view still builds.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.res.ResourcesCompat;

import resources.ResourceHelper;

public class SEditText extends EditText {
    public SEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = null;
        int fontId = -1;

        try {
            array = context.obtainStyledAttributes(attrs, ResourceHelper.getStyleable("SEditText"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (array != null) {
            // Index 0 is the font resource id, and -1 means none was given, which leads to the
            // fallback font.
            fontId = array.getResourceId(0, -1);
            array.getResourceId(1, -1);
            array.getResourceId(2, -1);

            // The array is recycled right after reading and before the typeface is set.
            array.recycle();

            boolean editMode = isInEditMode();

            if (fontId != -1) {
                if (!editMode) {
                    setTypeface(ResourcesCompat.getFont(getContext(), fontId));
                }
            } else if (!editMode) {
                try {
                    setTypeface(ResourcesCompat.getFont(getContext(), ResourceHelper.getFontId("font_open_sans")));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
