package ru.sylenix.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.peer.WindowsPeer;

/** Issue 9: typing on the remote keyboard (Russian, Latin with Shift, Ctrl+Alt+Del) reaches the computer as key events. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyboardTest {
    static WindowsPeer pc;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Taps the key with that label on the keyboard shown. */
    static void press(KeyboardView view, String label) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                float x = view.getPaddingLeft() + key.x + key.width / 2f;
                float y = view.getPaddingTop() + key.y + key.height / 2f;
                long down = android.os.SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
                AppHost.run(50);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** The key events the computer received since the last call: {uMsg, vk, flags, char}. */
    static List<int[]> received(int count) {
        assertTrue(AppHost.waitFor(() -> pc.keys.size() >= count, 5000));
        AppHost.run(300);
        List<int[]> got = new ArrayList<>(pc.keys);
        pc.keys.clear();
        return got;
    }

    static void assertKeys(List<int[]> got, int[]... expected) {
        assertEquals(expected.length, got.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], got.get(i));
        }
    }

    @Test
    public void typedKeysReachTheComputer() throws Exception {
        pc = WindowsPeer.start(AppHost.startServer(), "pc-pass");
        try {
            RemoteDesktopActivity rd = RemoteDesktopTest.openDesktop(pc);
            KeyboardView keyboard = rd.keyboardService.keyboardView;
            AppHost.click("rd_keyboard");
            AppHost.run(200);
            assertEquals(View.VISIBLE, keyboard.getVisibility());
            received(0);

            // a Russian letter: the key of its place on the keyboard and the letter's bytes (UTF-8, little-endian)
            press(keyboard, "ф");
            assertKeys(received(2), new int[]{256, 0x41, 0, 0x84D1}, new int[]{257, 0x41, 2, 0});

            // Latin with Shift held, then Shift let go
            press(keyboard, "EN");
            received(0);
            press(keyboard, "Shift");
            press(keyboard, "a");
            press(keyboard, "Shift");
            press(keyboard, "b");
            assertKeys(received(7), new int[]{256, 0x10, 0, 0}, new int[]{256, 0x41, 0, 'A'}, new int[]{257, 0x41, 2, 0},
                    new int[]{256, 0x10, 0, 0}, new int[]{257, 0x10, 2, 0}, new int[]{256, 0x42, 0, 'b'}, new int[]{257, 0x42, 2, 0});

            // the special keys: Ctrl and Alt stay down for Del, and go up when the keyboard closes
            press(keyboard, "Fn");
            received(0);
            press(keyboard, "Ctrl");
            press(keyboard, "Alt");
            press(keyboard, "Del");
            assertKeys(received(4), new int[]{256, 0x11, 0, 0}, new int[]{256, 0x12, 0, 0}, new int[]{256, 0x2E, 0, 0},
                    new int[]{257, 0x2E, 2, 0});
            AppHost.click("rd_keyboard");
            List<int[]> up = received(5);
            assertArrayEquals(new int[]{257, 0x12, 2, 0}, up.get(0));
            assertArrayEquals(new int[]{257, 0x11, 2, 0}, up.get(1));
            assertEquals(View.GONE, keyboard.getVisibility());
        } finally {
            pc.stop();
        }
    }
}
