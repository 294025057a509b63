/*
 * Click handler for two dialogs, chosen by mode. In mode 0 the owner is MainActivity: it marks the
 * seance at index as loaded and connects to it. In any other mode the owner is PowerActivity and
 * index is the chosen power command. The command is sent unless the seance is paused, and then
 * both the dialog and the screen close.
 */
package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.widget.Toast;

import ui.BaseActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final BaseActivity owner;
    public final int mode, index;

    public DialogButtonListener(BaseActivity owner, int index, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // The owner must be the activity class that the mode expects, or this cast throws
                // ClassCastException.
                MainActivity activity = (MainActivity) owner;
                activity.getClass();
                dialog.dismiss();
                AstService.instance.getSeance(index).loaded = true;
                activity.connectSeance(index);
                break;
            default:
                PowerActivity powerActivity = (PowerActivity) owner;
                String[] modes = PowerActivity.powerModes;
                if (AstService.instance.getSeance(powerActivity.seanceId).paused) {
                    AstUtils.sendStatusNotice(Toast.LENGTH_SHORT, AstUtils.getResString(R.string.connection_paused));
                } else {
                    boolean sent;
                    // Index 6 is the only command that takes a port, a MAC text and the advanced
                    // flag from the form. Every other command sends port 0 and an empty address.
                    if (index == 6) {
                        boolean force = powerActivity.advancedCheckBox.isChecked();
                        String mac = powerActivity.macEdit.getText().toString();
                        // An empty or non-numeric port field makes parseInt throw
                        // NumberFormatException.
                        int port = Integer.parseInt(powerActivity.portEdit.getText().toString());
                        sent = powerActivity.sendPowerCommand(index, port, mac, force);
                    } else {
                        sent = powerActivity.sendPowerCommand(index, 0, "", powerActivity.advancedCheckBox.isChecked());
                    }

                    if (!sent) {
                        AstUtils.log("E", "Error send powerPack");
                    }
                }
                // The dialog and screen close whether or not anything was sent, including when the
                // seance is paused.
                dialog.dismiss();
                powerActivity.finish();
                break;
        }
    }
}
