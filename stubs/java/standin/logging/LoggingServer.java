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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.support.SupportServer;

/**
 * An HTTP server on 127.0.0.1 for the two posts of the app's log sender: a session
 * ({@code POST /api/session/post?sessionId&created&masterCompId&slaveCompId&masterUserId&slaveUserId}) and an
 * event ({@code POST /api2/log/post?sessionId&created&category&note}, or {@code &fileType} with the file as the
 * multipart part "techlog", read as {@link SupportServer} reads a form). Keeps each post and answers 200 with {}. While {@link #hold} is set, answers wait for it.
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
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        SupportServer.Request form = new SupportServer.Request();
        SupportServer.parse(form, exchange.getRequestBody().readAllBytes(),
                type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).trim() : "");
        if (form.files.containsKey("techlog")) {
            post.fileName = form.fileNames.get("techlog");
            post.file = form.files.get("techlog");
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

    public static void main(String[] args) throws Exception {
        LoggingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LoggingServer listening on 127.0.0.1:" + server.port);
        Thread.currentThread().join();
    }
}
