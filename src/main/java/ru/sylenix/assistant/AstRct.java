package ru.sylenix.assistant;

import android.util.Log;

import ru.sylenix.assistant.classes.SendRecvDataTags;

public abstract class AstRct
{
    static
    {
        try
        {
            System.loadLibrary("astrct");
        }
        catch (Exception ex)
        {
            Log.w(ex.getMessage(), ex);
        }
    }

    public static native String getVersion();
    public static native int callAction(int type, String... args);
    public static native int ProcessRecvData(String data, SendRecvDataTags tags);
    public static native int sendKey(int z, int action, int meta_modifiers, int keyCode);
    public static native int sendMouse(int x, int y, int button, int eventType);
    public static native int sendCmd(SendRecvDataTags tags);
    public static native void screenSizeChanged();
    public static native void vedThreadStart();
    public static native void vedThreadStop();
    public static native void sendClipboardToCln(int from, byte[] data1, byte[] data2);
}
