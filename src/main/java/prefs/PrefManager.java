package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

/**
 * The settings fragment's preference manager. While noCommit is set (during inflation), the
 * preferences write their initial values into one editor, which the fragment applies at the end.
 */
public class PrefManager extends PreferenceManager {
    public boolean noCommit;
    public SharedPreferences.Editor editor;
    public PreferenceScreen preferenceScreen;

    public PrefManager(Context context) {
        super(context);
    }

    @Override
    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    @Override
    protected SharedPreferences.Editor getEditor() {
        if (!noCommit) {
            return super.getEditor();
        }
        if (editor == null) {
            editor = getSharedPreferences().edit();
        }
        return editor;
    }

    @Override
    protected boolean shouldCommit() {
        return !noCommit;
    }
}
