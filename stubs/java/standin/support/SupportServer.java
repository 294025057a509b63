// Stand-in for the support server (the helpdesk the app posts its support requests to over TLS): keeps what it received.
package standin.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A TLS server on 127.0.0.1 that takes one HTTP request a connection (headers, then Content-Length bytes of
 * multipart/form-data), keeps its form fields and files, and answers 200 with {"success":true}. Its key is
 * made with the JDK's keytool at the start; {@link #trustStore} holds its certificate for the client side.
 * Start: {@code java -cp target/classes standin.support.SupportServer <port> <dir>}.
 */
public final class SupportServer {
    static final char[] PASSWORD = "standin".toCharArray();

    /** One request as received: the request line and headers, the form fields and the files (field name to file). */
    public static final class Request {
        public String head = "";
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, String> fileNames = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    public final int port;
    /** A PKCS12 trust store (password "standin") with this server's certificate. */
    public final File trustStore;
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    final SSLServerSocket serverSocket;

    SupportServer(int port, File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, "support-key.p12");
        keyStore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "support", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("support", keys.getCertificate("support"));
        trustStore = new File(dir, "support-trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getLoopbackAddress());
        this.port = serverSocket.getLocalPort();
    }

    /** Starts the server on port (0 = any free one), its key files in dir. */
    public static SupportServer start(int port, File dir) throws Exception {
        SupportServer server = new SupportServer(port, dir);
        Thread t = new Thread(server::acceptLoop, "support-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket s = serverSocket.accept()) {
                serve(s);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("SupportServer: " + e);
                }
            }
        }
    }

    void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        Request request = new Request();
        StringBuilder head = new StringBuilder();
        int length = 0;
        String boundary = "";
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            head.append(line).append('\n');
            String lower = line.toLowerCase();
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (lower.startsWith("content-type:") && line.contains("boundary=")) {
                boundary = line.substring(line.indexOf("boundary=") + 9).trim();
            }
        }
        request.head = head.toString();
        byte[] body = in.readNBytes(length);
        parse(request, body, boundary);
        received.add(request);
        System.out.println("SupportServer: request with " + request.fields.keySet() + ", files " + request.fileNames.values());
        byte[] answer = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(answer);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Splits a multipart body at "--boundary"; each part: headers up to a blank line, then its content. */
    public static void parse(Request request, byte[] body, String boundary) {
        if (boundary.isEmpty()) {
            return;
        }
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + mark.length <= body.length; i++) {
            if (regionMatches(body, i, mark)) {
                starts.add(i);
                i += mark.length - 1;
            }
        }
        for (int k = 0; k + 1 < starts.size(); k++) {
            int from = starts.get(k) + mark.length;
            int to = starts.get(k + 1);
            int headEnd = indexOf(body, from, to, "\n\n");
            int skip = 2;
            int crlf = indexOf(body, from, to, "\r\n\r\n");
            if (crlf >= 0 && (headEnd < 0 || crlf < headEnd)) {
                headEnd = crlf;
                skip = 4;
            }
            if (headEnd < 0) {
                continue;
            }
            String partHead = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
            int end = to;
            if (end > headEnd + skip && body[end - 1] == '\n') {
                end--;
                if (end > headEnd + skip && body[end - 1] == '\r') {
                    end--;
                }
            }
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + skip, Math.max(headEnd + skip, end));
            String name = attribute(partHead, "name");
            String fileName = partHead.contains("filename=") ? attribute(partHead, "filename") : null;
            if (fileName == null) {
                request.fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else if (!fileName.isEmpty()) {
                request.fileNames.put(name, fileName);
                request.files.put(name, content);
            }
        }
    }

    static String attribute(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return "";
        }
        int start = i + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    static boolean regionMatches(byte[] a, int at, byte[] b) {
        for (int j = 0; j < b.length; j++) {
            if (a[at + j] != b[j]) {
                return false;
            }
        }
        return true;
    }

    static int indexOf(byte[] a, int from, int to, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = from; i + b.length <= to; i++) {
            if (regionMatches(a, i, b)) {
                return i;
            }
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SupportServer server = start(port, new File(args.length > 1 ? args[1] : "target/support"));
        System.out.println("SupportServer listening on 127.0.0.1:" + server.port + " (trust store " + server.trustStore + ")");
        Thread.currentThread().join();
    }
}
