package res;

import android.util.TypedValue;

/** The scratch value of resource lookups (the drawables load with ResourcesCompat.getDrawable). */
public final class DrawableLoader {
    /** Scratch value for resource lookups, one per thread. */
    public static final ThreadLocal<TypedValue> typedValue = new ThreadLocal<>();
}
