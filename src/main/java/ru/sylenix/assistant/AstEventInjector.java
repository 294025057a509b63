package ru.sylenix.assistant;

import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.charset.StandardCharsets;


public class AstEventInjector
{
    public static final Object lock = null;

    public AstEventInjector()
    {
        new Message();
        new Point();
        new Instrumentation();
    }

    static
    {
        new Point();
    }

    /**
     * Called by astrct with a mouse event of the controller (Windows WM_ code, wParam, x and y in
     * the pixels of the sent frame): moves the cursor overlay and hands the event to the
     * accessibility service, which carries it out as a gesture.
     */
    public static void injectMouse(int uMsg, int wParam, int x, int y)
    {
        int frameWidth = AppState.imageSize.x - AppState.imageSize.padding;
        if (frameWidth > 0 && AppState.imageSize.y > 0 && AppState.displaySize.x > 0)
        {
            MouseService.scaleX = (double) AppState.displaySize.x / frameWidth;
            MouseService.scaleY = (double) AppState.displaySize.y / AppState.imageSize.y;
        }
        else
        {
            MouseService.scaleX = 1;
            MouseService.scaleY = 1;
        }
        MouseService.point.set(x, y);
        Point display = new Point(x, y);
        MouseService.scalePoint(display);
        if (MouseService.handler != null) MouseService.handler.sendEmptyMessage(3101);
        Handler handler = AstAccesibilityServiceOdd.handler;
        if (handler == null)
        {
            AstUtils.log("RMTDSK", "injectMouse(" + uMsg + "): accessibility service is not running");
            return;
        }
        Message message = handler.obtainMessage(1);
        message.getData().putInt("msg", uMsg);
        message.getData().putInt("wParam", wParam);
        message.getData().putInt("x", display.x);
        message.getData().putInt("y", display.y);
        handler.sendMessage(message);
    }

    /**
     * Called by astrct with a key of the controller (256 down / 257 up, Windows virtual key,
     * flags, the character's bytes as a little-endian int).
     */
    public static void injectKey(int uMsg, int vk, int flags, int charCode)
    {
        MouseService.sendKeyEvent(uMsg == 256 && (flags & 2) == 0, vk, charCode, 0);
    }

    /** Called by astrct with the controller's clipboard text (UTF-16LE). */
    public static void setClipboard(byte[] utf16le)
    {
        final String text = new String(utf16le, StandardCharsets.UTF_16LE);
        new Handler(Looper.getMainLooper()).post(() -> {
            try
            {
                AstUtils.lastClipboardText = text;
                ClipboardManager clipboard = (ClipboardManager) AstUtils.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("", text));
            }
            catch (Exception e)
            {
                AstUtils.log("E", "setClipboard: " + e.getMessage());
            }
        });
    }

    /** The character sent as its bytes (UTF-8, little-endian int), "" for none. */
    public static String charOf(int charCode)
    {
        byte[] bytes = new byte[4];
        int n = 0;
        while (n < 4 && (charCode >>> (8 * n)) != 0)
        {
            bytes[n] = (byte) (charCode >>> (8 * n));
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

}
