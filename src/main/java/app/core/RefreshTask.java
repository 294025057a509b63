package app.core;

import java.util.TimerTask;

import app.timer.Bus;

/** Posts its Bus to the Bus's handler thread each time the timer fires. */
public final class RefreshTask extends TimerTask {
    public final Bus bus;

    public RefreshTask(Bus bus, int kind) {
        this.bus = bus;
    }

    @Override
    public final void run() {
        if (bus.handler != null) {
            bus.handler.post(bus);
        }
    }
}
