package app.timer;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import app.core.Connection;
import app.core.Seance;
import ru.sylenix.assistant.AppState;
import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;

/**
 * The timer of the incoming connections allowed only for a part of the day (kind 5): every run
 * (posted to its handler by RefreshTask) warns before the end of the allowed time and closes the
 * connections whose time is over.
 */
public final class DropConnectionByTimeTask implements Runnable {
    public Timer timer;
    public Object thread;
    public Handler handler;
    private final Set<String> warned = new HashSet<>();

    public DropConnectionByTimeTask(int kind) {
    }

    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void run() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean anyLeft = false;
        for (int i = AstService.seances.items.size() - 1; i >= 0; i--) {
            Seance seance = AstService.seances.get(i);
            if (seance == null || seance.removed || seance.outgoing || !seance.state.mDropByTime) {
                continue;
            }
            int from = seance.state.mAllowFrom;
            int to = seance.state.mAllowTo;
            if (from == 0 && to == 0) {
                continue;
            }
            String hwid = (String) seance.pair.hwid;
            if (minutes < from || minutes > to) {
                AstUtils.log("", "DropConnectionByTimeTask: time is over for " + hwid);
                warned.remove(hwid);
                Connection.detachClient(hwid, false);
                continue;
            }
            anyLeft = true;
            int warnMin = AppState.mDropSessionWarningMin;
            if (warnMin > 0 && to - minutes <= warnMin && warned.add(hwid)) {
                AstUtils.sendStatusError(1, "Соединение с " + hwid + " будет разорвано через " + (to - minutes) + " мин.");
            }
        }
        if (!anyLeft) {
            AstUtils.log("", "DropConnectionByTimeTask finished");
            cancelTimer();
            if (thread instanceof HandlerThread) {
                ((HandlerThread) thread).quitSafely();
            }
            thread = null;
        }
    }
}
