/*
 * On show, starts ButtonCountdownTimer's fixed 30-second mode-0 countdown on the negative button.
 * If that countdown expires while the dialog is open, this listener's mode goes to
 * Connection.applyAccessDecision as a refusal.
 */
package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.widget.Button;

public final class CountdownShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public CountdownShowListener(int i) {
        this.mode = i;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        Button button = ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        new ButtonCountdownTimer(this, button, button.getText(), dialog).start();
    }
}
