package ru.sylenix.assistant;

import java.util.TimerTask;

import app.core.AccountData;

public final class MaintenanceTimerTask extends TimerTask {
    public final int mode;

    public MaintenanceTimerTask(final int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                final AccountData credentials = AppState.account;
                if (!credentials.refreshToken.isEmpty()) {
                    AstUtils.log("D", "doGetNewTokens()");
                    AppState.tokenRequestId = AstUtils.generateGuid();
                    if (!AstUtils.callIdSrvFunc(40, new StringBuilder("p1\u0002").append(credentials.refreshToken).toString(), AppState.tokenRequestId)) {
                        AstUtils.sendErrorRes(40);
                    }
                }
                break;
            case 1:
                DevicesActivity.handler.sendEmptyMessage(1101);
                break;
            case 2:
                FileManActivity.eventHandler.sendEmptyMessage(1101);
                break;
            case 3:
                if (AppState.registered && AppState.mPasswordRules.mSetType != 2) {
                    AppState.lastKey = AstUtils.generateRandomPassword();
                    MainActivity.messageHandler.sendEmptyMessage(291);
                    AstUtils.log("I", "PassLifetimeTimerTask.run() refresh your password");
                }
                break;
            default:
                AppState.stopSignal.set(true);
                AstUtils.log("C", "Initialized by timer");
                break;
        }
    }
}
