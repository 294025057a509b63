/*
 * Carries a reconnect request made of an e_info string and a UID string, and converts it to and
 * from a two-key JSON object with Jackson's streaming API. fromJsonString assigns the fields in
 * place and returns the same instance. toJsonByteArray writes both fields back, emitting JSON null
 * for any field that was never set.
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

@JsonPropertyOrder(value = {"e_info", "UID"})
public class TsmAsk4Reconnect extends JsonSerializer {

    public String e_info;
    public String UID;

    @Override
    public Object fromJsonString(String JsString){
        JsonFactory f = new JsonFactory();
        JsonParser jp=null;
        try {
            jp = f.createParser(JsString);
            // Scans every token until the parser closes at end of input. Only the two known keys
            // are assigned, and any other key is ignored.
            while (!jp.isClosed()) {
                JsonToken t = jp.nextToken();
                if(JsonToken.FIELD_NAME.equals(t)){
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    if("e_info".equals(fieldName)){
                        e_info = jp.getValueAsString();
                    }

                    if("UID".equals(fieldName)) {
                        // Numbers and booleans come back as their text, and a JSON null or a
                        // nested value gives null.
                        UID = jp.getValueAsString();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        // Returned even after a logged parse error, holding whatever was read up to that point.
        return this;
    }

    @Override
    public byte[] toJsonByteArray() {
        JsonFactory jf = new JsonFactory();
        StringWriter buffer = new StringWriter();
        try {
            JsonGenerator jGenerator = jf.createGenerator(buffer);
            jGenerator.writeStartObject();
            jGenerator.writeStringField("e_info", e_info);
            jGenerator.writeStringField("UID", UID);
            jGenerator.writeEndObject();
            jGenerator.close();
            // The generator was closed first so its buffered output is in buffer, which is then
            // encoded with the platform default charset.
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);

        }
        // A one-element array, not null, is the result when generation fails.
        return new byte[1];
    }
}
