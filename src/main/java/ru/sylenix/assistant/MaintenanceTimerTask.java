package ru.sylenix.assistant;

import java.util.TimerTask;

import state.AppState;
import ru.sylenix.assistant.ConnectionState;
import state.Credentials;
import ru.sylenix.assistant.DesktopState;

public final class MaintenanceTimerTask extends TimerTask {
    public final int mode;

    public MaintenanceTimerTask(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final Credentials credentials = AppState.credentials;
                if (!((String) credentials.token).isEmpty()) {
                    AstUtils.log("D", "doGetNewTokens()");
                    DesktopState.tokenRequestId = AstUtils.newRequestId();
                    if (!AstUtils.sendCommand(40, new StringBuilder("p1\u0002").append((String) credentials.token).toString(), DesktopState.tokenRequestId)) {
                        AstUtils.cancelCommand(40);
                    }
                }
                break;
            case 1:
                DevicesActivity.pollTask.sendEmptyMessage(1101);
                break;
            case 2:
                FileManActivity.eventHandler.sendEmptyMessage(1101);
                break;
            case 3:
                if (AppState.ownServer && ConnectionState.emptyStatus.state != 2) {
                    AppState.lastKey = AstUtils.generateRandomPassword();
                    MainActivity.messageHandler.sendEmptyMessage(291);
                    AstUtils.log("I", "PassLifetimeTimerTask.run() refresh your password");
                }
                break;
            default:
                DesktopState.stopSignal.set(true);
                AstUtils.log("C", "Initialized by timer");
                break;
        }
    }
}
