package ru.sylenix.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.sylenix.assistant.classes.AstImageView;
import standin.peer.WindowsPeer;

/** Issue 9: taps, a long press, a drag, a scroll and zoom with pan reach the computer as mouse events; trackpad and direct navigation. */
@RunWith(RobolectricTestRunner.class)
public class RemoteInputTest {
    static WindowsPeer pc;
    static long downTime;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** A touch of one or two fingers at view coordinates (x, y, x2, y2); a scroll comes from a mouse. */
    static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        }
        downTime = action == MotionEvent.ACTION_DOWN ? SystemClock.uptimeMillis() : downTime;
        boolean scroll = action == MotionEvent.ACTION_SCROLL;
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0,
                scroll ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN, 0);
        if (scroll) {
            assertTrue(v.dispatchGenericMotionEvent(e));
        } else {
            v.dispatchTouchEvent(e);
        }
        AppHost.run(30);
    }

    /** The computer's pixel under the view point (x, y): the inverse of the zoom and pan shown. */
    static int[] remote(AstImageView v, float x, float y) {
        Matrix inverse = new Matrix();
        v.getImageMatrix().invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return new int[]{(int) p[0], (int) p[1]};
    }

    /** The mouse events the computer received since the last call: {uMsg, wParam, x, y}. */
    static List<int[]> received(int count) {
        assertTrue(AppHost.waitFor(() -> pc.mouse.size() >= count, 10000));
        AppHost.run(300);
        List<int[]> got = new ArrayList<>(pc.mouse);
        pc.mouse.clear();
        return got;
    }

    /** The messages of the events, each at the expected pixel (within one). */
    static void assertEvents(List<int[]> got, int[] at, int... messages) {
        assertEquals(messages.length, got.size());
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], got.get(i)[0]);
            assertEquals(at[0], got.get(i)[2], 1);
            assertEquals(at[1], got.get(i)[3], 1);
        }
    }

    @Test
    public void touchesReachTheComputerAtItsCoordinates() throws Exception {
        pc = WindowsPeer.start(AppHost.startServer(), "pc-pass");
        try {
            RemoteDesktopActivity rd = RemoteDesktopTest.openDesktop(pc);
            AstImageView view = rd.imageView;
            assertTrue(AppHost.waitFor(() -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 1120, 10000));
            received(0);

            // trackpad navigation (the default): the finger moves the cursor, a tap clicks where the cursor is
            assertEquals(1, AppState.navigationMode);
            int[] before = remote(view, view.cursorView.getX(), view.cursorView.getY());
            touch(view, MotionEvent.ACTION_DOWN, 100, 230);
            for (int x = 103; x <= 133; x += 3) {
                touch(view, MotionEvent.ACTION_MOVE, Math.min(x, 130), 230);
            }
            AppHost.run(300);
            touch(view, MotionEvent.ACTION_UP, 130, 230);
            int[] cursor = remote(view, view.cursorView.getX(), view.cursorView.getY());
            assertArrayEquals(new int[]{before[0] + 30, before[1]}, cursor);
            received(23);
            touch(view, MotionEvent.ACTION_DOWN, 40, 200);
            touch(view, MotionEvent.ACTION_UP, 40, 200);
            assertEvents(received(3), cursor, 514, 513, 514);

            // direct navigation: the finger is the mouse
            AppHost.click("rd_navigation");
            assertEquals(0, AppState.navigationMode);
            assertEquals(View.INVISIBLE, view.cursorView.getVisibility());
            int[] p = remote(view, 100, 235);
            touch(view, MotionEvent.ACTION_DOWN, 100, 235);
            touch(view, MotionEvent.ACTION_UP, 100, 235);
            assertEvents(received(4), p, 512, 513, 512, 514);

            // a long press is the right button
            int[] q = remote(view, 200, 220);
            touch(view, MotionEvent.ACTION_DOWN, 200, 220);
            AppHost.run(800);
            touch(view, MotionEvent.ACTION_UP, 200, 220);
            assertEvents(received(8), q, 512, 513, 512, 514, 516, 517, 512, 514);

            // a drag holds the left button from one point to the other
            int[] a = remote(view, 60, 200);
            touch(view, MotionEvent.ACTION_DOWN, 60, 200);
            for (int i = 1; i <= 4; i++) {
                touch(view, MotionEvent.ACTION_MOVE, 60 + 50 * i, 200 + 15 * i);
            }
            int[] b = remote(view, 260, 260);
            touch(view, MotionEvent.ACTION_UP, 260, 260);
            List<int[]> drag = received(8);
            assertEvents(drag.subList(0, 2), a, 512, 513);
            assertEvents(drag.subList(drag.size() - 2, drag.size()), b, 512, 514);

            // the wheel of a mouse scrolls at the pointer (delta in the high word)
            touch(view, MotionEvent.ACTION_SCROLL, 150, 240);
            List<int[]> wheel = received(1);
            assertEvents(wheel, remote(view, 150, 240), 522);
            assertEquals(-120 << 16, wheel.get(0)[1]);

            // two fingers zoom, one pans: a tap then lands where the zoomed, moved image shows it
            float scale = matrix(view, Matrix.MSCALE_X);
            touch(view, MotionEvent.ACTION_DOWN, 140, 235);
            touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 140, 235, 180, 235);
            touch(view, MotionEvent.ACTION_MOVE, 110, 235, 210, 235);
            touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 110, 235, 210, 235);
            touch(view, MotionEvent.ACTION_UP, 110, 235);
            assertEquals(scale * 2.5f, matrix(view, Matrix.MSCALE_X), 0.01);
            float left = matrix(view, Matrix.MTRANS_X);
            touch(view, MotionEvent.ACTION_DOWN, 200, 235);
            touch(view, MotionEvent.ACTION_MOVE, 140, 235);
            touch(view, MotionEvent.ACTION_UP, 140, 235);
            assertEquals(left - 60, matrix(view, Matrix.MTRANS_X), 0.5);
            received(0);
            int[] zoomed = remote(view, 100, 235);
            assertTrue(Math.abs(zoomed[1] - p[1]) > 50);
            touch(view, MotionEvent.ACTION_DOWN, 100, 235);
            touch(view, MotionEvent.ACTION_UP, 100, 235);
            assertEvents(received(4), zoomed, 512, 513, 512, 514);

            // back to the trackpad: its dialog offers direct navigation again
            AppHost.click("rd_navigation");
            assertEquals(1, AppState.navigationMode);
            assertEquals(View.VISIBLE, view.cursorView.getVisibility());
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Режим тачпада"), 10000));
            AppHost.click("Прямое управление");
            assertTrue(AppHost.waitFor(() -> AppState.navigationMode == 0, 10000));
            assertEquals("0", prefs.PreferencesUtils.getPreferences(rd).getString("navigationMode", ""));
        } finally {
            pc.stop();
        }
    }

    /** The zoom (MSCALE_X) or the pan (MTRANS_X) of the image shown. */
    static float matrix(AstImageView v, int which) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[which];
    }
}
