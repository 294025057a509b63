// Stand-in for the ID server's store (not served here): the records of stubs/server/idserver-data.txt.
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of records, one a line: a kind, then {@code key=value} fields, separated by TAB; in values
 * {@code \t}, {@code \n} and {@code \\} stand for TAB, newline and backslash. Lines starting with '#' before the
 * first record are kept as the file's header. Every change is written back at once.
 */
public final class ServerData {
    /** One record: its kind and its fields in file order. */
    public static final class Rec {
        public final String kind;
        public final Map<String, String> fields = new LinkedHashMap<>();

        public Rec(String kind) {
            this.kind = kind;
        }

        public String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public Rec set(String key, Object value) {
            fields.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }
    }

    private final Path file;
    private final List<String> header = new ArrayList<>();
    private final List<Rec> records = new ArrayList<>();

    public ServerData(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            boolean inHeader = true;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    if (inHeader) {
                        header.add(line);
                    }
                    continue;
                }
                inHeader = false;
                String[] parts = line.split("\t");
                Rec r = new Rec(parts[0].trim());
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) {
                        r.fields.put(parts[i].substring(0, eq).trim(), unescape(parts[i].substring(eq + 1)));
                    }
                }
                records.add(r);
            }
        }
    }

    public synchronized List<Rec> all(String kind) {
        List<Rec> result = new ArrayList<>();
        for (Rec r : records) {
            if (r.kind.equals(kind)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The first record of that kind whose field equals the value (IDs compared without spaces), or null. */
    public synchronized Rec find(String kind, String key, String value) {
        for (Rec r : records) {
            if (r.kind.equals(kind) && same(r.get(key), value, key)) {
                return r;
            }
        }
        return null;
    }

    /** The record of that kind for a device: its own ({@code device=ID}) or the default one ({@code device=*}). */
    public synchronized Rec forDevice(String kind, String deviceId) {
        Rec own = deviceId == null || deviceId.isEmpty() ? null : find(kind, "device", deviceId);
        return own != null ? own : find(kind, "device", "*");
    }

    public synchronized Rec add(Rec r) {
        records.add(r);
        return r;
    }

    /** The next free number of an int field among the records of a kind. */
    public synchronized int nextNumber(String kind, String key) {
        int max = 0;
        for (Rec r : records) {
            if (r.kind.equals(kind)) {
                max = Math.max(max, r.getInt(key, 0));
            }
        }
        return max + 1;
    }

    public synchronized void save() {
        StringBuilder sb = new StringBuilder();
        for (String h : header) {
            sb.append(h).append('\n');
        }
        for (Rec r : records) {
            sb.append(r.kind);
            for (Map.Entry<String, String> e : r.fields.entrySet()) {
                sb.append('\t').append(e.getKey()).append('=').append(escape(e.getValue()));
            }
            sb.append('\n');
        }
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("IdServer: cannot save " + file + ": " + e);
        }
    }

    static boolean same(String a, String b, String key) {
        if (a == null || b == null) {
            return false;
        }
        if (key.equals("id") || key.equals("device")) {
            return a.replace(" ", "").equalsIgnoreCase(b.replace(" ", ""));
        }
        return a.equals(b);
    }

    static String escape(String v) {
        return v.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    static String unescape(String v) {
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
