/*
 * create calls resources.getDrawable(id, null), so no theme is applied. Its return type is
 * Drawable, so setColor cannot be called on the result without a cast.
 */
package fonts;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A drawable drawn from an icon font, tinted by setColor. The app's icons are plain drawable
 * resources, so create returns the resource's own drawable.
 */
public abstract class FontDrawable extends Drawable {
    public abstract void setColor(int color);

    public static Drawable create(Resources resources, int id) {
        return resources.getDrawable(id, null);
    }
}
