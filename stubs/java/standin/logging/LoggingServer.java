// Stand-in for the logging server (where the app posts the audit records of its sessions over HTTP): keeps what it received.
package standin.logging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the two posts of the app's log sender: a session
 * ({@code POST /api/session/post?sessionId&created&masterCompId&slaveCompId&masterUserId&slaveUserId}) and an
 * event ({@code POST /api2/log/post?sessionId&created&category&note}, or {@code &fileType} with the file as the
 * multipart part "techlog"). Keeps each post and answers 200 with {}. While {@link #hold} is set, answers wait for it.
 * Start: {@code java -cp target/classes standin.logging.LoggingServer <port>}.
 */
public final class LoggingServer {
    /** One post: its path, its query parameters and, for a file, the file's name and content. */
    public static final class Post {
        public String path = "";
        public final Map<String, String> params = new LinkedHashMap<>();
        public String fileName = "";
        public byte[] file = new byte[0];

        @Override
        public String toString() {
            return path + " " + params + (fileName.isEmpty() ? "" : " file " + fileName + " (" + file.length + " bytes)");
        }
    }

    public final int port;
    public final List<Post> received = Collections.synchronizedList(new ArrayList<>());
    /** When set, the answers wait until it is counted down (the sender is then in the middle of a post). */
    public volatile CountDownLatch hold;
    final HttpServer server;

    LoggingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", this::serve);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /** Starts the server on port (0 = any free one). */
    public static LoggingServer start(int port) throws IOException {
        return new LoggingServer(port);
    }

    public void stop() {
        CountDownLatch h = hold;
        if (h != null) {
            h.countDown();
        }
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        Post post = new Post();
        post.path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            post.params.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=")) {
            byte[] head = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, head, 0);
            String partHead = start < 0 ? "" : new String(body, 0, start, StandardCharsets.UTF_8);
            int nameAt = partHead.indexOf("filename=\"");
            if (nameAt >= 0) {
                post.fileName = partHead.substring(nameAt + 10, partHead.indexOf('"', nameAt + 10));
            }
            byte[] end = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).trim() + "--").getBytes(StandardCharsets.ISO_8859_1);
            int stop = indexOf(body, end, Math.max(start, 0));
            if (start >= 0 && stop >= start + 4) {
                post.file = Arrays.copyOfRange(body, start + 4, stop);
            }
        }
        received.add(post);
        System.out.println("LoggingServer: " + post);
        CountDownLatch h = hold;
        if (h != null) {
            try {
                h.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i + b.length <= a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        LoggingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LoggingServer listening on 127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }
}
