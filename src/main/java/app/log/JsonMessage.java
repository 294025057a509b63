/*
 * Parses a JSON string and copies the string value of any field named message, at any nesting
 * depth, into the public field; all other fields are skipped. fromJsonString returns this same
 * instance for the caller to cast. An IOException is logged and leaves message as it was.
 */
package app.log;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import ru.sylenix.assistant.messages.JsonSerializer;

public class JsonMessage extends JsonSerializer {
    public String message;

    @Override
    public Object fromJsonString(String jsonString) {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;

        try {
            jp = f.createParser(jsonString);

            while (!jp.isClosed()) {
                JsonToken jsonToken = jp.nextToken();

                if (JsonToken.FIELD_NAME.equals(jsonToken)) {
                    String fieldName = jp.getCurrentName();
                    jsonToken = jp.nextToken();

                    // A later match overwrites an earlier one, so the last message field wins; an
                    // object or array value yields null.
                    if ("message".equals(fieldName))
                        message = jp.getValueAsString();
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }

        return this;
    }
}
