package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import prefs.PreferencesUtils;

/**
 * Settings (issue 14): the QR scan of a settings code. The camera shows a picture without a code (nothing
 * changes), then a QR code made here: the code goes to the ID server (func 43), whose settings are applied.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsQrTest {
    static final int SIZE = 240;

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Opens the scanner from the settings and lets the camera of the device show it picture (a luminance plane). */
    static Activity scan(SettingsActivity settings, byte[] picture) {
        settings.settingsFragment.findPreference("pref_scanQRCode").performClick();
        AppHost.run(300);
        Activity capture = AppHost.top();
        DecoratedBarcodeView view = capture.findViewById(R.id.decorated_barcode_view);
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        byte[] nv21 = Arrays.copyOf(picture, SIZE * SIZE * 3 / 2);
        Arrays.fill(nv21, SIZE * SIZE, nv21.length, (byte) 128);
        view.onPreviewFrame(nv21, camera);
        AppHost.run(300);
        return capture;
    }

    static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] plane = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                plane[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return plane;
    }

    @Test
    public void settingsCodeFromQrImageApplied() throws Exception {
        AppHost.startServer();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppState.registered && !AppState.deviceId.isEmpty(), 20000));
        SettingsActivity settings = SettingsPasswordTest.openSettings(main);

        byte[] noCode = new byte[SIZE * SIZE];
        for (int i = 0; i < noCode.length; i++) {
            noCode[i] = (byte) (i % SIZE);
        }
        Activity capture = scan(settings, noCode);
        assertTrue(AppHost.top() == capture && capture instanceof SmallCaptureActivity);
        capture.onBackPressed();
        AppHost.run(1000);
        assertTrue(AppHost.top() == settings);
        assertEquals("0", PreferencesUtils.getPreferences(main).getString("dynPassKind", "0"));

        scan(settings, qr("assistant:SET-2024-0001"));
        assertTrue(AppHost.top() == settings);
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.settings_applied)), 5000));
        assertEquals("2", PreferencesUtils.getPreferences(main).getString("dynPassKind", ""));
        SettingsPasswordTest.close(settings);
        assertEquals("Задан в настройках", ((TextView) main.findViewById(R.id.device_password_text)).getText().toString());
    }
}
