// Stand-in for the wire format of the native astclient library and its ID server (not served here): one packet.
package standin.natives;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One packet between a client back-end and the stand-in ID server: an int length (big endian), then
 * UTF from, UTF to, UTF guid, int tagA, int tagB, long tagC, long tagD, int n, byte[n] data.
 */
public final class Frame {
    public String from = "";
    public String to = "";
    public String guid = "";
    public int tagA;
    public int tagB;
    public long tagC;
    public long tagD;
    public byte[] data = new byte[0];

    public Frame() {
    }

    public Frame(String from, String to, String guid, int tagA, int tagB, long tagC, long tagD, byte[] data) {
        this.from = from == null ? "" : from;
        this.to = to == null ? "" : to;
        this.guid = guid == null ? "" : guid;
        this.tagA = tagA;
        this.tagB = tagB;
        this.tagC = tagC;
        this.tagD = tagD;
        this.data = data == null ? new byte[0] : data;
    }

    public Frame copy() {
        return new Frame(from, to, guid, tagA, tagB, tagC, tagD, data);
    }

    /** Writes the frame; callers sharing a stream synchronize on it. */
    public void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(64 + data.length);
        DataOutputStream d = new DataOutputStream(body);
        d.writeUTF(from);
        d.writeUTF(to);
        d.writeUTF(guid);
        d.writeInt(tagA);
        d.writeInt(tagB);
        d.writeLong(tagC);
        d.writeLong(tagD);
        d.writeInt(data.length);
        d.write(data);
        d.flush();
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
    }

    /** Reads one frame; throws EOFException when the stream ends. */
    public static Frame read(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
        Frame f = new Frame();
        f.from = d.readUTF();
        f.to = d.readUTF();
        f.guid = d.readUTF();
        f.tagA = d.readInt();
        f.tagB = d.readInt();
        f.tagC = d.readLong();
        f.tagD = d.readLong();
        int n = d.readInt();
        if (n < 0 || n > length) {
            throw new IOException("bad data length " + n);
        }
        f.data = new byte[n];
        d.readFully(f.data);
        return f;
    }

    /** An ID without its spaces, for comparing IDs written as "123 456 789" or "123456789". */
    public static String bareId(String id) {
        return id == null ? "" : id.replace(" ", "").trim();
    }

    @Override
    public String toString() {
        return "Frame[from=" + from + ", to=" + to + ", tagA=" + tagA + ", tagB=" + tagB + ", tagC=" + tagC
                + ", tagD=" + tagD + ", guid=" + guid + ", " + data.length + " bytes]";
    }
}
