// Stand-in for the native library astrct (not served here): the Java side of its JNI trampolines (stubs/native/astrct.c).
package standin.natives;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * The remote-control channel (PROTOCOL.md "AstRct frames"): input, commands and clipboard go to the linked
 * peer through AstClient's connection; the VED thread sends this device's screen (AppState.buffer /
 * imageSize) to the controllers linked with it; received rct frames go to the app's callbacks.
 */
public final class AstRctBackend {
    public static final int MOUSE = 1001;
    public static final int KEY = 1002;
    public static final int CMD = 1003;
    public static final int ACTION = 1004;
    public static final int CLIPBOARD = 1005;
    public static final int SCREEN = 1010;

    static volatile Thread vedThread;
    static volatile boolean sizeChanged;

    private AstRctBackend() {
    }

    public static String getVersion() {
        return "1.0";
    }

    public static int sendMouse(int a, int b, int c, int d) {
        return sendInts(MOUSE, a, b, c, d);
    }

    public static int sendKey(int a, int b, int c, int d) {
        return sendInts(KEY, a, b, c, d);
    }

    public static int sendCmd(SendRecvDataTags tags) {
        if (tags == null) {
            return 2;
        }
        return sendTo(AstClientBackend.controlledPeer(),
                new Frame("", "", String.valueOf(tags.tagA), CMD, tags.tagB, tags.tagC, tags.tagD, tags.data));
    }

