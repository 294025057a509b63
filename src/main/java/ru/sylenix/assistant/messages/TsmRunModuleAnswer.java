/*
 * Carries one text message as the only key of a JSON object, read and written with Jackson's
 * streaming API. fromJsonString overwrites TextMessage in place when the key is present and
 * returns the same instance. toJsonByteArray writes it back.
 */
package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder(value = {"TextMessage"})
public class TsmRunModuleAnswer extends JsonSerializer {
    // Starts as "", so an object never parsed, or parsed from input without this key, writes an
    // empty string rather than null. A JSON null in the input still sets it to null.
    public String TextMessage = "";

    @Override
    public Object fromJsonString(String JsString) {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(JsString);
            while (!jp.isClosed()) {
                JsonToken t = jp.nextToken();
                if (JsonToken.FIELD_NAME.equals(t)) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();

                    // Only this key is assigned. Any other key, at any depth, is ignored.
                    if ("TextMessage".equals(fieldName)) {
                        TextMessage = jp.getValueAsString();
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
        JsonFactory jf = new JsonFactory();
        StringWriter buffer = new StringWriter();
        try {
            JsonGenerator jGenerator = jf.createGenerator(buffer);
            jGenerator.writeStartObject();
            jGenerator.writeStringField("TextMessage", TextMessage);
            jGenerator.writeEndObject();
            jGenerator.close();
            // The generator is closed before buffer is read so its buffered output reaches the
            // string.
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        // A one-element fallback array is returned when generation fails.
        return new byte[1];
    }
}
