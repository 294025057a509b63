package ru.sylenix.assistant;

import ru.sylenix.assistant.classes.SendRecvDataTags;

public abstract class AstClient
{
    static 
    {
        System.loadLibrary("astclient");
        SetProperty(513);
    }

    public static native int linkToCln(String agentId, String chatSessionId);
    public static native String getVersion();
    public static native int sendData(String data1, String data2, SendRecvDataTags tags);
    public static native int recvData(String data, SendRecvDataTags tags);
    public static native int SetProperty(int property, String... options);
    public static native String GetProperty(int property);
    public static native int logAdd(int logLevel, String tag, String message);
}
