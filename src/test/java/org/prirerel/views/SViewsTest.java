/*
 * Robolectric tests that build each custom widget directly from an attribute set, the way layout
 * inflation would, and check what the attributes produce. They cover the font, the image, the
 * switch between progress and empty view, and the message colour after a configuration change, and
 * they check that DxTabHost's onDraw is reached. ResourceHelper resolves resource ids by name, so
 * the tests need no generated R class.
 */
package org.prirerel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.prirerel.view.DxTabHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import resources.ResourceHelper;

/** The S* widgets as a layout builds them. */
@RunWith(RobolectricTestRunner.class)
public class SViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sButtonTakesTheFontOfItsAttribute() throws Exception {
        int font = ResourceHelper.getFontId("font_open_sans");
        SButton button = new SButton(ctx, Robolectric.buildAttributeSet()
                .addAttribute(ResourceHelper.getAttrId("sFont"), "@font/font_open_sans").build());
        // assertSame requires the button to hold the very Typeface object that
        // ResourcesCompat.getFont returns for that font, not merely an equal one.
        assertSame(ResourcesCompat.getFont(ctx, font), button.getTypeface());
    }

    @Test
    public void sEditTextWithoutAttributeFallsBackToOpenSans() throws Exception {
        // No sFont attribute is given, so the widget must use its Open Sans default.
        SEditText edit = new SEditText(ctx, Robolectric.buildAttributeSet().build());
        assertSame(ResourcesCompat.getFont(ctx, ResourceHelper.getFontId("font_open_sans")), edit.getTypeface());
    }

    @Test
    public void sImageButtonShowsTheDrawableOfItsAttribute() throws Exception {
        SImageButton button = new SImageButton(ctx, Robolectric.buildAttributeSet()
                .addAttribute(ResourceHelper.getAttrId("sDrawable"), "@drawable/icon_spb").build());
        // The Robolectric shadow records which resource id the bitmap was loaded from. The cast
        // fails if the widget holds some other kind of drawable.
        assertEquals(ResourceHelper.getDrawableId("icon_spb"),
                Shadows.shadowOf(((BitmapDrawable) button.getDrawable())).getCreatedFromResId());
    }

    @Test
    public void smartProgressBarSwitchesProgressAndEmptyView() throws Exception {
        SmartProgressBar bar = new SmartProgressBar(ctx, Robolectric.buildAttributeSet().build());
        // The bar is built with two children: child 0 is the progress view and child 1 the empty
        // view.
        View progress = bar.getChildAt(0);
        View empty = bar.getChildAt(1);
        bar.showProgress();
        assertTrue(bar.isProgressShowing());
        assertEquals(View.GONE, empty.getVisibility());
        bar.showEmpty();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(ctx.getString(ResourceHelper.getStringId("desc_empty")),
                ((STextView) empty.findViewById(ResourceHelper.getId("emptyTextView"))).getText().toString());
        // hideAll must clear both states, progress and empty, at once.
        bar.hideAll();
        assertFalse(bar.isProgressShowing());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void smartProgressBarAfterARotationShowsNewEmptyContentInItsColour() throws Exception {
        // The colour is given as opaque green; 0xff00ff00 is the same value as the int the view
        // returns.
        SmartProgressBar bar = new SmartProgressBar(ctx, Robolectric.buildAttributeSet()
                .addAttribute(ResourceHelper.getAttrId("spbMessageColor"), "#ff00ff00").build());
        // A copy of the current configuration stands for a rotation; the colour read at
        // construction must survive it.
        bar.dispatchConfigurationChanged(new Configuration(ctx.getResources().getConfiguration()));
        bar.setEmptyContent(ResourceHelper.getStringId("go_to_map"), ResourceHelper.getDrawableId("bluepin"));
        STextView text = (STextView) bar.getChildAt(1).findViewById(ResourceHelper.getId("emptyTextView"));
        // The text comes from the go_to_map string, set after the configuration change.
        assertEquals("Go to map", text.getText().toString());
        assertEquals(0xff00ff00, text.getCurrentTextColor());
    }

    @Test
    public void dxTabHostPaintsItsTabStrip() throws Exception {
        // A one-element array, because the anonymous subclass can only capture effectively final
        // locals but must still record the call.
        boolean[] painted = {false};
        DxTabHost host = new DxTabHost(ctx, Robolectric.buildAttributeSet().build()) {
            @Override
            protected void onDraw(Canvas canvas) {
                painted[0] = true;
                super.onDraw(canvas);
            }
        };
        host.setLabels(new String[] {"Map", "Search"});
        FrameLayout parent = new FrameLayout(ctx);
        // Measure, layout and draw run in the framework's order at an exact 720×400 size into a
        // real bitmap, so onDraw is reached through the parent's draw.
        parent.addView(host, 720, 400);
        parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 720, 400);
        parent.draw(new Canvas(Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(painted[0]);
    }
}
