// Stand-in for the native library astclient (not served here): the Java side of its JNI trampolines (stubs/native/astclient.c).
package standin.natives;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * Keeps the properties the app sets, holds one TCP connection to the ID server (PROTOCOL.md) and two receive
 * queues: frames with tagA >= 1000 for {@code recvData("rct", …)}, all others for {@code recvData("", …)}.
 */
public final class AstClientBackend {
    static final Logger LOG = Logger.getLogger("standin.astclient");
    static final int RECV_WAIT_MS = 20;

    static final Map<Integer, String> properties = new ConcurrentHashMap<>();
    static final LinkedBlockingQueue<Frame> mainQueue = new LinkedBlockingQueue<>();
    static final LinkedBlockingQueue<Frame> rctQueue = new LinkedBlockingQueue<>();
    /** Linked peers (the name the server gives in {@code from}) → true when the link is incoming. */
    static final Map<String, Boolean> links = new LinkedHashMap<>();
    static final Object writeLock = new Object();

    static volatile Socket socket;
    static volatile DataOutputStream out;
    static volatile String ownId = "";
    static volatile String serverAddress = "";
    static volatile String lastOutgoing = "";
    static volatile String lastIncoming = "";

    private AstClientBackend() {
    }

    public static int linkToCln(String hwid, String licence) {
        LOG.fine("linkToCln " + hwid);
        return send(new Frame(ownId, hwid, "", 1, 0, 0L, 0L, utf8(licence))) ? 0 : 1;
    }

    public static String getVersion() {
        return "1.0";
    }

    public static int logAdd(int logLevel, String tag, String message) {
        LOG.log(Level.FINE, tag + ": " + message);
        return 0;
    }

    public static int sendData(String to, String guid, SendRecvDataTags tags) {
        if (tags == null) {
            return 2;
        }
        Frame f = new Frame(ownId, to, guid, tags.tagA, tags.tagB, tags.tagC, tags.tagD, tags.data);
        return send(f) ? 0 : 1;
    }

