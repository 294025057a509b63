/*
 * Base activity that, in mode 0, keeps the screen awake while the user is active and lets it sleep
 * after an idle period. In every mode it clears focus from a text field and hides the keyboard
 * when a touch starts outside that field. onResume reads the idle period in minutes from
 * preferences, records itself as current, sets FLAG_KEEP_SCREEN_ON and schedules idleRunnable.
 * onUserInteraction restarts that deadline and onStop cancels it. The idle state is static, so it
 * follows the mode-0 activity that resumed last.
 */
package ru.sylenix.assistant;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Objects;

import prefs.PreferencesUtils;
import ui.BaseActivity;

public abstract class LockableActivity extends BaseActivity {
    public final int mode;

    public LockableActivity(int i) {
        this.mode = i;
    }

    /**
     * Idle period in milliseconds; it is two minutes until a mode-0 onResume reads the preference.
     */
    public static int idleTimeoutMs = 120000;
    /**
     * Created in the mode-0 onResume only when the period is positive. onStop and
     * onUserInteraction use it, so they depend on that resume having run first.
     */
    public static MessageHandler idleHandler;
    // keeps the current activity instance
    public static LockableActivity current;
    /**
     * This single shared runnable is what removeCallbacks matches, which lets a pending idle
     * action be cancelled before it is posted again.
     */
    public static final DelayedActionRunnable idleRunnable = new DelayedActionRunnable(0);

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        switch (mode) {
            case 0:
                // Only the start of a touch is checked, so a gesture that begins inside the field
                // keeps the focus.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    View view = getCurrentFocus();
                    if (view instanceof EditText) {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        // Raw coordinates are in screen space, which matches the global visible
                        // rectangle of the focused view.
                        if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            view.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // hides keyboard.
                            View currentFocus = getCurrentFocus();
                            // After clearFocus there may be no focused view, so a new View is
                            // created to provide a receiver for getWindowToken.
                            if (currentFocus == null) {
                                currentFocus = new View(this);
                            }
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }
                }
                return super.dispatchTouchEvent(ev);

            default:
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    View view = getCurrentFocus();
                    if (view instanceof EditText) {
                        Rect rect = new Rect();
                        view.getGlobalVisibleRect(rect);

                        if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            view.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            // hides keyboard.
                            if (getCurrentFocus() == null) {
                                new View(this);
                            }
                            // The window token comes from the field that just lost focus.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
                return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onResume() {
        switch (mode) {
            default:
                super.onResume();
                break;
            case 0:
                super.onResume();

                // The preference stores minutes as text and defaults to "2"; a non-numeric value
                // makes parseInt throw.
                String value = getSharedPreferences(PreferencesUtils.getPreferencesName(this), 0).getString("pref_doNotLockScreen", "2");
                Objects.requireNonNull(value);
                idleTimeoutMs = Integer.parseInt(value);
                // milli seconds
                idleTimeoutMs *= 60000;

                LockableActivity.current = this;
                // init & disable FLAG_KEEP_SCREEN_ON (idle timeout)
                LockableActivity.current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (idleTimeoutMs > 0) {
                    LockableActivity.current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    idleHandler = new MessageHandler(0);
                    if (idleTimeoutMs != 0) {
                        idleHandler.removeCallbacks(idleRunnable);
                        // After idleTimeoutMs with no interaction, idleRunnable clears the flag on
                        // LockableActivity.current.
                        idleHandler.postDelayed(idleRunnable, idleTimeoutMs);
                    }
                }
                break;
        }
    }

    @Override
    public void onStop() {
        switch (mode) {
            default:
                super.onStop();
                break;
            case 0:
                super.onStop();
                if (idleTimeoutMs > 0 && idleTimeoutMs != 0) {
                    // Cancelling here stops the runnable from later clearing the flag of an
                    // activity that is no longer shown.
                    idleHandler.removeCallbacks(idleRunnable);
                }
                break;
        }
    }

    @Override
    public void onUserInteraction() {
        switch (mode) {
            default:
                super.onUserInteraction();
                break;
            case 0:
                // Each interaction restarts the countdown, so the screen stays on until a full
                // idleTimeoutMs passes without input.
                if (idleTimeoutMs != 0) {
                    idleHandler.removeCallbacks(idleRunnable);
                    idleHandler.postDelayed(idleRunnable, idleTimeoutMs);
                }
                break;
        }
    }
}
