package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * SamplesPesSec is spelled exactly as the JSON key it matches, so renaming it breaks parsing.
 */
@JsonPropertyOrder({"Command","e_info","SamplesPesSec","NumChannels","BitsPerSample", "Data", "sData"})
public class TcmSoundMessage extends JsonSerializer {
    public String Command;
    public String e_info;
    public long SamplesPesSec;
    public long NumChannels;
    public long BitsPerSample;
    public int[] Data;
    public String sData;

    // Header fields are read at any nesting depth, and missing keys keep their prior values. An
    // IOException is logged and the partial object is returned.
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
                    if ("SamplesPesSec".equals(fieldName)) {
                        // getValueAsLong yields 0 for non-numeric values rather than throwing.
                        SamplesPesSec = jParser.getValueAsLong();
                    }
                    if ("NumChannels".equals(fieldName)) {
                        NumChannels = jParser.getValueAsLong();
                    }
                    if ("BitsPerSample".equals(fieldName)) {
                        BitsPerSample = jParser.getValueAsLong();
                    }
                    if ("Data".equals(fieldName)) {
                        // The array contents are not copied. The presence of Data yields a
                        // one-element array, and the loop then steps over its elements.
                        Data = new int[1];
                    }
                    if ("sData".equals(fieldName)) {
                        sData = jParser.getValueAsString();
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }
}
