package listeners;

import android.content.Context;
import android.widget.CompoundButton;

import prefs.PreferencesUtils;

/**
 * A check box of a screen's dialog; mode 4: "do not ask again" of the question before remote
 * control in DevicesActivity (kept as showConnectDialog = not checked).
 */
public final class ActivityActionListener implements CompoundButton.OnCheckedChangeListener {
    public final Object owner;
    public final int mode;

    public ActivityActionListener(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            default:
                Context context = ((Context) owner).getApplicationContext();
                PreferencesUtils.getPreferences(context).edit().putBoolean("showConnectDialog", !isChecked).apply();
                break;
        }
    }
}
