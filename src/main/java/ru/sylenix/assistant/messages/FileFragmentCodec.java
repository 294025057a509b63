package ru.sylenix.assistant.messages;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.Logger;
import ru.sylenix.assistant.AstUtils;

/**
 * Packs and unpacks a file fragment as little-endian binary: an int marker of -666, then the
 * fields in a fixed order, with strings and Data each behind a 4-byte length prefix.
 */
public class FileFragmentCodec {

    public ByteBuffer buffer;

    final int WIDE_CHAR_SIZE = 2;

    /**
     * Sizes the buffer exactly for frag, so TcmFileFragmentWToBytes must be given this same
     * object; different content overflows the buffer.
     */
    public FileFragmentCodec(TcmFileFragmentW frag) {
        int size = 0;
        // getBytes would throw on null, so these three fields are set to "" on frag itself; the
        // other strings must be non-null.
        if (frag.e_info == null) frag.e_info = "";
        if (frag.ulMessage == null) frag.ulMessage = "";
        if (frag.slMessage == null) frag.slMessage = "";
        try {
            // The fixed 78 plus the two BOM bytes in each file-name encoding make up the 82 bytes
            // of marker, ten length prefixes, four longs, Count and two flags.
            size = 12
                    + frag.Command.getBytes("windows-1251").length
                    + 4 + frag.e_info.getBytes("windows-1251").length
                    + 4 + frag.PANEL_ID.getBytes("windows-1251").length
                    + 4 + frag.hwid_From.getBytes("windows-1251").length
                    + 4 + frag.hwid_To.getBytes("windows-1251").length
                    + 4 + frag.FileName_From.getBytes("X-UTF-16LE-BOM").length
                    + 2 + frag.FileName_To.getBytes("X-UTF-16LE-BOM").length
                    + 2 + frag.Data.length
                    + 42
                    + frag.ulMessage.getBytes("windows-1251").length + 4
                    + frag.slMessage.getBytes("windows-1251").length;
        } catch (UnsupportedEncodingException e){}
        buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Works only once: the position is never reset, so a second call overflows. The write order
     * must match asTcmFileFragmentW.
     */
    public byte[] TcmFileFragmentWToBytes(TcmFileFragmentW frag) {
        AstUtils.log("FileMan", "PCPacket pack");
        writeInt(-666);
        writeWinString(frag.Command);
        writeWinString(frag.e_info);
        writeWinString(frag.PANEL_ID);
        writeWinString(frag.hwid_From);
        writeWinString(frag.hwid_To);
        writeWideString(frag.FileName_From);
        writeWideString(frag.FileName_To);
        writeIntArrayToBytes(frag.Data);
        writeInt64(frag.FullSize);
        writeInt64(frag.ReqSize);
        writeInt64(frag.ResSize);
        writeInt64(frag.Offset);
        // Count is narrowed to 32 bits on the wire.
        writeInt((int) frag.Count);
        writeBoolean(frag.FileDone);
        writeBoolean(frag.IsFolder);
        writeWinString(frag.ulMessage);
        writeWinString(frag.slMessage);

        // This is the backing array itself, not a copy.
        return buffer.array();
    }

    /**
     * With isLimited, reads past byte 100 throw BufferUnderflowException, though array() still
     * exposes the whole input.
     */
    public FileFragmentCodec(byte[] bytes, boolean isLimited) {
        // when limited, only the first 100 bytes are wrapped
        if (isLimited && bytes.length>100) buffer = ByteBuffer.wrap(bytes, 0, 100);
        else buffer = ByteBuffer.wrap(bytes);
        AstUtils.log("FileMan", "FileFragmentUtil(): "+buffer.array().length+" bytes allocated");
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public TcmFileFragmentW asTcmFileFragmentW() {
        AstUtils.log("FileMan", "PCPacket unpack");
        TcmFileFragmentW frag=new TcmFileFragmentW();
        // Rewinds, so it can follow isFileFragment. The marker is skipped without a check, and
        // MimeData is not on the wire.
        buffer.position(0);
        readInt();
        frag.Command=readWinString();
        frag.e_info=readWinString();
        frag.PANEL_ID = readWinString();
        frag.hwid_From = readWinString();
        frag.hwid_To = readWinString();
        frag.FileName_From=readWideString();
        frag.FileName_To=readWideString();
        frag.Data=readBytesArrAsInt();
        frag.FullSize=readInt64();
        frag.ReqSize=readInt64();
        frag.ResSize=readInt64();
        frag.Offset=readInt64();
        frag.Count=readInt();
        frag.FileDone=readBoolean();
        frag.IsFolder=readBoolean();
        frag.ulMessage=readWinString();
        frag.slMessage=readWinString();
        return frag;
    }

    /**
     * Returns "" when the marker differs or any read fails.
     */
    public String isFileFragment() {
        // file fragment packets start with the int marker -666 followed by the command name
        try {
            if (buffer.array().length >= 2) {
                buffer.position(0);
                int marker = readInt();
                if (marker == -666) {
                    return readWinString();
                }
            }
            return "";
        } catch (Exception e) {
            Logger.logError(e, new StringBuilder("isFileFragment error: "), "E");
            return "";
        }
    }

    public void writeBoolean(boolean val) {
        buffer.put((byte) (val==true ? 1 : 0));
    }

    public void writeInt64(long value) {
        buffer.putLong(value);
    }

    public void writeInt(int value) {
        buffer.putInt(value);
    }

    public void writeIntArrayToBytes(int[] bytes) {
        writeInt(bytes.length);
        // Only the low 8 bits of each int are sent; 300 goes out as 44.
        for (int b:bytes) buffer.put((byte)b);
    }

    public void writeWinString(String data) {
        try {
            // The prefix counts windows-1251 bytes, and an empty string is just a zero prefix.
            writeInt(data.getBytes("windows-1251").length);
            if (!data.isEmpty()) buffer.put(data.getBytes("windows-1251"));
        } catch (UnsupportedEncodingException e) {
            buffer.put((byte)0x0);
        }
    }

    public void writeWideString(String data) {
        try {
            // The prefix is the UTF-16 char count and the body is twice that; "ab" gives prefix 2
            // and 4 bytes.
            writeInt(data.length());
            // skip the 2-byte BOM
            if (!data.isEmpty()) buffer.put(data.getBytes("X-UTF-16LE-BOM"), 2, data.length() * WIDE_CHAR_SIZE);
        } catch (UnsupportedEncodingException e) {
            buffer.put(new byte[data.length() * WIDE_CHAR_SIZE]);
        }
    }

    public int readInt() {
        return buffer.getInt();
    }

    private int readLength(int elementSize) {
        // Widened to long so count times size cannot overflow; 1,500,000,000 × 2 exceeds the int
        // range. Negative or oversized lengths throw before anything is allocated.
        long l = (long) buffer.getInt() * elementSize;
        if (l < 0 || l > buffer.remaining()) throw new BufferUnderflowException();
        return (int) l;
    }

    public int[] readBytesArrAsInt() {
        int l = readLength(1);
        byte[] bytes = new byte[l];
        buffer.get(bytes, 0, l);
        return AstUtils.toUnsignedIntArray(bytes);
    }

    public long readInt64() {
        return buffer.getLong();
    }

    public String readWinString() {
        int l = readLength(1);
        byte[] bytes = new byte[l];
        buffer.get(bytes, 0, l);
        try {
            return new String(bytes, "windows-1251");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public String readWideString() {
        int l = readLength(WIDE_CHAR_SIZE);
        byte[] bytes = new byte[l];
        buffer.get(bytes, 0, l);
        try {
            return new String(bytes, "X-UTF-16LE-BOM");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public boolean readBoolean() {
        // Any nonzero byte reads as true.
        return buffer.get()!=0;
    }

}
