package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({
    "Command",
    "e_info",
    "UserInfo"
})
public class TcmChatEnter extends JsonSerializer {
    public String Command;
    public String e_info;
    public String UserInfo;

    // Parses by hand into this object and returns it. Only the three known fields are read, and a
    // repeated field keeps its last value. After an IOException, the fields set so far are kept.
    @Override
    public Object fromJsonString(String json) {
        JsonFactory factory = new JsonFactory();
        JsonParser parser;

        try {
            parser = factory.createParser(json);
            while (!parser.isClosed()) {
                JsonToken token = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(token)) {
                    String fieldname = parser.getCurrentName();
                    // Moves onto the value before it is read.
                    parser.nextToken();
                    if ("Command".equals(fieldname)) {
                        this.Command = parser.getValueAsString();
                    }
                    if ("e_info".equals(fieldname)) {
                        this.e_info = parser.getValueAsString();
                    }
                    if ("UserInfo".equals(fieldname)) {
                        this.UserInfo = parser.getValueAsString();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }

    // Writes the three fields in the annotated order. A null field is written as JSON null. If
    // anything fails, a one-byte array is returned, not an empty one.
    @Override
    public byte[] toJsonByteArray() {
        JsonFactory factory = new JsonFactory();
        JsonGenerator generator;
        StringWriter strWriter = new StringWriter();
        try {
            generator = factory.createGenerator(strWriter);
            generator.writeStartObject();

            generator.writeStringField("Command", this.Command);
            generator.writeStringField("e_info", this.e_info);
            generator.writeStringField("UserInfo", this.UserInfo);

            generator.writeEndObject();
            // close flushes the generator into strWriter. Without it, the returned text could be
            // cut short.
            generator.close();
            return strWriter.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        return new byte[1];
    }
}
