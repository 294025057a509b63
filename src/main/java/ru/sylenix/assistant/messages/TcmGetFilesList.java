package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * GETTFILESLIST: the answer carries the listing of Path (JsonBuilder text) in Data. wPath is the
 * wide-name twin of Path.
 */
@JsonPropertyOrder({"Command", "e_info", "PANEL_ID", "Path", "Data", "wPath"})
public class TcmGetFilesList extends JsonSerializer {

    public String Command  = "";
    public String e_info   = "";
    public String PANEL_ID = "";
    public String Path     = "";
    public String Data     = "";
    public String wPath    = "";

    // Parsed by hand like TcmMakeDir: a non-empty wPath replaces Path.
    @Override
    public Object fromJsonString(String json) {
        JsonFactory factory = new JsonFactory();
        try {
            JsonParser parser = factory.createParser(json);
            while (!parser.isClosed()) {
                JsonToken token = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("Command".equals(fieldName)) {
                        Command = parser.getValueAsString();
                    }
                    if ("e_info".equals(fieldName)) {
                        e_info = parser.getValueAsString();
                    }
                    if ("PANEL_ID".equals(fieldName)) {
                        PANEL_ID = parser.getValueAsString();
                    }
                    if ("Path".equals(fieldName)) {
                        Path = parser.getValueAsString();
                    }
                    if ("Data".equals(fieldName)) {
                        Data = parser.getValueAsString();
                    }
                    if ("wPath".equals(fieldName)) {
                        wPath = parser.getValueAsString();
                        if (wPath != null && !wPath.isEmpty()) Path = wPath;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }
}
