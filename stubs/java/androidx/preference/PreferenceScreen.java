// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** The root of a preference hierarchy; it has no row of its own, its members fill the list. */
public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View empty = new View(parent.getContext());
        empty.setVisibility(View.GONE);
        return empty;
    }

    @Override
    protected void onBindView(View view) {
    }
}