    public static int callAction(int type, String[] args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeInt(args == null ? 0 : args.length);
            if (args != null) {
                for (String a : args) {
                    d.writeUTF(a == null ? "" : a);
                }
            }
            d.flush();
        } catch (IOException e) {
            return 2;
        }
        return sendTo(AstClientBackend.controlledPeer(), new Frame("", "", "", ACTION, type, 0L, 0L, bytes.toByteArray()));
    }

    public static void sendClipboardToCln(int from, byte[] data1, byte[] data2) {
        for (String peer : AstClientBackend.allPeers()) {
            sendTo(peer, new Frame("", "", "", CLIPBOARD, from, 0L, 0L, clipboard(data1, data2)));
        }
    }

    /** Handles one frame of the rct channel: a screen (inflated) or the other frames go to the app's callbacks. */
    public static int ProcessRecvData(String channel, SendRecvDataTags tags) {
        if (tags == null || tags.tagA < 1000) {
            return 1;
        }
        if (tags.tagA == SCREEN) {
            byte[] rgba = inflate(tags.data, tags.tagB * (int) tags.tagC * 4);
            if (rgba == null) {
                return 2;
            }
            deliver("ru.sylenix.assistant.RemoteDesktopActivity", "onFrame",
                    new Class<?>[]{String.class, byte[].class, int.class, int.class, int.class},
                    tags.from, rgba, tags.tagB, (int) tags.tagC, (int) tags.tagD);
            return 0;
        }
        deliverFrame(tags);
        return 0;
    }

    /**
     * Hands a received input, clipboard or command frame to the app's callbacks (PROTOCOL.md "AstRct delivery
     * into the app"), as the real library's JNI callbacks do.
     */
    static void deliverFrame(SendRecvDataTags tags) {
        Class<?>[] fourInts = {int.class, int.class, int.class, int.class};
        if (tags.tagA == MOUSE || tags.tagA == KEY) {
            int[] v = ints(tags.data);
            deliver("ru.sylenix.assistant.AstEventInjector", tags.tagA == MOUSE ? "injectMouse" : "injectKey",
                    fourInts, v[0], v[1], v[2], v[3]);
        } else if (tags.tagA == CLIPBOARD) {
            byte[] text = clipboardText(tags.data);
            if (text != null) {
                deliver("ru.sylenix.assistant.AstEventInjector", "setClipboard", new Class<?>[]{byte[].class}, (Object) text);
            }
        } else if (tags.tagA == CMD) {
            int cmd = AstClientBackend.parseInt(tags.taskSessionId, -1);
            if (cmd >= 0 && cmd < 1000) {
                AstClientBackend.mainQueue.add(new Frame(tags.from, "", "", cmd, tags.tagB, tags.tagC, tags.tagD, tags.data));
            } else if (cmd == 1011) {
                deliver("ru.sylenix.assistant.RemoteDesktopActivity", "onScreenLayout",
                        new Class<?>[]{String.class, int.class, String.class},
                        tags.from, tags.tagB, new String(tags.data, java.nio.charset.StandardCharsets.UTF_8));
            }
        }
    }

    /** Calls a static callback of the app; a failure is logged, as a failed JNI call would be. */
    static void deliver(String className, String method, Class<?>[] types, Object... args) {
        try {
            Class.forName(className).getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AstClientBackend.LOG.warning("astrct callback " + method + ": " + e);
        }
    }

    /** The data of a MOUSE / KEY frame: its four ints. */
    public static byte[] packInts(int a, int b, int c, int d) {
        return ByteBuffer.allocate(16).putInt(a).putInt(b).putInt(c).putInt(d).array();
    }

    /** Reads the four ints of a MOUSE / KEY frame (0 where the data ends). */
    public static int[] ints(byte[] data) {
        int[] v = new int[4];
        ByteBuffer b = ByteBuffer.wrap(data);
        for (int i = 0; i < 4 && b.remaining() >= 4; i++) {
            v[i] = b.getInt();
        }
        return v;
    }

    /** The data of a CLIPBOARD frame: the text (d1), then its checksum (d2), each after its length. */
    public static byte[] clipboard(byte[] data1, byte[] data2) {
        byte[] a = data1 == null ? new byte[0] : data1;
        byte[] b = data2 == null ? new byte[0] : data2;
        return ByteBuffer.allocate(8 + a.length + b.length).putInt(a.length).put(a).putInt(b.length).put(b).array();
    }

    /** The text (d1) of a CLIPBOARD frame's data, or null when the data is short. */
    public static byte[] clipboardText(byte[] data) {
        try {
            ByteBuffer b = ByteBuffer.wrap(data);
            byte[] text = new byte[b.getInt()];
            b.get(text);
            return text;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Deflate-packs the first length bytes of data (a SCREEN frame's rows). */
    public static byte[] deflate(byte[] data, int length) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(data, 0, length);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream(length / 8 + 64);
        byte[] chunk = new byte[65536];
        while (!deflater.finished()) {
            packed.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        return packed.toByteArray();
    }

    /** Inflates a SCREEN frame's data into length bytes; null when the data is bad. */
    public static byte[] inflate(byte[] data, int length) {
        byte[] result = new byte[Math.max(0, length)];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            int n = 0;
            while (n < result.length && !inflater.finished()) {
                int got = inflater.inflate(result, n, result.length - n);
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += got;
            }
            return result;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }

    public static void screenSizeChanged() {
        sizeChanged = true;
    }

    public static synchronized void vedThreadStart() {
        if (vedThread != null && vedThread.isAlive()) {
            return;
        }
        Thread t = new Thread(AstRctBackend::vedLoop, "astrct-ved");
        t.setDaemon(true);
        vedThread = t;
        t.start();
    }

    public static synchronized void vedThreadStop() {
        Thread t = vedThread;
        vedThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    static void vedLoop() {
        long lastCrc = -1;
        long lastSent = 0;
        CRC32 crc = new CRC32();
        try {
            while (vedThread == Thread.currentThread()) {
                Thread.sleep(200);
                Object state = appState();
                if (state == null) {
                    continue;
                }
                byte[] buffer = (byte[]) field(state, "buffer");
                Object size = field(state, "imageSize");
                if (buffer == null || size == null) {
                    continue;
                }
                int x = intField(size, "x");
                int y = intField(size, "y");
                int padding = intField(size, "padding");
                int length = x * y * 4;
                if (x <= 0 || y <= 0 || buffer.length < length) {
                    continue;
                }
                crc.reset();
                crc.update(buffer, 0, length);
                long now = System.currentTimeMillis();
                if (crc.getValue() == lastCrc && !sizeChanged && now - lastSent < 2000) {
                    continue;
                }
                java.util.List<String> peers = AstClientBackend.incomingPeers();
                if (peers.isEmpty()) {
                    continue;
                }
                sizeChanged = false;
                lastCrc = crc.getValue();
                lastSent = now;
                byte[] data = deflate(buffer, length);
                for (String peer : peers) {
                    sendTo(peer, new Frame("", "", "", SCREEN, x, y, padding, data));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /** The class ru.sylenix.assistant.AppState of the app (same class loader as this back-end). */
    static Object appState() {
        try {
            return Class.forName("ru.sylenix.assistant.AppState", true, AstRctBackend.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** A static field when {@code owner} is a Class, else an instance field. */
    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getField(name);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    static int intField(Object owner, String name) {
        Object v = field(owner, name);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static int sendInts(int kind, int a, int b, int c, int d) {
        return sendTo(AstClientBackend.controlledPeer(), new Frame("", "", "", kind, a, b, 0L, packInts(a, b, c, d)));
    }

    static int sendTo(String peer, Frame f) {
        if (peer == null || peer.isEmpty()) {
            return 1;
        }
        f.from = AstClientBackend.ownId;
        f.to = peer;
        return AstClientBackend.send(f) ? 0 : 1;
    }
}
