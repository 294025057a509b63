/*
 * Dialog key listener that moves focus to the positive button on a plain Enter press. Both modes
 * behave the same.
 */
package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class EnterKeyListener implements DialogInterface.OnKeyListener {
    public final int mode;

    public EnterKeyListener(int i) {
        this.mode = i;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (mode) {
            case 0:
                // hasNoModifiers skips Enter when Shift, Ctrl or a similar key is held. Returning
                // false never consumes the key, so the dialog's normal key handling still runs
                // after the focus moves.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.hasNoModifiers())
                    ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                // don't consume the event
                return false;

            default:
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.hasNoModifiers())
                    ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                // don't consume the event
                return false;
        }
    }
}
