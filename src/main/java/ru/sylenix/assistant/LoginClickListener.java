/*
 * Sends a click to one of three LoginActivity handlers, chosen by the mode fixed at construction.
 */
package ru.sylenix.assistant;

import android.view.View;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int mode;

    public LoginClickListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Mode 0 goes to onLoginClick and mode 1 to onCfgClick; any other value, such as 2 or -1,
        // goes to onClick.
        switch (mode) {
            case 0:
                activity.onLoginClick(v);
                break;
            case 1:
                activity.onCfgClick(v);
                break;
            default:
                activity.onClick(v);
                break;
        }
    }
}
