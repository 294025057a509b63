package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * FILERENAME: renames OldName to NewName (full paths). On failure the answer has e_info set and
 * NewName empty. wOldName and wNewName are the wide-name twins.
 */
@JsonPropertyOrder({"Command", "e_info", "PANEL_ID", "OldName", "NewName", "wOldName", "wNewName"})
public class TcmFileRename extends JsonSerializer {

    public String Command  = "";
    public String e_info   = "";
    public String PANEL_ID = "";
    public String OldName  = "";
    public String NewName  = "";
    public String wOldName = "";
    public String wNewName = "";

    // Parsed by hand like TcmMakeDir: a non-empty wOldName / wNewName replaces OldName / NewName.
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
                    if ("OldName".equals(fieldName)) {
                        OldName = parser.getValueAsString();
                    }
                    if ("NewName".equals(fieldName)) {
                        NewName = parser.getValueAsString();
                    }
                    if ("wOldName".equals(fieldName)) {
                        wOldName = parser.getValueAsString();
                        if (wOldName != null && !wOldName.isEmpty()) OldName = wOldName;
                    }
                    if ("wNewName".equals(fieldName)) {
                        wNewName = parser.getValueAsString();
                        if (wNewName != null && !wNewName.isEmpty()) NewName = wNewName;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }
}
