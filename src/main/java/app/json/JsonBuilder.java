package app.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Builds and parses the file tables exchanged by the file manager: a JSON array of rows, each an
 * array of strings. Listing rows are {key, name, ext, size, ddMMyyyyHHmmss, flags, "0", "0",
 * fullPath, attributes} (key = display name of a root folder, else ""), copy rows are {path, size,
 * date, unixMode}. With the ANSI flag every non-ASCII character is written as an escape (backslash, u, 4 hex digits), so the
 * text is plain ASCII; parse reads both forms.
 */
public final class JsonBuilder {
    public final ArrayList<String[]> rows;
    public Object content = "";
    public Object table = new String[0][];

    public JsonBuilder(int capacity) {
        rows = new ArrayList<>(capacity);
    }

    /** A parser: parse(data, ansi) reads the table. */
    public JsonBuilder(String data, boolean ansi) {
        rows = new ArrayList<>();
    }

    public final void append(String[] row) {
        rows.add(row);
    }

    public final void put(String key, String... fields) {
        String[] row = new String[fields.length + 1];
        row[0] = key;
        System.arraycopy(fields, 0, row, 1, fields.length);
        rows.add(row);
    }

    public final void putValue(String label, String value) {
        rows.add(new String[]{label, value});
    }

    public final void build(boolean ansi) {
        StringWriter writer = new StringWriter();
        try {
            JsonGenerator generator = new JsonFactory().createGenerator(writer);
            if (ansi) {
                generator.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
            }
            generator.writeStartArray();
            for (String[] row : rows) {
                generator.writeStartArray();
                for (String field : row) {
                    generator.writeString(field == null ? "" : field);
                }
                generator.writeEndArray();
            }
            generator.writeEndArray();
            generator.close();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        content = writer.toString();
    }

    public final void parse(String data, boolean ansi) {
        String[][] parsed = new String[0][];
        if (data != null && !data.trim().isEmpty()) {
            try {
                parsed = new ObjectMapper().readValue(data, String[][].class);
            } catch (Exception e) {
                Log.w(e.getMessage(), e);
            }
        }
        for (String[] row : parsed) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null) {
                    row[i] = "";
                }
            }
        }
        table = parsed;
    }
}
