/*
 * Handles expiry of a device connection wait. If the session index is still present in
 * AstService.seances, it reports a no-answer failure for that session's hwid, deletes the session
 * and raises AppState.stopSignal. In every case it then posts message 409 carrying the connect
 * button id.
 */
package ru.sylenix.assistant;

import app.core.Connection;
import app.core.WinAction;

import java.util.TimerTask;

/**
 * Timer task fired when waiting for a device connection runs out.
 */
public final class DeviceConnWaitTask extends TimerTask {
    /** Main Activity of application. */
    public final MainActivity activity;
    /**
     * Position in AstService.seances of the session being waited for.
     */
    public final int serviceIndex;

    /**
     * Constructor.
     *
     * @param activity  main activity
     */
    public DeviceConnWaitTask(MainActivity activity, int serviceIndex) {
        super();
        this.activity = activity;
        this.serviceIndex = serviceIndex;
    }

    @Override
    public final void run() {
        // An index at or past the list's end means the session is already gone, so only the button
        // message is sent.
        if (serviceIndex < AstService.seances.items.size()) {
            AstUtils.log("", "deviceConnWaitTimer fired for " + (String) AstService.seances.get(serviceIndex).pair.hwid + "");
            Connection.onConnectionFailed((String) AstService.seances.get(serviceIndex).pair.hwid, activity.getString(R.string.device_no_answer), AppState.state != 6, true);
            AstService.seances.delete(serviceIndex);
            AstUtils.log("", "Force terminate cryptographic initialization");
            AppState.stopSignal.set(true);
        }

        WinAction dParams = new WinAction();

        dParams.lParam = R.id.connect_button;
        dParams.wParam = 1;
        AstUtils.sendWinMsgToHandler(1, dParams, 409);
    }
}
