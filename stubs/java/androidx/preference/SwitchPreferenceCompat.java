// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/** An on/off preference shown with a switch. */
public class SwitchPreferenceCompat extends TwoStatePreference {
    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceCompat(Context context) {
        this(context, null);
    }
}
