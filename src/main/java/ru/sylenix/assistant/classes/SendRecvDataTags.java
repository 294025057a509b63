package ru.sylenix.assistant.classes;

import androidx.annotation.Keep;

/**
 * data starts as a one-byte array and from starts as "0". taskSessionId is null until it is set.
 */
@Keep
public class SendRecvDataTags {
    @Keep
    public long   tagC;
    @Keep
    public long   tagD;
    @Keep
    public int    offset;
    @Keep
    public int    tagA;
    @Keep
    public int    tagB;
    @Keep
    public int    cbFull;
    @Keep
    public byte[] data = new byte[1];
    @Keep
    public String taskSessionId;
    @Keep
    public String from = "0";

    @Keep
    public SendRecvDataTags() {}
}
