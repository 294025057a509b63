package ru.sylenix.assistant;

import java.util.Timer;
import java.util.TimerTask;


/**
 * One task class for two timers. Mode 0 is the registration try timer and any other mode is the
 * wait timer.
 */
public final class RegistrationTimerTask extends TimerTask {
    public final int mode;
    public final AstService service;

    public RegistrationTimerTask(final AstService service, final int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AstUtils.log("D", "RegistrationTryTimerTask.run()");
                // The try timer is cancelled first, so it cannot fire again while registration
                // restarts.
                service.registrationTryTimer.cancel();
                // With a PIN enabled, the try timer is only cancelled and the running registration
                // is left alone.
                if (!AppState.pinEnabled) {
                    service.stopRegistration = true;
                    service.registrationThread.interrupt();
                    AppState.setState(4);
                    service.registrationWaitTimer = new Timer();
                    // Arms the wait timer in mode 1 for 45 s. If it fires, registration is
                    // stopped, registered is cleared and registration is finished.
                    service.registrationWaitTimer.schedule(new RegistrationTimerTask(service, 1), 45000L);
                    service.startRegistration();
                }
                break;
            default:
                AstUtils.log("D", "RegistrationWaitTimerTask.run()");
                service.stopRegistration = true;
                service.registrationThread.interrupt();
                service.registrationWaitTimer.cancel();
                AppState.registered = false;
                service.finishRegistration();
                break;
        }
    }
}
