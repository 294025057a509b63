/*
 * Counts down on a dialog button's label and runs a timeout action chosen by mode. Every tick in
 * every mode rewrites the label as the original text plus the remaining seconds. On finish, mode 0
 * dismisses the dialog and reports a refused access decision. Mode 1 and the default branch
 * dismiss it, report a timed-out connection for the listener's seance, cancel the pending request
 * and post code 405. Mode 3 only dismisses. The listener must be the class each mode casts it to.
 */
package ru.sylenix.assistant;

import app.core.Connection;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class ButtonCountdownTimer extends CountDownTimer {
    public final int mode;

    public final DialogInterface.OnShowListener listener;
    public final Button button;
    /**
     * This is the original caption, kept so each tick rebuilds the label from it rather than from
     * text that already carries a count.
     */
    public final CharSequence text;
    public final DialogInterface dialog;

    /**
     * This is a fixed 30-second countdown in mode 0; the listener must be a CountdownShowListener
     * because onFinish reads its mode.
     */
    public ButtonCountdownTimer(CountdownShowListener listener, Button button, CharSequence text, DialogInterface dialog) {
        super(30000, 100);
        this.mode = 0;
        this.listener = listener;
        this.button = button;
        this.text = text;
        this.dialog = dialog;
    }

    public ButtonCountdownTimer(DialogInterface.OnShowListener listener, long millisInFuture, Button button, CharSequence text, DialogInterface dialog, int mode) {
        // The timer ticks every 100 ms, so the shown second changes promptly.
        super(millisInFuture, 100);
        this.mode = mode;
        this.listener = listener;
        this.button = button;
        this.text = text;
        this.dialog = dialog;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        switch (mode) {
            default:
                // The +1 makes the label run from the full value down to 1 rather than ending at
                // 0. With 29950 ms left, toSeconds gives 29, which is shown as 30; with 400 ms
                // left it gives 0, which is shown as 1.
                this.button.setText(String.format(Locale.getDefault(), "%s (%d)",
                        this.text, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                return;
        }
    }

    @Override
    public final void onFinish() {
        switch (mode) {
            case 0:
                // The isShowing check keeps the timeout action from running after the user has
                // already closed the dialog.
                if (((ui.AppAlertDialog) this.dialog).isShowing()) {
                    this.dialog.dismiss();
                    // false reports the request as refused because nobody answered before the
                    // timeout.
                    Connection.applyAccessDecision(((CountdownShowListener) this.listener).mode, false);
                }
                break;

            case 1: {
                if (((ui.AppAlertDialog) this.dialog).isShowing()) {
                    try {
                        this.dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.w(e.getMessage(), e);
                    }
                    Connection.onConnectionFailed(
                        (String) ((InputFocusShowListener) this.listener).target.pair.hwid,
                        ((InputFocusShowListener) this.listener).activity.getResources().getString(R.string.error_connect_timed_out),
                        true, false
                    );
                    AstService.instance.cancelRequest(((InputFocusShowListener) this.listener).requestCode);
                    AstUtils.sendToHandler(1, new app.action.CodeAction(2), 405, 0);
                }
                break;
            }

            case 3:
                // the question closes unanswered
                if (((ui.AppAlertDialog) this.dialog).isShowing()) {
                    this.dialog.dismiss();
                }
                break;

            default: {
                if (((ui.AppAlertDialog) this.dialog).isShowing()) {
                    try {
                        this.dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.w(e.getMessage(), e);
                    }
                    Connection.onConnectionFailed(
                        (String) ((InputFocusShowListener) this.listener).target.pair.hwid,
                        ((InputFocusShowListener) this.listener).activity.getResources().getString(R.string.error_connect_timed_out),
                        true, false
                    );
                    AstService.instance.cancelRequest(((InputFocusShowListener) this.listener).requestCode);
                    AstUtils.sendToHandler(1, new app.action.CodeAction(2), 405, 0);
                }
                break;
            }
        }
    }
}
