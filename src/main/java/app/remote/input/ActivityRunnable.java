package app.remote.input;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;

import ru.sylenix.assistant.SupportActivity;

/**
 * Work posted for later; mode 13: the support request was taken, the support screen closes;
 * mode 15: a small button (the owner) gets a larger touch area once it is laid out.
 */
public final class ActivityRunnable implements Runnable {
    public final Object owner;
    public final int mode;

    public ActivityRunnable(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 13:
                ((SupportActivity) owner).finish();
                break;
            default: {
                View view = (View) owner;
                if (!(view.getParent() instanceof View)) {
                    break;
                }
                Rect area = new Rect();
                view.getHitRect(area);
                int extra = (int) (12 * view.getResources().getDisplayMetrics().density);
                area.inset(-extra, -extra);
                ((View) view.getParent()).setTouchDelegate(new TouchDelegate(area, view));
                break;
            }
        }
    }
}
