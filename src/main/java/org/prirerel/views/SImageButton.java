/*
 * An image button that takes its image from a drawable resource named in its layout attributes.
 * Only the two-argument constructor reads the attribute. In edit mode it shows a drawable looked
 * up by name instead, and lookup failures are printed and ignored, so the button still builds
 * without an image.
 */
package org.prirerel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import resources.ResourceHelper;

public class SImageButton extends ImageButton {
    private boolean pending = false;

    /**
     * The three-argument constructor reads no attributes, so a button built this way keeps only
     * what the superclass sets.
     */
    public SImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = null;
        int drawableId = -1;
        Drawable drawable = null;

        try {
            array = context.obtainStyledAttributes(attrs, ResourceHelper.getStyleable("SImageButton"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (array != null) {
            // Index 0 is the drawable resource id. When it is -1, no image is set in either mode.
            drawableId = array.getResourceId(0, -1);

            array.recycle();

            if (drawableId != -1) {
                // The edit-mode branch sets an image only if the lookup by name succeeded and
                // returned a drawable.
                if (isInEditMode()) {
                    try {
                        drawable = getResources().getDrawable(ResourceHelper.getDrawableId("empty_internal"));
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (drawable != null) {
                        setImageDrawable(drawable);
                    }
                } else {
                    setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
                }
            }
        }
    }

    /**
     * Measuring is passed straight to the superclass with the same specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
