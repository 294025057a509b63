/*
 * When a dialog is shown, starts a countdown on its negative button. Mode 0 hands the button to
 * ModeCountDownTimer; any other mode runs a 30-second ButtonCountdownTimer in mode 3, which only
 * dismisses the dialog if it is still open.
 */
package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.widget.Button;

public final class ButtonCountdownShowListener implements DialogInterface.OnShowListener {
    public final int mode;

    public ButtonCountdownShowListener(int i) {
        this.mode = i;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (mode) {
            case 0:
                new ModeCountDownTimer(((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE)).start();
                break;

            default:
                Button button = ((ui.AppAlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                new ButtonCountdownTimer(this, 30000L, button, button.getText(), dialog, 3).start();
                break;
        }
    }
}
