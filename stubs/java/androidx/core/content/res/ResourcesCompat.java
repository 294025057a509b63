// Stand-in for androidx.core (not served here): only the members this app calls.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }

    /** Receives a font once it is loaded. */
    public abstract static class FontCallback {
        public abstract void onFontRetrieved(Typeface typeface);
    }
}
