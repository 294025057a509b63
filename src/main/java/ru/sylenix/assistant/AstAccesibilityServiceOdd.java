package ru.sylenix.assistant;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Carries out the controller's input on this device: mouse events become touch gestures, keys
 * become text of the focused field or global actions. handler takes 1 (mouse: "msg", "wParam",
 * "x", "y" in display pixels), 2 (key: "keydown", "keycode" = virtual key, "scancode" = the
 * character's bytes) and 7 (release the held touch pointers).
 */
public final class AstAccesibilityServiceOdd extends AccessibilityService {
    public static AstAccesibilityServiceOdd instance;
    public static Handler handler;

    /** Left button held: the touch path so far and when it started. */
    public Path touchPath;
    public long touchStart;
    public float lastX, lastY;

    /**
     * 1 running, -1 not enabled in the system settings, -2 enabled there but not running (the
     * service has to be restarted).
     */
    public static int getStatus(Context context) {
        if (instance != null) return 1;
        return AstUtils.isAccessibilityServiceEnabled(context) ? -2 : -1;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onInputMessage(msg);
            }
        };
        AstUtils.log("RMTDSK", "Accessibility service connected");
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        if (instance == this) {
            instance = null;
            handler = null;
        }
        super.onDestroy();
    }

    public final void onInputMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                onMouse(data.getInt("msg"), data.getInt("wParam"), data.getInt("x"), data.getInt("y"));
                break;
            case 2:
                if (data.getBoolean("keydown")) {
                    onKey(data.getInt("keycode"), data.getInt("scancode"));
                }
                break;
            case 7:
                releaseTouch();
                break;
        }
    }

    public final void onMouse(int uMsg, int wParam, int x, int y) {
        switch (uMsg) {
            case 513: // left down: a touch starts
                touchPath = new Path();
                touchPath.moveTo(x, y);
                touchStart = SystemClock.uptimeMillis();
                lastX = x;
                lastY = y;
                AppState.recording = true;
                break;
            case 512: // move: the held touch follows
                if (touchPath != null && (x != lastX || y != lastY)) {
                    touchPath.lineTo(x, y);
                    lastX = x;
                    lastY = y;
                }
                break;
            case 514: { // left up: tap, long press or drag as long as it was held
                if (touchPath == null) break;
                if (x != lastX || y != lastY) touchPath.lineTo(x, y);
                long duration = Math.max(50, Math.min(SystemClock.uptimeMillis() - touchStart, 10000));
                dispatch(touchPath, duration);
                touchPath = null;
                AppState.recording = false;
                break;
            }
            case 517: { // right button: long press
                Path path = new Path();
                path.moveTo(x, y);
                dispatch(path, 800);
                break;
            }
            case 522: { // wheel: a swipe, the delta's sign in the high 16 bits of wParam
                int delta = (short) (wParam >> 16);
                int distance = getResources().getDisplayMetrics().heightPixels / 4;
                Path path = new Path();
                path.moveTo(x, y);
                path.lineTo(x, Math.max(0, delta > 0 ? y + distance : y - distance));
                dispatch(path, 300);
                break;
            }
        }
    }

    public final void onKey(int vk, int charCode) {
        switch (vk) {
            case 0x1B: // Esc
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            case 0x5B: // Win
            case 0x5C:
                performGlobalAction(GLOBAL_ACTION_HOME);
                return;
        }
        AccessibilityNodeInfo node = findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
        if (node == null || !node.isEditable()) return;
        CharSequence current = node.getText();
        String text = current == null ? "" : current.toString();
        if (vk == 0x08) {
            if (text.isEmpty()) return;
            text = text.substring(0, text.length() - 1);
        } else if (vk == 0x0D && !node.isMultiLine()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
            }
            return;
        } else {
            String chars = vk == 0x0D ? "\n" : AstEventInjector.charOf(charCode);
            if (chars.isEmpty()) return;
            text = text + chars;
        }
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    /** Drops a touch that is held (the controller's desktop closed). */
    public final void releaseTouch() {
        touchPath = null;
        AppState.recording = false;
    }

    public final boolean dispatch(Path path, long durationMs) {
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, durationMs))
                .build();
        return dispatchGesture(gesture, null, null);
    }
}
