// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** Gives preferences their SharedPreferences (the app's default file); the app's manager holds the root screen. */
public class PreferenceManager {
    private final Context mContext;
    private SharedPreferences mSharedPreferences;

    public PreferenceManager(Context context) {
        mContext = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE);
    }

    public static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = getDefaultSharedPreferences(mContext);
        }
        return mSharedPreferences;
    }

    public PreferenceScreen getPreferenceScreen() {
        return null;
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    /** The editor a preference writes its value with. */
    protected SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /** Whether a preference applies its write at once (false while a batch is being inflated). */
    protected boolean shouldCommit() {
        return true;
    }
}
