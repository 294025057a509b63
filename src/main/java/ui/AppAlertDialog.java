package ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialog: a platform AlertDialog that AlertBuilder fills in. Callers use
 * getButton/show/dismiss/setOnShowListener on it as on any AlertDialog.
 */
public class AppAlertDialog extends AlertDialog {
    public AppAlertDialog(Context context) {
        super(context);
    }
}
