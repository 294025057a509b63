package ru.sylenix.assistant;

import globals.ConnectionState;
import ru.sylenix.assistant.DesktopState;
import ru.sylenix.assistant.DialogParams;
import ru.sylenix.assistant.SessionState;

import java.util.TimerTask;

/**
 * Timer task fired when waiting for a device connection runs out.
 */
public final class DeviceConnWaitTask extends TimerTask {
    /** Main Activity of application. */
    public final MainActivity activity;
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
        MainActivity a = activity;

        if (serviceIndex < AstService.deviceWaits.items.size()) {
            AstUtils.log("", "deviceConnWaitTimer fired for " + (String) AstService.deviceWaits.get(serviceIndex).info.deviceId + "");
            ConnectionState.onConnectionFailed((String) AstService.deviceWaits.get(serviceIndex).info.deviceId, a.getString(2131820915), SessionState.state != 6, true);
            AstService.deviceWaits.remove(serviceIndex);
            AstUtils.log("", "Force terminate cryptographic initialization");
            DesktopState.stopSignal.set(true);
        }

        boolean listenFlag = AstUtils.clipboardListenerEnabled;

        DialogParams dParams = new DialogParams();

        dParams.messageId = 2131296369;
        dParams.type = 1;
        AstUtils.sendWinMsgToHandler(1, dParams, 409);
    }
}
