package app.core;

import java.util.TimerTask;

import app.timer.DropConnectionByTimeTask;

/** Posts its DropConnectionByTimeTask to that task's handler thread each time the timer fires. */
public final class RefreshTask extends TimerTask {
    public final DropConnectionByTimeTask bus;

    public RefreshTask(DropConnectionByTimeTask bus, int kind) {
        this.bus = bus;
    }

    @Override
    public final void run() {
        if (bus.handler != null) {
            bus.handler.post(bus);
        }
    }
}
