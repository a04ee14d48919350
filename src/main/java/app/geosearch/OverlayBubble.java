/*
 * Static helpers for mapsforge overlays. createBitmap measures a view without limits, lays it out,
 * draws it on an ARGB_8888 canvas and converts the result to a mapsforge bitmap. createPaint
 * builds a mapsforge paint from a colour, a width and a style. setBackground sets the drawable,
 * such as a pin, that the view then draws as its background.
 */
package app.geosearch;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Turns a view (a text bubble or a pin drawn as a view background) into a bitmap that a mapsforge
 * marker can draw, and makes paints for overlay lines.
 */
public final class OverlayBubble {
    private OverlayBubble() {
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Lays the view out at its own size and draws it. Returns null when the view has no size.
     */
    public static Bitmap createBitmap(Context context, View view) {
        // UNSPECIFIED with size 0 puts no bound on either side, so the measured size is the size
        // the view wants, for example a bubble's text width plus its padding.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        // layout places the view and its children within those bounds, which draw needs before it
        // can paint them at their positions.
        view.layout(0, 0, width, height);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The platform bitmap is wrapped in a BitmapDrawable with the context's resources, which
        // AndroidGraphicFactory converts into the mapsforge bitmap that is returned.
        return AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(context.getResources(), bitmap));
    }

    /**
     * strokeWidth is an int and is passed as it is, and style chooses between fill and stroke.
     */
    public static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }
}
