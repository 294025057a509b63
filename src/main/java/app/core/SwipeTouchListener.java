package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings on a view into onSwipeLeft/onSwipeRight. Made with a mode (the
 * connections list: 0 its layout, 1 its list) a swipe to the right closes the owner screen and
 * goes back to the main screen; subclasses (DeferredActivityAction) decide for themselves.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    public final Object owner;
    public final int mode;
    public final GestureDetector detector;

    public SwipeTouchListener(Context context, Object owner) {
        this(context, owner, -1);
    }

    public SwipeTouchListener(Context context, Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        // a list keeps its own scrolling and item clicks
        return handled && mode != 1;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
        if (mode >= 0 && owner instanceof Activity) {
            ((Activity) owner).finish();
        }
    }
}
