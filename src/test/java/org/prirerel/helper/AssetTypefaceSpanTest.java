/*
 * Checks that an AssetTypefaceSpan built from a font resource id sets that font and subpixel
 * rendering on a paint when text drawing asks it to update the draw state.
 */
package org.prirerel.helper;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class AssetTypefaceSpanTest {
    @Test
    public void spanDrawsItsTextInTheFont() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The id is looked up by the resource's name, so renaming the font resource breaks this
        // test.
        int font = ResourceHelper.getFontId("font_open_sans");
        SpannableString text = new SpannableString("Khreshchatyk");
        text.setSpan(new AssetTypefaceSpan(ctx, font), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextPaint paint = new TextPaint();
        // Applies every span of this type over the whole text to a fresh paint, as text layout
        // would.
        for (AssetTypefaceSpan span : text.getSpans(0, text.length(), AssetTypefaceSpan.class)) {
            span.updateDrawState(paint);
        }
        // assertSame passes only if ResourcesCompat.getFont returns the same Typeface object that
        // the span got for this id.
        assertSame(ResourcesCompat.getFont(ctx, font), paint.getTypeface());
        assertTrue((paint.getFlags() & Paint.SUBPIXEL_TEXT_FLAG) != 0);
    }
}
