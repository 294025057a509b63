/*
 * Prepares a text-entry dialog as it appears and arms its timeout. Mode 0 focuses the input field
 * and asks for the soft keyboard; the default mode only asks for the keyboard. Both then start a
 * ButtonCountdownTimer on the negative button lasting AppState.dialogTimeoutMs, in mode 1 or 2.
 * When that timer expires, it reads target, activity and requestCode from this listener to report
 * the timeout and cancel the request.
 */
package ru.sylenix.assistant;

import app.core.Seance;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public final class InputFocusShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public final MainActivity activity;
    public final EditText input;
    /**
     * ButtonCountdownTimer reads target.pair.hwid from this field when the timeout fires, so it
     * must not be null.
     */
    public final Seance target;
    public final int requestCode;

    public InputFocusShowListener(MainActivity activity, EditText input, Seance target, int requestCode, int i) {
        this.mode = i;
        this.activity = activity;
        this.input = input;
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (mode) {
            case 0:
                this.input.requestFocus();
                InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null, and in that case the keyboard request is
                // skipped.
                if (imm != null) {
                    imm.showSoftInput(this.input, InputMethodManager.SHOW_IMPLICIT);
                }
                Button defaultButton = ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                // The timer gets this listener rather than the individual values, because its
                // finish branch casts the listener back to InputFocusShowListener.
                new ButtonCountdownTimer(this, AppState.dialogTimeoutMs, defaultButton, defaultButton.getText(), dialog, 1).start();
                break;

            default:
                InputMethodManager imm2 = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm2 != null) {
                    imm2.showSoftInput(this.input, InputMethodManager.SHOW_IMPLICIT);
                }
                Button defaultButton2 = ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                new ButtonCountdownTimer(this, AppState.dialogTimeoutMs, defaultButton2, defaultButton2.getText(), dialog, 2).start();
                break;
        }
    }
}