    public static int recvData(String channel, SendRecvDataTags tags) {
        LinkedBlockingQueue<Frame> queue = "rct".equals(channel) ? rctQueue : mainQueue;
        Frame f;
        try {
            f = queue.poll(RECV_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 1;
        }
        if (f == null) {
            return 1;
        }
        fill(tags, f);
        return 0;
    }

    static void fill(SendRecvDataTags tags, Frame f) {
        tags.from = f.from;
        tags.taskSessionId = f.guid;
        tags.tagA = f.tagA;
        tags.tagB = f.tagB;
        tags.tagC = f.tagC;
        tags.tagD = f.tagD;
        tags.data = f.data;
        tags.offset = 0;
        tags.cbFull = f.data.length;
    }

    public static int SetProperty(int property, String[] options) {
        String value = options != null && options.length > 0 && options[0] != null ? options[0] : "";
        switch (property) {
            case 513:
                return 0;
            case 514:
                return register();
            case 770:
                removeLink(value);
                send(new Frame(ownId, value, "", 770, 0, 0L, 0L, new byte[0]));
                return 0;
            default:
                properties.put(property, value);
                return 0;
        }
    }

    public static String GetProperty(int property) {
        switch (property) {
            case 262:
                return ownId;
            case 265:
                return serverAddress;
            default:
                String v = properties.get(property);
                return v == null ? "" : v;
        }
    }

    /** 514: connect to host:port of 257/258, register with 263/267/268; 0 = registered. */
    static synchronized int register() {
        closeConnection();
        String host = properties.getOrDefault(257, "").trim();
        int port = 0;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            port = parseInt(host.substring(colon + 1), 0);
            host = host.substring(0, colon);
        }
        int setPort = parseInt(properties.getOrDefault(258, ""), 0);
        if (setPort > 0) {
            port = setPort;
        }
        if (host.isEmpty() || port <= 0) {
            LOG.info("registration: no ID server address (" + host + ":" + port + ")");
            return 1;
        }
        if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
            // this stand-in contacts servers on this machine only; any other address is unreachable for it
            LOG.info("registration: " + host + " is not on this machine, not contacted");
            return 3;
        }
        String ident = properties.getOrDefault(263, "");
        String version = properties.getOrDefault(267, "");
        String hashMode = properties.getOrDefault(268, "0");
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setTcpNoDelay(true);
            s.setSoTimeout(5000);
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            new Frame("", "", ident, 514, 0, 0L, 0L, utf8(ident + "\u0003" + version + "\u0003" + hashMode)).write(o);
            Frame reply = Frame.read(in);
            if (reply.tagA != 514 || reply.tagB != 0) {
                LOG.info("registration refused: " + reply);
                s.close();
                return 2;
            }
            s.setSoTimeout(0);
            synchronized (writeLock) {
                out = o;
            }
            ownId = new String(reply.data, StandardCharsets.UTF_8);
            serverAddress = host + ":" + port;
            socket = s;
            Thread reader = new Thread(() -> readLoop(s, in), "astclient-reader");
            reader.setDaemon(true);
            reader.start();
            return 0;
        } catch (IOException e) {
            LOG.info("registration failed: " + e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return 3;
        }
    }

    static void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                Frame f = Frame.read(in);
                if (f.tagA == 1) {
                    addLink(f.from, f.tagB == 0);
                } else if (f.tagA == 2) {
                    removeLink(f.from);
                }
                (f.tagA >= 1000 ? rctQueue : mainQueue).add(f);
            }
        } catch (IOException e) {
            LOG.fine("connection to the ID server ended: " + e);
        }
        if (socket == s) {
            closeConnection();
        }
    }

    /** Closes the connection (before a new registration); the app hears tagA 2 for every linked peer. */
    static void closeConnection() {
        Socket s = socket;
        socket = null;
        ownId = "";
        List<String> peers;
        synchronized (links) {
            peers = new ArrayList<>(links.keySet());
            links.clear();
            lastIncoming = "";
            lastOutgoing = "";
        }
        for (String peer : peers) {
            mainQueue.add(new Frame(peer, "", "", 2, 0, 0L, 0L, new byte[0]));
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends one frame to the ID server; false when not connected or the write fails. */
    static boolean send(Frame f) {
        DataOutputStream o = out;
        if (socket == null || o == null) {
            return false;
        }
        try {
            synchronized (writeLock) {
                f.write(o);
            }
            return true;
        } catch (IOException e) {
            LOG.fine("send failed: " + e);
            return false;
        }
    }

    static void addLink(String peer, boolean incoming) {
        synchronized (links) {
            links.put(peer, incoming);
            if (incoming) {
                lastIncoming = peer;
            } else {
                lastOutgoing = peer;
            }
        }
    }

    static void removeLink(String peer) {
        String bare = Frame.bareId(peer);
        synchronized (links) {
            links.keySet().removeIf(p -> Frame.bareId(p).equals(bare));
            if (Frame.bareId(lastIncoming).equals(bare)) {
                lastIncoming = links.entrySet().stream().filter(Map.Entry::getValue)
                        .map(Map.Entry::getKey).reduce("", (a, b) -> b);
            }
            if (Frame.bareId(lastOutgoing).equals(bare)) {
                lastOutgoing = links.entrySet().stream().filter(e -> !e.getValue())
                        .map(Map.Entry::getKey).reduce("", (a, b) -> b);
            }
        }
    }

    /** The peer this app controls (last outgoing link), else the last incoming one; "" when none. */
    static String controlledPeer() {
        String p = lastOutgoing;
        return p.isEmpty() ? lastIncoming : p;
    }

    /** Peers that linked to this device (they control it). */
    static List<String> incomingPeers() {
        List<String> result = new ArrayList<>();
        synchronized (links) {
            for (Map.Entry<String, Boolean> e : links.entrySet()) {
                if (e.getValue()) {
                    result.add(e.getKey());
                }
            }
        }
        return result;
    }

    static List<String> allPeers() {
        synchronized (links) {
            return new ArrayList<>(links.keySet());
        }
    }

    static byte[] utf8(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
