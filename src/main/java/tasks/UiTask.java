package tasks;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MainActivity;
import ru.sylenix.assistant.ProjectionCallback;

/**
 * Runs on the main thread after the system stopped the screen projection (mode 15): the virtual
 * display is let go and the screen is no longer sent.
 */
public final class UiTask implements Runnable {
    public final ProjectionCallback callback;

    public UiTask(ProjectionCallback callback, int mode) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MainActivity.captureRunning = false;
        MainActivity.mediaProjection = null;
        callback.activity.releaseVirtualDisplay();
        AstUtils.stopVedThread("projection stopped");
    }
}
