package fonts;

import android.content.Context;
import android.graphics.Typeface;

/** Loads a typeface from a font resource. */
public final class FontLoader {
	private FontLoader() {
	}

	public static Typeface getFont(Context context, int fontId) {
		return q2.FontLoader.load(context, fontId);
	}
}
