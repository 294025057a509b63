// Stand-in for the native library astrct (not served here): the Java side of its JNI trampolines (stubs/native/astrct.c).
package standin.natives;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * The remote-control channel (PROTOCOL.md "AstRct frames"): input, commands and clipboard go to the linked
 * peer through AstClient's connection; the VED thread sends this device's screen (AppState.buffer /
 * imageSize) to the controllers linked with it; received rct frames are kept for the remote-desktop code.
 */
public final class AstRctBackend {
    public static final int MOUSE = 1001;
    public static final int KEY = 1002;
    public static final int CMD = 1003;
    public static final int ACTION = 1004;
    public static final int CLIPBOARD = 1005;
    public static final int SCREEN = 1010;

    static final int QUEUE_LIMIT = 1000;
    static final LinkedBlockingQueue<SendRecvDataTags> frames = new LinkedBlockingQueue<>();
    static final AtomicInteger screens = new AtomicInteger();
    static volatile Screen lastScreen;
    static volatile Thread vedThread;
    static volatile boolean sizeChanged;

    /** One received screen: RGBA rows of {@code width} pixels (the last {@code padding} of them are padding). */
    public static final class Screen {
        public String from;
        public int width;
        public int height;
        public int padding;
        public byte[] rgba;
    }

    private AstRctBackend() {
    }

    public static String getVersion() {
        return "astrct stand-in 1.0";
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(bytes);
            byte[] a = data1 == null ? new byte[0] : data1;
            byte[] b = data2 == null ? new byte[0] : data2;
            d.writeInt(a.length);
            d.write(a);
            d.writeInt(b.length);
            d.write(b);
            d.flush();
        } catch (IOException e) {
            return;
        }
        for (String peer : AstClientBackend.allPeers()) {
            sendTo(peer, new Frame("", "", "", CLIPBOARD, from, 0L, 0L, bytes.toByteArray()));
        }
    }

    /** Handles one frame of the rct channel: screens become {@link #lastScreen()}, the rest wait in {@link #pollFrame()}. */
    public static int ProcessRecvData(String channel, SendRecvDataTags tags) {
        if (tags == null || tags.tagA < 1000) {
            return 1;
        }
        if (tags.tagA == SCREEN) {
            Screen s = new Screen();
            s.from = tags.from;
            s.width = tags.tagB;
            s.height = (int) tags.tagC;
            s.padding = (int) tags.tagD;
            s.rgba = new byte[Math.max(0, s.width * s.height * 4)];
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(tags.data);
                int n = 0;
                while (n < s.rgba.length && !inflater.finished()) {
                    int got = inflater.inflate(s.rgba, n, s.rgba.length - n);
                    if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    n += got;
                }
            } catch (DataFormatException e) {
                return 2;
            } finally {
                inflater.end();
            }
            lastScreen = s;
            screens.incrementAndGet();
            deliver("ru.sylenix.assistant.RemoteDesktopActivity", "onFrame",
                    new Class<?>[]{String.class, byte[].class, int.class, int.class, int.class},
                    s.from, s.rgba, s.width, s.height, s.padding);
            return 0;
        }
        deliverFrame(tags);
        SendRecvDataTags copy = new SendRecvDataTags();
        copy.from = tags.from;
        copy.taskSessionId = tags.taskSessionId;
        copy.tagA = tags.tagA;
        copy.tagB = tags.tagB;
        copy.tagC = tags.tagC;
        copy.tagD = tags.tagD;
        copy.data = tags.data;
        copy.cbFull = tags.cbFull;
        while (frames.size() >= QUEUE_LIMIT) {
            frames.poll();
        }
        frames.add(copy);
        return 0;
    }

    /**
     * Hands a received input, clipboard or command frame to the app's callbacks (PROTOCOL.md "AstRct delivery
     * into the app"), as the real library's JNI callbacks do.
     */
    static void deliverFrame(SendRecvDataTags tags) {
        Class<?>[] fourInts = {int.class, int.class, int.class, int.class};
        if (tags.tagA == MOUSE || tags.tagA == KEY) {
            int[] v = ints(tags);
            deliver("ru.sylenix.assistant.AstEventInjector", tags.tagA == MOUSE ? "injectMouse" : "injectKey",
                    fourInts, v[0], v[1], v[2], v[3]);
        } else if (tags.tagA == CLIPBOARD) {
            try {
                DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(tags.data));
                byte[] text = new byte[d.readInt()];
                d.readFully(text);
                deliver("ru.sylenix.assistant.AstEventInjector", "setClipboard", new Class<?>[]{byte[].class}, (Object) text);
            } catch (IOException ignored) {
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

    /** The next received non-screen rct frame (from = sender), or null. */
    public static SendRecvDataTags pollFrame() {
        return frames.poll();
    }

    /** The latest received screen, or null. */
    public static Screen lastScreen() {
        return lastScreen;
    }

    public static int screenCount() {
        return screens.get();
    }

    /** Reads the four ints of a MOUSE / KEY frame. */
    public static int[] ints(SendRecvDataTags tags) {
        int[] v = new int[4];
        try {
            DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(tags.data));
            for (int i = 0; i < 4; i++) {
                v[i] = d.readInt();
            }
        } catch (IOException ignored) {
        }
        return v;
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
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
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
                deflater.reset();
                deflater.setInput(buffer, 0, length);
                deflater.finish();
                ByteArrayOutputStream packed = new ByteArrayOutputStream(length / 8 + 64);
                byte[] chunk = new byte[65536];
                while (!deflater.finished()) {
                    int n = deflater.deflate(chunk);
                    packed.write(chunk, 0, n);
                }
                byte[] data = packed.toByteArray();
                for (String peer : peers) {
                    sendTo(peer, new Frame("", "", "", SCREEN, x, y, padding, data));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            deflater.end();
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
        try {
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeInt(a);
            o.writeInt(b);
            o.writeInt(c);
            o.writeInt(d);
            o.flush();
        } catch (IOException e) {
            return 2;
        }
        return sendTo(AstClientBackend.controlledPeer(), new Frame("", "", "", kind, a, b, 0L, bytes.toByteArray()));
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
