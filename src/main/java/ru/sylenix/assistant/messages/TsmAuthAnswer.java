/*
 * Represents an authentication reply holding an e_info string and an ok flag, read from and
 * written to a JSON object with Jackson's streaming API. fromJsonString updates the fields in
 * place and returns the same object. toJsonByteArray writes the fields back in the order e_info,
 * then ok.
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

@JsonPropertyOrder(value = {"e_info", "ok"})
public class TsmAuthAnswer extends JsonSerializer {
    public String e_info;
    // Stays false unless the input carries "ok": true, because keys that are absent leave fields
    // untouched.
    public boolean ok;

    //gets simple authentication result confirm
    @Override
    public Object fromJsonString(String JsString) {
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser parser = null;
        try {
            parser = jsonFactory.createParser(JsString);
            while (!parser.isClosed()) {
                //move to next token
                JsonToken t = parser.nextToken();
                if (JsonToken.FIELD_NAME.equals(t)) {
                    //on a field name, move to its value and extract it
                    String currentFieldName = parser.getCurrentName();
                    parser.nextToken();
                    if ("e_info".equals(currentFieldName)) {
                        e_info = parser.getValueAsString();
                    }
                    if ("ok".equals(currentFieldName)) {
                        // getBooleanValue throws when the value is not a JSON boolean, e.g. "ok":
                        // "true". The catch below then logs the error and ok keeps its prior
                        // value.
                        ok = parser.getBooleanValue();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        // The same instance is returned whether or not parsing failed.
        return this;
    }

    @Override
    public byte[] toJsonByteArray() {
        JsonFactory jsonFactory = new JsonFactory();
        StringWriter buffer = new StringWriter();
        try {
            JsonGenerator jGenerator = jsonFactory.createGenerator(buffer);
            jGenerator.writeStartObject();
            jGenerator.writeStringField("e_info", e_info);
            jGenerator.writeBooleanField("ok", ok);
            jGenerator.writeEndObject();
            // Closing flushes the generator into buffer before the buffer is read.
            jGenerator.close();
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        // A one-element fallback array is returned when writing fails, rather than null.
        return new byte[1];
    }
}
