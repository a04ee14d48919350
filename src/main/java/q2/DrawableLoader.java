package q2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/** Loads a drawable resource. */
public final class DrawableLoader {
	private DrawableLoader() {
	}

	public static Drawable load(Resources resources, int drawableId) {
		return ResourcesCompat.getDrawable(resources, drawableId, null);
	}
}
