package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import standin.peer.WindowsPeer;

/** Issue 9: the desktop of a computer with two screens: its image shows, a screen is chosen, a screenshot is saved, the clipboard goes to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteDesktopTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Connects to the computer with its password and opens its desktop from the connections list. */
    static RemoteDesktopActivity openDesktop(WindowsPeer pc) throws Exception {
        return AppHost.openFromConnections(pc.id, null, pc.password, "Экран", RemoteDesktopActivity.class);
    }

    @Test
    public void desktopShowsScreensAndSavesScreenshot() throws Exception {
        WindowsPeer pc = WindowsPeer.start(AppHost.startServer(), "pc-pass");
        try {
            RemoteDesktopActivity rd = openDesktop(pc);
            assertTrue(AppHost.waitFor(() -> RemoteDesktopActivity.screenBitmap != null, 10000));
            // every toolbar button shows its word on one line, whole on the screen
            for (int id : new int[] {R.id.rd_keyboard, R.id.rd_screens, R.id.rd_navigation, R.id.rd_screenshot, R.id.rd_settings, R.id.rd_close}) {
                Button button = rd.findViewById(id);
                assertTrue(AppHost.whole(button) && button.getLineCount() == 1);
            }
            Bitmap shown = RemoteDesktopActivity.screenBitmap;
            assertEquals(1120, shown.getWidth());
            assertEquals(400, shown.getHeight());
            assertEquals(0xFF000000 | WindowsPeer.pixel(2, 30, 20), shown.getPixel(640 + 30, 20));
            assertEquals(rd.imageView.getDrawable().getIntrinsicWidth(), 1120);

            // the second of the two screens
            AppHost.click("rd_screens");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("\u2794 Все экраны") && AppHost.screenText().contains("Экран 2 (480x360)"), 10000));
            AppHost.click("Экран 2 (480x360)");
            assertTrue(AppHost.waitFor(() -> RemoteDesktopActivity.screenBitmap.getWidth() == 480, 10000));
            assertEquals(2, pc.selected);
            assertEquals(0xFF000000 | WindowsPeer.pixel(2, 100, 50), RemoteDesktopActivity.screenBitmap.getPixel(100, 50));
            AppHost.click("rd_screens");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("\u2794 Экран 2"), 10000));
            AppHost.click("Все экраны");
            assertTrue(AppHost.waitFor(() -> RemoteDesktopActivity.screenBitmap.getWidth() == 1120, 10000));

            // a screenshot goes to the gallery: Pictures/Assistant of the media store
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            Uri first = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
            shadowOf(rd.getContentResolver()).registerOutputStream(first, saved);
            AppHost.click("rd_screenshot");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(rd.getString(R.string.rd_screenshot_saved)), 5000));
            ContentValues values = shadowOf(rd.getContentResolver()).getInsertStatements().get(0).getContentValues();
            assertEquals("Pictures/Assistant", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith("_" + pc.id.replace(" ", "") + ".jpg"));
            Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
            assertEquals(1120, jpeg.getWidth());
            assertEquals(400, jpeg.getHeight());

            // the clipboard of the phone goes to the computer while its desktop is open
            ClipboardManager clipboard = (ClipboardManager) rd.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("", "адрес сервера"));
            assertTrue(AppHost.waitFor(() -> pc.clipboard.contains("адрес сервера"), 5000));

            // closing the desktop stops the computer's screen
            AppHost.click("rd_close");
            assertTrue(AppHost.waitFor(() -> !pc.desktopOn, 5000));
            assertTrue(AppHost.top() instanceof ConnectionsListActivity);
        } finally {
            pc.stop();
        }
    }
}
