package res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/** Loads a drawable resource for a theme (null: the resources' own). */
public final class DrawableLoader {
    /** Scratch value for resource lookups, one per thread. */
    public static final ThreadLocal<TypedValue> typedValue = new ThreadLocal<>();

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
