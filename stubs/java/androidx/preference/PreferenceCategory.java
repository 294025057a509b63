// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** A titled section of a preference screen. */
public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context) {
        this(context, null);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void performClick() {
    }
}
