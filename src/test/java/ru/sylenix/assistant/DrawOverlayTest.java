package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Issue 10: drawing over the screen: a colour is picked, a stroke drawn and undone, the overlay closed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawOverlayTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void drawsStrokeInPickedColourUndoesAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        AppHost.launch();
        AppHost.click("menu_button");
        assertTrue(AppHost.menu("Рисование на экране"));
        assertTrue(AppHost.waitFor(() -> AppHost.services.containsKey(DrawService.class.getName()), 10000));
        DrawService draw = (DrawService) AppHost.services.get(DrawService.class.getName()).get();
        DrawView view = draw.drawView;
        assertTrue(AppHost.waitFor(() -> view.bmp != null, 10000));

        // drawing is off at first: the tools wait, touches go through to the screen below
        assertTrue(!draw.colorButton.isEnabled() && !DrawService.enabled);
        draw.toolbar.findViewById(R.id.button_edit).performClick();
        assertTrue(DrawService.enabled && draw.colorButton.isEnabled());

        draw.colorButton.performClick();
        ViewGroup colours = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup grid = (ViewGroup) colours.getChildAt(0);
        grid.getChildAt(5).performClick();
        assertEquals(Color.BLUE, draw.paint.getColor());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 60, 0));
        assertEquals(Color.BLUE, view.bmp.getPixel(80, 60));
        assertEquals(0, view.bmp.getPixel(80, 90));

        draw.toolbar.findViewById(R.id.button_undo).performClick();
        assertEquals(0, view.bmp.getPixel(80, 60));

        draw.toolbar.findViewById(R.id.button_close).performClick();
        assertNull(view.getParent());
        assertNull(draw.toolbar.getParent());
        assertTrue(shadowOf(draw).isStoppedBySelf());
    }
}
