/*
 * Wraps a single data string together with e_info and converts the pair to and from a JSON object
 * using Jackson's streaming API. fromJsonString sets the fields in place and returns this.
 * toJsonByteArray writes them back, producing JSON null for fields that were never set.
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

@JsonPropertyOrder(value = {"e_info", "data"})
public class TsmAuthData extends JsonSerializer {
    public String e_info;
    public String data;

    @Override
    public Object fromJsonString(String JsString){
        JsonFactory f = new JsonFactory();
        JsonParser jp=null;
        try {
            jp = f.createParser(JsString);
            // Reads token by token until the parser closes at end of input. Keys other than the
            // two below are skipped.
            while (!jp.isClosed()) {
                JsonToken t = jp.nextToken();
                if(JsonToken.FIELD_NAME.equals(t)){
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    if("e_info".equals(fieldName)){
                        e_info = jp.getValueAsString();
                    }

                    if("data".equals(fieldName)) {
                        // getValueAsString gives null for JSON null or for an object or array
                        // value, and the text of numbers and booleans, so "data": 12 becomes "12".
                        data = jp.getValueAsString();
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
            jGenerator.writeStringField("e_info", e_info);
            jGenerator.writeStringField("data", data);
            jGenerator.writeEndObject();
            jGenerator.close();
            // Encodes the finished JSON with the platform default charset. This runs only after
            // close() has flushed the generator.
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);

        }
        // Failure yields a one-element array rather than null.
        return new byte[1];
    }
}
