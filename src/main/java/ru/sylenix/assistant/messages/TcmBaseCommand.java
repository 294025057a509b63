package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import app.util.Logger;

@JsonPropertyOrder({
    "Command",
    "e_info"
})
public class TcmBaseCommand extends JsonSerializer {
    public String Command;
    public String e_info;

    // Scans buf token by token and returns the value of the first "Command" field, at any nesting
    // depth. Returns "" when the field is absent, and also on a parse error after logging it.
    public String getCommand(String buf) {
        JsonFactory factory = new JsonFactory();
        try {
            JsonParser parser = factory.createParser(buf);
            // Running out of input closes the parser, which ends the loop.
            while (!parser.isClosed()) {
                JsonToken token = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String fieldname = parser.getCurrentName();
                    // Steps onto the value so that getValueAsString reads it, not the field name.
                    parser.nextToken();
                    if ("Command".equals(fieldname)) {
                        return parser.getValueAsString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e, Logger.concat("TcmBaseCommand().getCommand(", buf, "): "), "E");
        }
        return "";
    }

    // Same scan as getCommand, but returns the first "e_info" value, or "" when none is found or
    // parsing fails.
    public String getError(String buf) {
        JsonFactory factory = new JsonFactory();
        try {
            JsonParser parser = factory.createParser(buf);
            while (!parser.isClosed()) {
                JsonToken token = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String fieldname = parser.getCurrentName();
                    parser.nextToken();
                    if ("e_info".equals(fieldname)) {
                        return parser.getValueAsString();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError(e, Logger.concat("TcmBaseCommand().getError(", buf, "): "), "E");
        }
        return "";
    }

}
