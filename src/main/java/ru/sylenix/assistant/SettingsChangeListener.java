package ru.sylenix.assistant;

import android.content.SharedPreferences;

import androidx.preference.Preference;

/** Keeps the settings screen in step with the settings file while the screen is shown. */
public final class SettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SettingsActivity activity;

    public SettingsChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        SettingsActivity.SettingsFragment fragment = activity.settingsFragment;
        if (key == null || fragment == null) {
            return;
        }
        switch (key) {
            case "settingsType": {
                // "0": the settings come from the central configuration and are not edited here
                boolean own = !"0".equals(prefs.getString(key, "1"));
                fragment.updateAccessPrefs(own);
                fragment.setPassPrefsEnabled(own);
                Preference logsLifeTime = fragment.findPreference("logsLifeTime");
                if (logsLifeTime != null) {
                    logsLifeTime.setEnabled(own);
                }
                fragment.updateSettingsTypeEnabled();
                break;
            }
            case "fixPass": {
                // a typed password (not the stored hash shown by its prefix; none shown when none is stored) becomes the new hash
                String value = prefs.getString(key, "");
                if (activity.passPrefix.isEmpty() || !value.startsWith(activity.passPrefix)) {
                    activity.recreateFixPass(value);
                    activity.passDirty = true;
                    String hash = activity.fixPassEncoded;
                    activity.passPrefix = hash.substring(0, Math.min(5, hash.length()));
                }
                break;
            }
            case "pref_rmtdShowBlackScreen":
                activity.updateBlockInputPref(true);
                activity.notifyOnPause = true;
                break;
            case "pref_rmtdOnlyView": {
                boolean onlyView = prefs.getBoolean(key, false);
                Preference buttons = fragment.findPreference("pref_rmtdShowAndroidButtons");
                if (buttons != null) {
                    buttons.setEnabled(!onlyView);
                    buttons.setSummary(onlyView ? AstUtils.getResString(R.string.only_view_hint) : "");
                }
                break;
            }
            case "pref_rmtdMouseSize":
            case "pref_rmtdSound": {
                // these two are kept per remote device
                String hwid = SettingsActivity.hwid;
                if (hwid != null && !hwid.isEmpty()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (key.equals("pref_rmtdSound")) {
                        editor.putBoolean(key + hwid.replace(" ", ""), prefs.getBoolean(key, false));
                    } else {
                        editor.putInt(key + hwid.replace(" ", ""), prefs.getInt(key, 1));
                    }
                    editor.apply();
                }
                break;
            }
            case "passLifeTime":
                // the access password is renewed at the new lifetime
                AppState.loadSettings();
                app.util.Logger.sendMessage(1, 1117, 0);
                break;
            case "prefOwnIdServer":
            case "prefIdServerAddress":
                // the service registers again at the ID server now set
                AppState.loadSettings();
                app.util.Logger.sendMessage(1, 289, 0);
                break;
            case "pref_fullsizeRatio":
                // the screen capture is made again at the new size when the screen closes
                activity.notifyOnPause = true;
                break;
            default:
                break;
        }
    }
}
