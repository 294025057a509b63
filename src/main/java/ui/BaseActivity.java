package ui;

import android.app.ActionBar;
import android.app.Activity;

import base.TitleBar;

/** Base of the app's screens: a platform Activity with the title bar wrapped as TitleBar. */
public class BaseActivity extends Activity {

    /** The title bar, or null when the theme shows none. */
    public TitleBar getActionBarCompat() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new TitleBar(actionBar);
    }
}
