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
                int resumed = MainActivity.resumedCount;
                MainActivity activity = (MainActivity) owner;
                activity.getClass();
                dialog.dismiss();
                AstService.instance.getSeance(index).loaded = true;
                activity.connectSeance(index);
                break;
            default:
                PowerActivity activity2 = (PowerActivity) owner;
                String[] modes = PowerActivity.powerModes;
                if (AstService.instance.getSeance(activity2.seanceId).paused) {
                    AstUtils.sendStatusNotice(Toast.LENGTH_SHORT, AstUtils.getResString(R.string.connection_paused));
                } else {
                    boolean sent;
                    if (index == 6) {
                        boolean force = activity2.advancedCheckBox.isChecked();
                        String mac = activity2.macEdit.getText().toString();
                        int port = Integer.parseInt(activity2.portEdit.getText().toString());
                        sent = activity2.sendPowerCommand(index, port, mac, force);
                    } else {
                        sent = activity2.sendPowerCommand(index, 0, "", activity2.advancedCheckBox.isChecked());
                    }

                    if (!sent) {
                        AstUtils.log("E", "Error send powerPack");
                    }
                }
                dialog.dismiss();
                activity2.finish();
                break;
        }
    }
}
