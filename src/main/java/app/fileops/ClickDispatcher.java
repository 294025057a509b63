/*
 * Routes a click to behaviour picked by a fixed action code, casting target to the type that code
 * needs. Code 0 lists the root of the file list's activity. Codes 1, 2 and 4, and any unlisted
 * code, forward the click to an activity's own onClick. Code 3 drives the drawing overlay's
 * toolbar through the service's static enabled flag and its paint. Code 5 records the current app
 * version in preferences and closes the news screen. The target passed with a code must be of the
 * matching type or the cast fails.
 */
package app.fileops;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.WindowManager;

import prefs.PreferencesUtils;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ChatActivity;
import ru.sylenix.assistant.DeviceActivity;
import ru.sylenix.assistant.DrawService;
import ru.sylenix.assistant.DrawView;
import ru.sylenix.assistant.FileManActivity;
import ru.sylenix.assistant.MouseService;
import ru.sylenix.assistant.NewsActivity;
import ru.sylenix.assistant.R;
import ru.sylenix.assistant.RemoteDesktopActivity;

import ru.sylenix.assistant.NetworkHub;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Object target;

    public ClickDispatcher(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (action) {
            // Used by the arrow button in file rows, which FileListAdapter builds with code 0.
            case 0:
                ((FileListAdapter) target).activity.listDirectory("/");
                return;
            case 1:
                ((ChatActivity) target).onClick(view);
                return;
            case 2:
                ((DeviceActivity) target).onClick(view);
                return;
            case 3:
                DrawService drawService = (DrawService) target;
                // The toolbar button is told apart by its view id; an id matching none of the
                // branches does nothing.
                int id = view.getId();
                if (id == R.id.button_close) {
                    drawService.stopOverlay();
                } else if (id == R.id.button_edit) {
                    // Toggles drawing mode. The undo icon, the overlay window, its opacity (full
                    // when drawing, 0.8 otherwise), the overlay state and the buttons all follow
                    // the new flag.
                    DrawService.enabled = !DrawService.enabled;
                    drawService.undoButton.setBackground(NetworkHub.getDrawable(drawService.getApplicationContext(), DrawService.enabled ? R.drawable.undo_on : R.drawable.undo_off));
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) drawService.drawView.getLayoutParams();
                    layoutParams.flags = DrawService.enabled ? 1024 : 1048;
                    // -1 is MATCH_PARENT, so the overlay fills the window in both modes; only the
                    // flags and opacity differ.
                    layoutParams.width = -1;
                    layoutParams.height = -1;
                    layoutParams.alpha = DrawService.enabled ? 1.0f : 0.8f;
                    // The edited parameters take effect only once they are passed back to the
                    // window manager.
                    drawService.windowManager.updateViewLayout(drawService.drawView, layoutParams);
                    MouseService.sendOverlayState(DrawService.enabled ? 1 : 0);
                    drawService.updateButtons();
                } else if (id == R.id.button_type) {
                    // The tool, eraser, cursor and undo buttons do nothing while drawing is off.
                    if (DrawService.enabled) {
                        drawService.showToolDialog();
                    }
                } else if (id == R.id.button_eraser) {
                    if (DrawService.enabled) {
                        // The current colour is saved in penColor so the cursor button can restore
                        // it. The eraser draws at twice the stroke width, and CLEAR wipes pixels
                        // instead of painting.
                        drawService.penColor = drawService.paint.getColor();
                        drawService.paint.setStrokeWidth(drawService.strokeWidth * 2);
                        drawService.drawMode = 1;
                        drawService.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        drawService.updateButtons();
                    }
                } else if (id == R.id.button_cursor) {
                    if (DrawService.enabled) {
                        // Restores the colour saved by the eraser button and the normal stroke
                        // width; SRC makes strokes paint again instead of clearing.
                        drawService.paint.setColor(drawService.penColor);
                        drawService.paint.setStrokeWidth(drawService.strokeWidth);
                        drawService.drawMode = 0;
                        drawService.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                        drawService.updateButtons();
                    }
                } else if (id == R.id.button_undo && DrawService.enabled) {
                    DrawView drawView = drawService.drawView;
                    // Clears the whole bitmap to transparent rather than removing one stroke;
                    // invalidate makes the view redraw.
                    drawView.cnv.drawColor(0, PorterDuff.Mode.CLEAR);
                    drawView.invalidate();
                }
                return;
            case 4:
                ((FileManActivity) target).onClick(view);
                return;
            case 5:
                NewsActivity newsActivity = (NewsActivity) target;
                // Mode 0 opens the preferences privately to the app.
                SharedPreferences.Editor editor = newsActivity.getSharedPreferences(PreferencesUtils.getPreferencesName(newsActivity), 0).edit();
                editor.putString("showedNews", AstUtils.getAppVersionName(newsActivity));
                editor.apply();
                newsActivity.finish();
                return;
            // Every other code, including negative ones, goes to the remote desktop activity.
            default:
                ((RemoteDesktopActivity) target).onClick(view);
                return;
        }
    }
}
