package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import standin.peer.WindowsPeer;

/**
 * Issue 10: a controller (the stand-in computer) opens this device's desktop: the capture starts, a frame of
 * the screen goes to it; its taps and keys become gestures and global actions of the accessibility service
 * and move the cursor overlay; the clipboard goes both ways.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SharedScreenTest.HostImageReader.class)
public class SharedScreenTest {
    /** Robolectric's native image reader never runs out of images, so acquireLatestImage would loop for ever. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class HostImageReader extends ShadowNativeImageReader {
        @Implementation
        protected Image acquireLatestImage() {
            return ReflectionHelpers.<ImageReader>getField(this, "realImageReader").acquireNextImage();
        }
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The system's consent to the capture: the user allows it, the result carries a projection of the host. */
    static void allowCapture(Activity requester) {
        Intent request = AppHost.outside.get(AppHost.outside.size() - 1);
        assertEquals(((MediaProjectionManager) requester.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), request.getComponent());
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() != int.class ? null : args != null && args.length == 1 ? args[0] : 0);
        Intent result = new Intent();
        result.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        });
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The display system mirrors the screen into the virtual display of the capture; returns what it drew. */
    static Bitmap mirror(MainActivity main) {
        View screen = AppHost.top().getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(main.captureWidth, main.captureHeight, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        Surface surface = main.virtualDisplay.getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawBitmap(shown, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
        return shown;
    }

    @Test
    public void controllerSeesScreenAndDrivesDevice() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        int port = AppHost.startServer();
        MainActivity main = (MainActivity) AppHost.launch();
        TextView password = main.findViewById(R.id.device_password_text);
        assertTrue(AppHost.waitFor(() -> AppState.deviceId.matches("\\d{3} \\d{3} \\d{3}") && password.getText().toString().matches("\\d+"), 20000));
        WindowsPeer pc = WindowsPeer.start(port, "");
        try {
            pc.connectTo(AppState.deviceId, password.getText().toString());
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Разрешить"), 10000));
            AppHost.click("Разрешить");
            assertTrue(AppHost.waitFor(() -> pc.connected, 10000));

            // the desktop: the user allows the capture, a frame of the screen reaches the controller
            int asked = AppHost.outside.size();
            pc.openDesktop();
            assertTrue(AppHost.waitFor(() -> AppHost.outside.size() > asked, 10000));
            allowCapture(main);
            assertTrue(AppHost.waitFor(() -> MainActivity.captureRunning && main.virtualDisplay != null, 10000));
            Bitmap shown = mirror(main);
            assertTrue(AppHost.waitFor(() -> pc.screen != null, 10000));
            int width = pc.screen[0];
            assertEquals(main.captureWidth, width - pc.screen[2]);
            assertEquals(main.captureHeight, pc.screen[1]);
            for (int[] at : new int[][]{{10, 10}, {160, 200}, {300, 450}}) {
                int i = (at[1] * width + at[0]) * 4;
                int pixel = shown.getPixel(at[0], at[1]);
                // the host's image reader keeps the bytes of a pixel in the order B, G, R, A
                assertEquals(pixel & 0xFFFFFF, (pc.screenRgba[i + 2] & 0xFF) << 16 | (pc.screenRgba[i + 1] & 0xFF) << 8 | pc.screenRgba[i] & 0xFF);
            }

            // the accessibility service is on: a tap becomes a gesture at the point, the cursor overlay goes there
            AstAccesibilityServiceOdd a11y = Robolectric.buildService(AstAccesibilityServiceOdd.class).create().get();
            a11y.onServiceConnected();
            pc.sendInput(1001, 513, 0, 120, 300);
            pc.sendInput(1001, 514, 0, 120, 300);
            assertTrue(AppHost.waitFor(() -> shadowOf(a11y).getGesturesDispatched().size() == 1, 5000));
            RectF stroke = new RectF();
            shadowOf(a11y).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(stroke, true);
            assertEquals(new RectF(120, 300, 120, 300), stroke);
            MouseService mouse = (MouseService) AppHost.services.get(MouseService.class.getName()).get();
            WindowManager.LayoutParams cursor = (WindowManager.LayoutParams) mouse.overlayView.getLayoutParams();
            assertEquals(View.VISIBLE, mouse.cursorImage.getVisibility());
            assertEquals(120, cursor.x);
            assertEquals(300, cursor.y);
            // Esc is the Back button
            pc.sendInput(1002, 256, 0x1B, 0, 0);
            assertTrue(AppHost.waitFor(() -> shadowOf(a11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK), 5000));

            // the clipboard both ways
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            pc.sendClipboard("текст с компьютера");
            assertTrue(AppHost.waitFor(() -> clipboard.hasPrimaryClip()
                    && "текст с компьютера".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText())), 5000));
            assertTrue(pc.clipboard.isEmpty());
            clipboard.setPrimaryClip(ClipData.newPlainText("", "текст с телефона"));
            assertTrue(AppHost.waitFor(() -> pc.clipboard.contains("текст с телефона"), 5000));
        } finally {
            pc.stop();
        }
    }
}
