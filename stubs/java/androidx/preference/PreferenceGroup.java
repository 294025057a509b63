// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A preference holding other preferences, in XML order. */
public abstract class PreferenceGroup extends Preference {
    private final List<Preference> mPreferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean addPreference(Preference preference) {
        mPreferences.add(preference);
        preference.setParent(this);
        if (getPreferenceManager() != null) {
            preference.onAttachedToHierarchy(getPreferenceManager());
        }
        return true;
    }

    public boolean removePreference(Preference preference) {
        boolean removed = mPreferences.remove(preference);
        if (removed) {
            preference.setParent(null);
            preference.removeRows();
            preference.onDetached();
        }
        return removed;
    }

    /** Finds the preference with this key in this group or below it. */
    public <T extends Preference> T findPreference(CharSequence key) {
        if (key == null) {
            throw new IllegalArgumentException("Key cannot be null");
        }
        if (TextUtils.equals(getKey(), key)) {
            return (T) this;
        }
        for (Preference preference : mPreferences) {
            if (TextUtils.equals(preference.getKey(), key)) {
                return (T) preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    @Override
    public void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        for (Preference preference : mPreferences) {
            preference.onAttachedToHierarchy(preferenceManager);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        for (Preference preference : mPreferences) {
            preference.onDetached();
        }
    }

    /** Adds the rows of this group and its members to a list (the real library binds them in an adapter). */
    @Override
    public void addRows(ViewGroup list) {
        super.addRows(list);
        for (Preference preference : mPreferences) {
            preference.addRows(list);
        }
    }

    @Override
    void removeRows() {
        super.removeRows();
        for (Preference preference : mPreferences) {
            preference.removeRows();
        }
    }

    @Override
    public void notifyChanged() {
        super.notifyChanged();
        // a hidden group hides its members with it
        for (Preference preference : mPreferences) {
            preference.notifyChanged();
        }
    }
}
