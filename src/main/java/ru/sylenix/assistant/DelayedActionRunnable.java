/*
 * Runs a deferred action chosen by mode. Mode 0 lets the screen of LockableActivity.current sleep
 * again, mode 1 stops the shared MediaProjection if there is one, and any other mode sends the
 * hidden-connection error string.
 */
package ru.sylenix.assistant;

import android.media.projection.MediaProjection;
import android.view.WindowManager;

public final class DelayedActionRunnable implements Runnable {
    public final int mode;

    public DelayedActionRunnable(int i) {
        this.mode = i;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // disable FLAG_KEEP_SCREEN_ON (idle timeout)
                LockableActivity.current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case 1:
                MediaProjection projection = MainActivity.mediaProjection;
                if (projection != null) {
                    projection.stop();
                }
                break;

            default:
                AstUtils.sendResError(R.string.break_connection_hidden);
                break;
        }
    }
}
