package org.prirerel.helper;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.res.ResourcesCompat;

/**
 * Ein Span, das den Typeface zu einer ID lädt und auf den Text anwendet.
 */
public class AssetTypefaceSpan extends MetricAffectingSpan
        implements ParcelableSpan
{

    private final int typefaceId;
    private Context context;

    /**
     * @param context    Android-Context, um den Typeface laden zu können
     */
    public AssetTypefaceSpan(Context context, int typefaceId)
    {
        this.typefaceId = typefaceId;
        this.context = context;
    }


    public int getTypeId() {
        // This is a constant, so every instance reports the same span type id through
        // getSpanTypeId.
        return 13;
    }

    /**
     * Aufruf beim Parcelable-Stuff; wir schreiben direkt den Integer.
     */
    public void writeTypefaceId(Parcel dest, int flags) {
        // Only the typeface id goes into the parcel; the context is not written.
        dest.writeInt(typefaceId);
    }

    // Parcelable stuff
    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public int getSpanTypeId() {
        return getTypeId();
    }

    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(context, ds, typefaceId);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring applies the same typeface as drawing, so measured widths match the text that
        // updateDrawState renders.
        applyTypeface(context, paint, typefaceId);
    }

    /**
     * Setzt den Typeface zur angegebenen ID auf den Paint
     * und aktiviert Subpixel-Text.
     */
    private static void applyTypeface(
            Context context,
            Paint paint,
            int  typefaceId)
    {
            // Hier einfach direkt setzen (kein Zusammenführen/Merge)
            paint.setTypeface(ResourcesCompat.getFont(context, typefaceId));

            // The flag is ORed in, so any flags already set on the paint are kept.
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeTypefaceId(dest, flags);
    }
}
