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
 * The order here matches the order toJsonByteArray writes by hand.
 */
@JsonPropertyOrder({
    "Command",
    "e_info",
    "PANEL_ID",
    "FileName",
    "InRecycleBin",
    "Done",
    "OnlyIfDirEmpty",
    "wFileName"
})
public class TcmDelDirOrFile extends JsonSerializer {

    public String  Command;         // command
    public String  e_info;          // error info
    public String  PANEL_ID;        // panel id
    public String  FileName;        // path
    public boolean InRecycleBin;    // move to recycle bin
    public boolean Done;            // result
    public boolean OnlyIfDirEmpty;  // if remove only empty folders
    public String  wFileName;       // wide path clone

    // Parses by hand into this object and returns it. A field that appears more than once keeps
    // its last value. After an IOException, the fields set so far are kept.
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
                    parser.nextToken();
                    if ("Command".equals(fieldname)) {
                        this.Command = parser.getValueAsString();
                    }
                    if ("e_info".equals(fieldname)) {
                        this.e_info = parser.getValueAsString();
                    }
                    if ("PANEL_ID".equals(fieldname)) {
                        this.PANEL_ID = parser.getValueAsString();
                    }
                    if ("FileName".equals(fieldname)) {
                        this.FileName = parser.getValueAsString();
                    }
                    // getValueAsBoolean gives false for a value it cannot read as a boolean.
                    if ("InRecycleBin".equals(fieldname)) {
                        this.InRecycleBin = parser.getValueAsBoolean();
                    }
                    if ("Done".equals(fieldname)) {
                        this.Done = parser.getValueAsBoolean();
                    }
                    if ("OnlyIfDirEmpty".equals(fieldname)) {
                        this.OnlyIfDirEmpty = parser.getValueAsBoolean();
                    }
                    // A non-empty wFileName replaces FileName. This holds only when wFileName
                    // comes after FileName in the input, because a later FileName overwrites it
                    // again.
                    if ("wFileName".equals(fieldname)) {
                        this.wFileName = parser.getValueAsString();
                        if (!this.wFileName.isEmpty()) {
                            this.FileName = this.wFileName;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.w(e.getMessage(), e);
        }
        return this;
    }

    // Writes all eight fields in the annotated order, with null strings written as JSON null. If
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
            generator.writeStringField("PANEL_ID", this.PANEL_ID);
            generator.writeStringField("FileName", this.FileName);
            generator.writeBooleanField("InRecycleBin", this.InRecycleBin);
            generator.writeBooleanField("Done", this.Done);
            generator.writeBooleanField("OnlyIfDirEmpty", this.OnlyIfDirEmpty);
            generator.writeStringField("wFileName", this.wFileName);

            generator.writeEndObject();
            // close flushes the generator into strWriter before the text is read.
            generator.close();
            return strWriter.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        return new byte[1];
    }
}
