/*
 * Drives an on-screen keyboard panel inside RemoteDesktopActivity and forwards its keys to that
 * activity. createKeyboard picks a layout for a mode number. toggleKeyboardMode, switchKeyboard
 * and the ALT key swap layouts and remember the mode to return to. onKey toggles the shift, alt,
 * ctrl, sym and meta flags, which buildKeyEvent folds into each event's meta state. onPress and
 * onRelease send down and up events through sendKeyEvent, while modifier releases go through
 * sendModifierEvent. Every layout change made from onKey first calls releaseModifiers, and when
 * run as a system input method, onCreateInputView inflates a fresh view starting in mode 3.
 */
package ru.sylenix.assistant;

import android.app.AlertDialog;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.chat.DialogButtonListener;
import text.NetworkStatus;

/**
 * This class provides the interface to remote keyboard.
 */

public final class RemoteKeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * Mode to go back to when the same mode is chosen again; it stays 0 until the first switch
     * records one.
     */
    public int previousMode;
    public int currentMode;
    public KeyboardView keyboardView;
    public ProximityKeyboard currentKeyboard;
    /**
     * These flags are toggled by onKey, cleared by releaseModifiers and read by buildKeyEvent for
     * every event.
     */
    public boolean shifted = false;
    public boolean altPressed = false;
    public boolean symPressed = false;
    public boolean ctrlPressed = false;
    public boolean metaPressed = false;
    public final RemoteDesktopActivity remoteActivity;
    /**
     * Assigned first because createKeyboard reads it during construction, while remoteActivity is
     * set only at the end of the constructor.
     */
    public final RemoteDesktopActivity hostActivity;

    /** Create release event for a modifier key. */
    public static KeyEvent makeKeyEvent(int keyCode) {
        // Down time and event time are both now, with repeat count 1 and no meta state; the code
        // may be one of the negative custom modifier codes.
        return new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 1, 0);
    }

    public final ProximityKeyboard createKeyboard(int m) {
        // The mode is mapped through NetworkStatus.getType, and any result other than 0, 1, 3 or 4
        // gets the keyboard_russian layout.
        switch (NetworkStatus.getType(m)) {
            case 0:
                return new ProximityKeyboard(hostActivity, R.xml.keyboard_numpad);

            case 1:
                return new ProximityKeyboard(hostActivity, R.xml.keyboard_symbols);

            case 3:
                return new ProximityKeyboard(hostActivity, R.xml.keyboard_latin);

            case 4:
                return new ProximityKeyboard(hostActivity, R.xml.keyboard_special);

            default:
                return new ProximityKeyboard(hostActivity, R.xml.keyboard_russian);
        }
    }

    public RemoteKeyboardService(RemoteDesktopActivity remoteActivity) {
        this.hostActivity = remoteActivity;
        keyboardView = remoteActivity.findViewById(R.id.remote_keyboard_view);
        // The toggle below replaces this layout before the constructor returns.
        keyboardView.setKeyboard(new Keyboard(remoteActivity, R.xml.keyboard_symbols));
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
        // Keeps the system soft keyboard hidden so only this panel takes input in the activity.
        remoteActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Setting mode 3 and then toggling leaves the panel in mode 2 after construction.
        currentMode = 3;
        currentKeyboard = createKeyboard(3);
        toggleKeyboardMode();
        this.remoteActivity = remoteActivity;
    }

    @Override
    public final void swipeRight() {
        Log.d("", "swipeRight ");
    }

    @Override
    public final void swipeUp() {
        Log.d("", "swipeUp ");
    }

    @Override
    public final void swipeLeft() {
        Log.d("", "swipeLeft ");
    }

    @Override
    public final void swipeDown() {
        Log.d("", "swipeDown ");
    }

    @Override
    public final void onText(CharSequence text) {
        Log.d("", "onText ");
    }

    public final void toggleKeyboardMode() {
        // Only mode 3 goes to 2; every other mode, for example 1 or 5, goes to 3. The current
        // shift state is reapplied to the new layout.
        if (currentMode == 3) {
            currentMode = 2;
            currentKeyboard = createKeyboard(2);
        }
        else {
            currentMode = 3;
            currentKeyboard = createKeyboard(3);
        }
        keyboardView.setKeyboard(currentKeyboard);
        currentKeyboard.setShifted(shifted);
        keyboardView.invalidateAllKeys();
    }

    /** Switch to the new specified keyboard mode. */
    public final void switchKeyboard(int newMode) {
        // For example, from mode 2, switchKeyboard(4) gives current 4 and previous 2, and a second
        // switchKeyboard(4) returns to 2. previousMode is not changed on the way back.
        if (currentMode != newMode) {
            currentKeyboard = createKeyboard(newMode);
            previousMode = currentMode;
            currentMode = newMode;
        }
        else { //switch back
            currentKeyboard = createKeyboard(previousMode);
            currentMode = previousMode;
            // Shift is reapplied only when returning; a newly chosen layout starts with its own
            // shift state.
            currentKeyboard.setShifted(shifted);
        }

        keyboardView.setKeyboard(currentKeyboard);
        keyboardView.invalidateAllKeys();
    }

    public final KeyEvent buildKeyEvent(int keyEventCode, int action) {
        // For example, shift and ctrl pressed give META_SHIFT_ON | META_CTRL_LEFT_ON. Meta maps to
        // right ctrl and sym to right alt.
        int metaState = shifted ? KeyEvent.META_SHIFT_ON : 0;

        if (metaPressed) {
            metaState |= KeyEvent.META_CTRL_RIGHT_ON;
        }

        if (ctrlPressed) {
            metaState |= KeyEvent.META_CTRL_LEFT_ON;
        }

        if (altPressed) {
            metaState |= KeyEvent.META_ALT_LEFT_ON;
        }

        if (symPressed) {
            metaState |= KeyEvent.META_ALT_RIGHT_ON;
        }

        return new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, keyEventCode, 1, metaState);
    }

    @Override
    public final void onKey(int primaryCode, int[] keyCodes) {
        String str;
        switch (primaryCode) {
            case Keyboard.KEYCODE_ALT:
                // releaseModifiers also clears shifted, so the layout restored below is always
                // unshifted.
                releaseModifiers();

                // ALT opens mode 1, and from mode 1 or 4 it returns to previousMode, so it also
                // closes the layout opened by -100.
                if (currentMode != 1 && currentMode != 4) {
                    currentKeyboard = createKeyboard(1);
                    previousMode = currentMode;
                    currentMode = 1;
                }
                else {
                    currentKeyboard = createKeyboard(previousMode);
                    currentMode = previousMode;
                    currentKeyboard.setShifted(shifted);
                }

                keyboardView.setKeyboard(currentKeyboard);
                keyboardView.invalidateAllKeys();
                break;

            case Keyboard.KEYCODE_MODE_CHANGE:
                releaseModifiers();
                toggleKeyboardMode();
                break;

            case -333:
                releaseModifiers();
                // Going through switchKeyboard means a second press of the same key returns to the
                // previous layout; -333 opens mode 5 and -100 mode 4.
                switchKeyboard(5);
                break;

            case -100:
                releaseModifiers();
                switchKeyboard(4);
                break;

            case Keyboard.KEYCODE_SHIFT: // toggle shift state
                shifted = !shifted;
                currentKeyboard.setShifted(shifted);
                keyboardView.invalidateAllKeys();
                // requestLayout lets the view redraw the shift state on the keys.
                keyboardView.requestLayout();
                break;

            case -202:
                // Only the local flag changes here; the key's own down and up events are sent from
                // onPress and onRelease.
                altPressed = !altPressed;
                break;

            case -201:
                ctrlPressed = !ctrlPressed;
                break;

            case -204: // toggle sym state
                symPressed = !symPressed;
                break;

            case -205:
                metaPressed = !metaPressed;
                break;

            case Keyboard.KEYCODE_DELETE:
            case Keyboard.KEYCODE_DONE:
                // onKey takes no action for these codes; their events still go through onPress and
                // onRelease.
                break;

            case 0:
                // Code 0 only opens this info dialog; onPress and onRelease skip it, so no key
                // event is sent for it.
                new AlertDialog.Builder(remoteActivity)
                        .setMessage(R.string.remote_keyboard_info)
                        .setPositiveButton(android.R.string.yes, new DialogButtonListener(1))
                        .create().show();
                break;

            default:
                str = "";
                if (str.contains(String.valueOf((char) primaryCode))) {
                    KeyEvent ev = buildKeyEvent(primaryCode, KeyEvent.ACTION_DOWN);
                    remoteActivity.sendKeyEvent(ev, currentMode, shifted);
                }
                break;
        }
    }

    @Override
    public final void onPress(int primaryCode) {
        // Vibrate the device to provide haptic feedback to the user, based on their settings
        if (AppState.vibrateKeyboard && remoteActivity.hapticView != null) {
            // FLAG_IGNORE_VIEW_SETTING makes the tap vibrate even if the view has haptic feedback
            // turned off, so AppState.vibrateKeyboard alone decides.
            remoteActivity.hapticView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }

        // The event is built before the switch, so it carries the modifier flags as they are at
        // press time.
        KeyEvent ev = buildKeyEvent(primaryCode, KeyEvent.ACTION_DOWN);

        switch (primaryCode) {
            // Mode change and code 0 never reach the remote side as key events.
            case Keyboard.KEYCODE_MODE_CHANGE:
            case 0:
                break;

            default:
                String str = "";
                if (!str.contains(String.valueOf((char) primaryCode))) {
                    remoteActivity.sendKeyEvent(ev, currentMode, shifted);
                }
        }
    }

    /**
     * Each of the five modifiers gets its flag cleared and an up event sent, built with no meta
     * state, so no modifier stays latched across a layout change.
     */
    public final void releaseModifiers()
    {
        final KeyEvent altUp = makeKeyEvent(-202);
        altPressed = false;
        remoteActivity.sendModifierEvent(altUp);

        final KeyEvent ctrlUp = makeKeyEvent(-201);
        ctrlPressed = false;
        remoteActivity.sendModifierEvent(ctrlUp);

        final KeyEvent symUp = makeKeyEvent(-204);
        symPressed = false;
        remoteActivity.sendModifierEvent(symUp);

        final KeyEvent metaUp = makeKeyEvent(-205);
        metaPressed = false;
        remoteActivity.sendModifierEvent(metaUp);

        final KeyEvent shiftUp = makeKeyEvent(Keyboard.KEYCODE_SHIFT);
        shifted = false;
        remoteActivity.sendModifierEvent(shiftUp);
    }

    @Override
    public final void onRelease(int primaryCode) {
        // Codes for mode change and 0 return before anything is sent, just as onPress skips them.
        KeyEvent ev = buildKeyEvent(primaryCode, KeyEvent.ACTION_UP);
        switch (primaryCode) {
            case Keyboard.KEYCODE_MODE_CHANGE:
            case 0:
                return;
        }

        switch (primaryCode) {
            case -202:
            case -201:
            case -204:
            case -205:
            case Keyboard.KEYCODE_SHIFT:
                // Releases of the modifier codes go through sendModifierEvent; all other keys go
                // through sendKeyEvent along with the current mode and shift state.
                remoteActivity.sendModifierEvent(ev);
                break;

            default:
                remoteActivity.sendKeyEvent(ev, currentMode, shifted);
        }
    }

    @Override
    public final View onCreateInputView() {
        // This inflates a new view, replacing the one taken from the activity; unlike the
        // constructor, it does not toggle, so it starts in mode 3.
        keyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.remote_keyboard, null);
        currentMode = 3;
        currentKeyboard = createKeyboard(3);
        currentKeyboard.setShifted(shifted);
        keyboardView.setKeyboard(currentKeyboard);
        keyboardView.setOnKeyboardActionListener(this);
        return  keyboardView;
    }

}
