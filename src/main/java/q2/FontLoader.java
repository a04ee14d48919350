package q2;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Loads a typeface from a font resource. */
public final class FontLoader {
	private FontLoader() {
	}

	public static Typeface load(Context context, int fontId) {
		return ResourcesCompat.getFont(context, fontId);
	}
}
