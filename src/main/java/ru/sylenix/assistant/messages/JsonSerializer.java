package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

public class JsonSerializer {

    // transient: Gson (fromJsonString) must not reflect into the mapper
    private final transient ObjectMapper mapper = new ObjectMapper();

    public JsonSerializer() {
    }

    /**
     * Serializes the runtime subclass's public fields. On failure it returns one zero byte, not an
     * empty array.
     */
    public byte[] toJsonByteArray() {
        try {
            return mapper.writeValueAsString(this).getBytes();
        } catch (JsonProcessingException e) {
            Log.w(e.getMessage(), e);
            return new byte[1];
        }
    }

    public Object fromJsonString(String jsonString) {
        Gson gson = new Gson();
        // getClass() gives the subclass type; callers cast the result.
        return gson.fromJson(jsonString, getClass());

    }

}
