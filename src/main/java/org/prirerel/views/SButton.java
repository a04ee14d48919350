/*
 * A button that sets its typeface from a font resource given in its layout attributes, and falls
 * back to a font looked up by name. Both constructors call loadFont, which reads the styleable
 * array and applies the font outside edit mode. It prints and swallows resource lookup failures,
 * so the button still builds with its default typeface.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

import resources.ResourceHelper;

public class SButton extends Button {
    public SButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(context, attrs);
    }

    public SButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFont(context, attrs);
    }


    private void loadFont(Context context, AttributeSet attrs) {
        TypedArray array = null;
        int fontId = -1;

        try {
            array = context.obtainStyledAttributes(attrs, ResourceHelper.getStyleable("SButton"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (array != null) {
            // Attribute index 0 holds the font resource id, and -1 marks it as absent.
            fontId = array.getResourceId(0, -1);
            array.getResourceId(1, -1);
            array.getInt(2, -1);

            // The array is recycled once its values have been read and before any typeface work.
            array.recycle();

            // In edit mode no typeface is set, whether or not a font id was given.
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
