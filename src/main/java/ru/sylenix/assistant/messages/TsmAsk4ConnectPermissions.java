/*
 * Holds a connection request: session tokens, user and organisation ids, a connect query, details
 * of the remote computer and a few flags. It converts the request to and from a flat JSON object
 * with Jackson's streaming API. fromJsonString fills the public fields in place from a JSON string
 * and returns the same instance. toJsonByteArray writes every field back as one object, so the
 * fields are the only state the two methods share. A key that is missing from the input leaves its
 * field at its current value.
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

@JsonPropertyOrder(value = {"e_info","Access_Token","Refresh_Token","UserName","UserId","ConnectQuery","OrgId","OrgName",
        "ExchangeSidesFor","RemoteComputerName", "RemoteComputerDescr", "InitiatedByMe","AssistantInstalled","RemoteOSUserName",
        "Remote_USER_LOGGED_ON","SpyOne","ExtraInfo"})

public class TsmAsk4ConnectPermissions extends JsonSerializer {
    public String e_info;
    public String Access_Token;
    public String Refresh_Token;
    public String UserName;
    public int  UserId;
    public String ConnectQuery;
    public int  OrgId;
    public String OrgName;
    public boolean  ExchangeSidesFor;
    public String RemoteComputerName;
    public String RemoteComputerDescr;
    public boolean InitiatedByMe;
    public boolean AssistantInstalled;
    public String RemoteOSUserName;
    public boolean Remote_USER_LOGGED_ON;
    // Set to false explicitly. Parsing assigns only the keys that appear, so a fresh instance read
    // from input without "SpyOne" keeps false.
    public boolean SpyOne = false;
    public String ExtraInfo;

    @Override
    public Object fromJsonString(String JsString){
        JsonFactory f = new JsonFactory();
        JsonParser jp=null;
        try {
            jp = f.createParser(JsString);
            // The loop ends when the parser closes itself at end of input. Depth is not tracked,
            // so a matching key inside a nested object also sets the field, and keys not listed
            // below are ignored.
            while (!jp.isClosed()) {
                JsonToken t = jp.nextToken();
                if(JsonToken.FIELD_NAME.equals(t)){
                    String fieldName = jp.getCurrentName();
                    // The key name was captured first, so the parser can now move from the key to
                    // its value and each if below compares against that name.
                    jp.nextToken();
                    if("e_info".equals(fieldName)) {
                        // getValueAsString returns the text of any scalar, so a number 5 becomes
                        // "5". It returns null for JSON null or for an object or array value.
                        e_info = jp.getValueAsString();
                    }
                    if("Access_Token".equals(fieldName)){
                        Access_Token = jp.getValueAsString();
                    }
                    if("Refresh_Token".equals(fieldName)){
                        Refresh_Token = jp.getValueAsString();
                    }
                    if("UserName".equals(fieldName)){
                        UserName = jp.getValueAsString();
                    }
                    if("UserId".equals(fieldName)) {
                        // getIntValue throws a JsonParseException, which is an IOException, when
                        // the value is not a number or is outside int range, e.g. "UserId": "7" or
                        // 3000000000. The catch below then ends parsing, so keys later in the
                        // input keep their old values.
                        UserId = jp.getIntValue();
                    }
                    if("ConnectQuery".equals(fieldName)) {
                        ConnectQuery = jp.getValueAsString();
                    }
                    if("OrgId".equals(fieldName)) {
                        OrgId = jp.getIntValue();
                    }
                    if("OrgName".equals(fieldName)) {
                        OrgName = jp.getValueAsString();
                    }
                    if("ExchangeSidesFor".equals(fieldName)) {
                        // getBooleanValue accepts only a literal true or false. A value of 1,
                        // "true" or null throws and aborts the rest of the parse in the same way.
                        ExchangeSidesFor = jp.getBooleanValue();
                    }
                    if("RemoteComputerName".equals(fieldName)) {
                        RemoteComputerName = jp.getValueAsString();
                    }
                    if("RemoteComputerDescr".equals(fieldName)) {
                        RemoteComputerDescr = jp.getValueAsString();
                    }
                    if("InitiatedByMe".equals(fieldName)) {
                        InitiatedByMe = jp.getBooleanValue();
                    }
                    if("AssistantInstalled".equals(fieldName)) {
                        AssistantInstalled =  jp.getBooleanValue();
                    }
                    if("RemoteOSUserName".equals(fieldName)) {
                        RemoteOSUserName =  jp.getValueAsString();
                    }
                    if("Remote_USER_LOGGED_ON".equals(fieldName)) {
                        Remote_USER_LOGGED_ON = jp.getBooleanValue();
                    }
                    if("SpyOne".equals(fieldName)) {
                        SpyOne = jp.getBooleanValue();
                    }
                    if("ExtraInfo".equals(fieldName)) {
                        // Unlike the other strings here, a JSON null or an object or array value
                        // gives "" instead of null, so ExtraInfo is non-null once its key has been
                        // read.
                        ExtraInfo = jp.getValueAsString("");
                    }
                }
            }
        } catch (IOException e) {
            // Parse errors are only logged. The instance is still returned with whatever fields
            // were set before the failure, so the return value does not show whether a parse was
            // partial or full.
            Log.w(e.getMessage(), e);
        }

        return this;
    }

    @Override
    public byte[] toJsonByteArray() {
        JsonFactory jf = new JsonFactory();
        // The generator writes into an in-memory StringWriter, so the whole object is built before
        // it is turned into bytes.
        StringWriter buffer = new StringWriter();
        try {
            JsonGenerator jGenerator = jf.createGenerator(buffer);
            jGenerator.writeStartObject();

            // Keys are written in this fixed order. A null String field is emitted as JSON null
            // rather than omitted.
            jGenerator.writeStringField("e_info", e_info);

            jGenerator.writeStringField("Access_Token", Access_Token);
            jGenerator.writeStringField("Refresh_Token", Refresh_Token);
            jGenerator.writeStringField("UserName", UserName);
            jGenerator.writeNumberField("UserId", UserId);
            jGenerator.writeStringField("ConnectQuery", ConnectQuery);
            jGenerator.writeNumberField("OrgId", OrgId);
            jGenerator.writeStringField("OrgName", OrgName);
            jGenerator.writeBooleanField("ExchangeSidesFor", ExchangeSidesFor);

            jGenerator.writeStringField("RemoteComputerName", RemoteComputerName);
            jGenerator.writeStringField("RemoteComputerDescr", RemoteComputerDescr);
            jGenerator.writeBooleanField("InitiatedByMe", InitiatedByMe);
            jGenerator.writeBooleanField("AssistantInstalled", AssistantInstalled);
            jGenerator.writeStringField("RemoteOSUserName", RemoteOSUserName);
            jGenerator.writeBooleanField("Remote_USER_LOGGED_ON", Remote_USER_LOGGED_ON);
            jGenerator.writeBooleanField("SpyOne",SpyOne);
            jGenerator.writeStringField("ExtraInfo", ExtraInfo);

            jGenerator.writeEndObject();
            // close() flushes the generator's internal buffer into the StringWriter. Reading
            // buffer before this could give a truncated object.
            jGenerator.close();
            // getBytes() encodes with the platform default charset.
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);

        }
        // On any failure a one-element array is returned instead of null, so callers always
        // receive a non-null array.
        return new byte[1];
    }
}
