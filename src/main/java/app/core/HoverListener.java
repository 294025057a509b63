package app.core;

import android.view.MotionEvent;
import android.view.View;

import ru.sylenix.assistant.classes.AstImageView;

/**
 * Keeps the position of a hovering mouse pointer over the remote screen view, which the right
 * button of the mouse (BACK from a mouse source) uses.
 */
public final class HoverListener implements View.OnHoverListener {
    @Override
    public final boolean onHover(View v, MotionEvent event) {
        AstImageView.pointerPosition.set(event.getX(), event.getY());
        return false;
    }
}
