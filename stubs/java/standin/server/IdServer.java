// Stand-in for the ID server and relay the app registers with (not served here): plain Java, loopback only.
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.natives.Frame;

/**
 * Registers devices (a stable "ddd ddd ddd" ID per ident), answers the ID-server functions (tagA 96, see
 * {@link Functions}), links devices (tagA 1 / 22 / 2) and relays frames between linked devices
 * (PROTOCOL.md). Usage: {@code java -cp target/classes standin.server.IdServer <port> <datafile>}.
 */
public final class IdServer {
    static final String DEFAULT_DATA = "stubs/server/idserver-data.txt";

    private static IdServer running;

    final ServerData data;
    final Functions functions;
    final ServerSocket serverSocket;
    /** Registered clients by ID without spaces. */
    final Map<String, Client> online = new ConcurrentHashMap<>();
    final List<Client> clients = new ArrayList<>();
    volatile boolean stopped;

    /** One connected device. */
    final class Client {
        final Socket socket;
        final DataOutputStream out;
        volatile String id = "";
        /** Linked peers → the name this client uses for that peer. */
        final Map<Client, String> links = new ConcurrentHashMap<>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(Frame f) {
            try {
                synchronized (out) {
                    f.write(out);
                }
            } catch (IOException e) {
                close();
            }
        }

        /** The name this client gives to the peer {@code other}. */
        String nameOf(Client other) {
            String alias = links.get(other);
            return alias == null || alias.isEmpty() ? other.id : alias;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    IdServer(int port, Path dataFile) throws IOException {
        data = new ServerData(dataFile);
        functions = new Functions(this);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with that data file; returns the bound port. */
    public static synchronized int start(int port, String dataFile) throws IOException {
        stop();
        IdServer server = new IdServer(port, Paths.get(dataFile));
        Thread t = new Thread(server::acceptLoop, "idserver-accept");
        t.setDaemon(true);
        t.start();
        running = server;
        return server.serverSocket.getLocalPort();
    }

    /** Stops the running server and drops every connection. */
    public static synchronized void stop() {
        IdServer server = running;
        running = null;
        if (server == null) {
            return;
        }
        server.stopped = true;
        try {
            server.serverSocket.close();
        } catch (IOException ignored) {
        }
        List<Client> all;
        synchronized (server.clients) {
            all = new ArrayList<>(server.clients);
        }
        for (Client c : all) {
            c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5650;
        String file = args.length > 1 ? args[1] : DEFAULT_DATA;
        int bound = start(port, file);
        System.out.println("IdServer listening on 127.0.0.1:" + bound + " (data " + file + ")");
        Thread.currentThread().join();
    }

    void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = serverSocket.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(() -> serve(c), "idserver-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("IdServer: accept failed: " + e);
                }
            }
        }
    }

    void serve(Client c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                Frame f = Frame.read(in);
                if (c.id.isEmpty()) {
                    if (f.tagA == 514) {
                        register(c, f);
                    }
                    continue;
                }
                handle(c, f);
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            disconnected(c);
        }
    }

    void register(Client c, Frame f) {
        String[] parts = new String(f.data, StandardCharsets.UTF_8).split("\u0003", -1);
        String ident = f.guid.isEmpty() ? parts[0] : f.guid;
        String id;
        synchronized (data) {
            ServerData.Rec device = data.find("device", "ident", ident);
            if (device == null) {
                device = data.add(new ServerData.Rec("device").set("id", newId(ident)).set("ident", ident));
            }
            if (parts.length > 1) {
                device.set("version", parts[1]);
            }
            data.save();
            id = device.get("id");
        }
        Client previous = online.put(Frame.bareId(id), c);
        if (previous != null && previous != c) {
            previous.id = "";
            dropLinks(previous);
            previous.close();
        }
        c.id = id;
        c.send(new Frame("", id, "", 514, 0, 0L, 0L, id.getBytes(StandardCharsets.UTF_8)));
        c.send(new Frame("", id, "", 0, 0, 0L, 0L, new byte[0]));
        functions.pushInvitations(c);
        System.out.println("IdServer: registered " + id);
    }

    /** A new stable ID for an ident: derived from its hash, the next free one on a clash. */
    String newId(String ident) {
        long n = 100000000L + Math.floorMod((long) ident.hashCode() * 2654435761L, 900000000L);
        while (data.find("device", "id", String.valueOf(n)) != null) {
            n = n >= 999999999L ? 100000000L : n + 1;
        }
        return Functions.formatId(String.valueOf(n));
    }

    void handle(Client c, Frame f) {
        switch (f.tagA) {
            case 96:
                if (f.to.isEmpty()) {
                    functions.call(c, f);
                    return;
                }
                break;
            case 1:
                link(c, f.to);
                return;
            case 770:
                detach(c, f.to);
                return;
            default:
                break;
        }
        if (f.to.isEmpty()) {
            return;
        }
        Client peer = online.get(Frame.bareId(f.to));
        if (peer == null || !c.links.containsKey(peer)) {
            return;
        }
        Frame out = f.copy();
        out.from = peer.nameOf(c);
        out.to = peer.id;
        peer.send(out);
    }

    void link(Client c, String target) {
        Client peer = online.get(Frame.bareId(target));
        if (peer == null || peer == c) {
            c.send(new Frame(target, c.id, "", 22, 0, 0L, 0L, new byte[0]));
            return;
        }
        c.links.put(peer, target);
        peer.links.putIfAbsent(c, c.id);
        c.send(new Frame(target, c.id, "", 1, 1, 0L, 0L, new byte[0]));
        peer.send(new Frame(peer.nameOf(c), peer.id, "", 1, 0, 0L, 0L, new byte[0]));
    }

    void detach(Client c, String target) {
        String bare = Frame.bareId(target);
        for (Client peer : new ArrayList<>(c.links.keySet())) {
            if (Frame.bareId(peer.id).equals(bare) || Frame.bareId(c.links.get(peer)).equals(bare)) {
                c.links.remove(peer);
                String name = peer.nameOf(c);
                peer.links.remove(c);
                peer.send(new Frame(name, peer.id, "", 2, 0, 0L, 0L, new byte[0]));
            }
        }
    }

    void dropLinks(Client c) {
        for (Client peer : new ArrayList<>(c.links.keySet())) {
            c.links.remove(peer);
            String name = peer.nameOf(c);
            if (peer.links.remove(c) != null) {
                peer.send(new Frame(name, peer.id, "", 2, 0, 0L, 0L, new byte[0]));
            }
        }
    }

    void disconnected(Client c) {
        synchronized (clients) {
            clients.remove(c);
        }
        if (!c.id.isEmpty()) {
            online.remove(Frame.bareId(c.id), c);
        }
        dropLinks(c);
        c.close();
    }

    /** True when a device with that ID is registered and connected now. */
    boolean isOnline(String id) {
        return online.containsKey(Frame.bareId(id));
    }

    Client client(String id) {
        return online.get(Frame.bareId(id));
    }
}
