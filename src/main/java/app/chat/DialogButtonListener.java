package app.chat;

import android.content.DialogInterface;

/**
 * The "no"/"cancel" button of a question (also named listeners.DialogActionListener): the selector
 * tells which dialog it closes (1 remote keyboard notice, 3 start of remote control, 6 new folder,
 * 7 rename, 8 licence key input, 9 licence confirmation, 11 power command); each just closes it.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogButtonListener(int mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.cancel();
                break;
        }
    }
}
