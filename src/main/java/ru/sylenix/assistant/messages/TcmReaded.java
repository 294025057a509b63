package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Command, e_info and MessageId use the same three keys when reading and writing.
 */
@JsonPropertyOrder({"Command","e_info","MessageId"})
public class TcmReaded extends JsonSerializer {
    public String Command;
    public String e_info;
    public String MessageId;

    // Every token is scanned, so a nested key named like a field also sets it. Absent keys leave
    // fields as they were, and an IOException is logged, not thrown.
    @Override
    public Object fromJsonString(String JsonString) {
        JsonFactory jfactory = new JsonFactory();

        try {
            JsonParser jParser = jfactory.createParser(JsonString);

            while (!jParser.isClosed()) {
                JsonToken jsonToken = jParser.nextToken();
                if ((JsonToken.FIELD_NAME.equals(jsonToken))) {
                    String fieldName = jParser.getCurrentName();
                    jParser.nextToken();
                    if ("Command".equals(fieldName)) {
                        Command = jParser.getValueAsString();
                    }
                    if ("e_info".equals(fieldName)) {
                        e_info = jParser.getValueAsString();
                    }
                    if ("MessageId".equals(fieldName)) {
                        MessageId = jParser.getValueAsString();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public byte[] toJsonByteArray() {
        // Returned only if generation fails; callers then get one zero byte.
        byte[] bytes = new byte[1];
        JsonFactory jfactory = new JsonFactory();

        StringWriter writer = new StringWriter();
        JsonGenerator jGenerator;
        try {
            jGenerator = jfactory.createGenerator(writer);
            jGenerator.writeStartObject();
            jGenerator.writeStringField("Command", Command);
            jGenerator.writeStringField("e_info", e_info);
            jGenerator.writeStringField("MessageId", MessageId);
            jGenerator.writeEndObject();
            jGenerator.close();
            // Null fields become JSON null, and the bytes use Android's default UTF-8.
            return writer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        return bytes;
    }
}
