/*
 * Holds a permissions reply: access and authentication flags, per-feature byte levels, remote
 * computer details and session options. It is converted to and from one flat JSON object with
 * Jackson's streaming API. fromJsonString assigns each recognised key in place and returns the
 * same instance, and toJsonByteArray writes all fields back in a fixed order, so a parsed object
 * can be sent on again. Keys missing from the input keep the field's current value. Some flags are
 * read leniently and others strictly, which decides whether a malformed value is coerced or stops
 * the parse.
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

@JsonPropertyOrder(value = {"e_info","CanAccess","PasswordNeeded","CertificateAllow","AuthDate","DeviceLink","DesktopManagement",
        "FileExchange","RegistryEdit","EnvironmentManagement","TaskManagement","CMDLine","PowerManagement","ApplicationExecuting",
        "DeviceGetInfo","Print","aMessage","CanExchangeSides","WinAuthAllow","RemoteComputerName","RemoteComputerDescr",
        "AssistantInstalled","RemoteOSUserName","Remote_USER_LOGGED_ON","CanElevateFileMan","CanUseSystemAccount","CGUID",
        "DenyLockControls","DenyWinLockOnDisconnect","CanUseClipboard","ExtraInfo"})
public class TsmConnectPermissions extends JsonSerializer {
    public String e_info;
    public boolean CanAccess;
    // Both methods below read and write this field under the key "PassNeeded".
    public boolean PassNeeded;
    public boolean CertificateAllow;
    public String AuthDate;
    // The feature levels from DeviceLink to Print are Java bytes. The notes on parsing DeviceLink
    // give the range that is accepted.
    public byte DeviceLink;
    public byte DesktopManagement;
    public byte FileExchange;
    public byte RegistryEdit;
    public byte EnvironmentManagement;
    public byte TaskManagement;
    public byte CMDLine;
    public byte PowerManagement;
    public byte ApplicationExecuting;
    public byte DeviceGetInfo;
    public byte Print;
    public String aMessage;
    public boolean CanExchangeSides;
    public boolean WinAuthAllow;
    public String RemoteComputerName;
    public String RemoteComputerDescr;
    public boolean AssistantInstalled;
    public String RemoteOSUserName;
    public boolean Remote_USER_LOGGED_ON;
    public boolean CanElevateFileMan;
    public boolean CanUseSystemAccount;
    public String CGUID;
    public boolean DenyLockControls;
    public boolean DenyWinLockOnDisconnect;
    public boolean CanUseClipboard;
    public String ExtraInfo;

    @Override
    public Object fromJsonString(String JsString) {
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(JsString);
            // Runs until the parser closes itself at end of input. Unknown keys are ignored, and
            // known keys are matched at any nesting depth.
            while (!jp.isClosed()) {
                JsonToken t = jp.nextToken();
                if (JsonToken.FIELD_NAME.equals(t)) {
                    String fieldName = jp.getCurrentName();
                    // The parser moves from the key to its value here. fieldName was taken before
                    // this step and is what every comparison below uses.
                    jp.nextToken();
                    if ("e_info".equals(fieldName)) {
                        e_info = jp.getValueAsString();
                    }
                    if ("CanAccess".equals(fieldName)) {
                        // getValueAsBoolean is lenient: true, a non-zero integer such as 1, or the
                        // string "true" give true. Anything else, including null or "yes", gives
                        // false without throwing.
                        CanAccess = jp.getValueAsBoolean();
                    }
                    if ("PassNeeded".equals(fieldName)) {
                        PassNeeded = jp.getValueAsBoolean();
                    }
                    if ("CertificateAllow".equals(fieldName)) {
                        CertificateAllow = jp.getValueAsBoolean();
                    }
                    if ("AuthDate".equals(fieldName)) {
                        AuthDate = jp.getValueAsString();
                    }
                    if ("DeviceLink".equals(fieldName)) {
                        // getByteValue accepts integers from -128 to 255 and casts them to a
                        // signed byte, so 200 is stored as -56 and later written back as -56. A
                        // value outside that range, or one that is not a number, throws and ends
                        // the parse.
                        DeviceLink = jp.getByteValue();
                    }
                    if ("DesktopManagement".equals(fieldName)) {
                        DesktopManagement = jp.getByteValue();
                    }
                    if ("FileExchange".equals(fieldName)) {
                        FileExchange = jp.getByteValue();
                    }
                    if ("RegistryEdit".equals(fieldName)) {
                        RegistryEdit = jp.getByteValue();
                    }
                    if ("EnvironmentManagement".equals(fieldName)) {
                        EnvironmentManagement = jp.getByteValue();
                    }
                    if ("TaskManagement".equals(fieldName)) {
                        TaskManagement = jp.getByteValue();
                    }
                    if ("CMDLine".equals(fieldName)) {
                        CMDLine = jp.getByteValue();
                    }
                    if ("PowerManagement".equals(fieldName)) {
                        PowerManagement = jp.getByteValue();
                    }
                    if ("ApplicationExecuting".equals(fieldName)) {
                        ApplicationExecuting = jp.getByteValue();
                    }
                    if ("DeviceGetInfo".equals(fieldName)) {
                        DeviceGetInfo = jp.getByteValue();
                    }
                    if ("Print".equals(fieldName)) {
                        Print = jp.getByteValue();
                    }
                    if ("aMessage".equals(fieldName)) {
                        // The text of any scalar is taken; a JSON null or a nested value gives
                        // null.
                        aMessage = jp.getValueAsString();
                    }
                    if ("CanExchangeSides".equals(fieldName)) {
                        // Unlike the lenient flags above, getBooleanValue requires a literal true
                        // or false. A value of 1, "true" or null throws, and every key after it in
                        // the input is left unread.
                        CanExchangeSides = jp.getBooleanValue();
                    }
                    if ("WinAuthAllow".equals(fieldName)) {
                        WinAuthAllow = jp.getBooleanValue();
                    }
                    if ("RemoteComputerName".equals(fieldName)) {
                        RemoteComputerName = jp.getValueAsString();
                    }
                    if ("RemoteComputerDescr".equals(fieldName)) {
                        RemoteComputerDescr = jp.getValueAsString();
                    }
                    if ("AssistantInstalled".equals(fieldName)) {
                        // The lenient reader is used again here, so a malformed value becomes
                        // false instead of stopping the parse.
                        AssistantInstalled = jp.getValueAsBoolean();
                    }
                    if ("RemoteOSUserName".equals(fieldName)) {
                        RemoteOSUserName = jp.getValueAsString();
                    }
                    if ("Remote_USER_LOGGED_ON".equals(fieldName)) {
                        Remote_USER_LOGGED_ON = jp.getBooleanValue();
                    }
                    if ("CanElevateFileMan".equals(fieldName)) {
                        CanElevateFileMan = jp.getBooleanValue();
                    }
                    if ("CanUseSystemAccount".equals(fieldName)) {
                        CanUseSystemAccount = jp.getBooleanValue();
                    }
                    if ("CGUID".equals(fieldName)) {
                        CGUID = jp.getValueAsString();
                    }
                    if ("DenyLockControls".equals(fieldName)) {
                        DenyLockControls = jp.getBooleanValue();
                    }
                    if ("DenyWinLockOnDisconnect".equals(fieldName)) {
                        DenyWinLockOnDisconnect = jp.getBooleanValue();
                    }
                    if ("CanUseClipboard".equals(fieldName)) {
                        CanUseClipboard = jp.getBooleanValue();
                    }
                    if ("ExtraInfo".equals(fieldName)) {
                        // A JSON null gives a null ExtraInfo here, whereas
                        // TsmAsk4ConnectPermissions maps it to an empty string.
                        ExtraInfo = jp.getValueAsString();
                    }
                }
            }

        } catch (IOException e) {
            // Errors are logged and swallowed. The returned object then mixes values read before
            // the failure with prior values for the keys after it.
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

            // Every field is written, including unset ones: null strings become JSON null, and
            // unset bytes and booleans become 0 and false.
            jGenerator.writeStringField("e_info", e_info);
            jGenerator.writeBooleanField("CanAccess", CanAccess);
            jGenerator.writeBooleanField("PassNeeded", PassNeeded);
            jGenerator.writeBooleanField("CertificateAllow", CertificateAllow);
            jGenerator.writeStringField("AuthDate", AuthDate);
            // The byte is widened to a numeric overload, so a negative byte such as -56 is written
            // as -56, not 200.
            jGenerator.writeNumberField("DeviceLink", DeviceLink);
            jGenerator.writeNumberField("DesktopManagement", DesktopManagement);
            jGenerator.writeNumberField("FileExchange", FileExchange);

            jGenerator.writeNumberField("RegistryEdit", RegistryEdit);
            jGenerator.writeNumberField("EnvironmentManagement", EnvironmentManagement);
            jGenerator.writeNumberField("TaskManagement", TaskManagement);
            jGenerator.writeNumberField("CMDLine", CMDLine);
            jGenerator.writeNumberField("PowerManagement", PowerManagement);
            jGenerator.writeNumberField("ApplicationExecuting", ApplicationExecuting);
            jGenerator.writeNumberField("DeviceGetInfo", DeviceGetInfo);
            jGenerator.writeNumberField("Print", Print);

            jGenerator.writeStringField("aMessage", aMessage);
            jGenerator.writeBooleanField("CanExchangeSides", CanExchangeSides);
            jGenerator.writeBooleanField("WinAuthAllow", WinAuthAllow);
            jGenerator.writeStringField("RemoteComputerName", RemoteComputerName);
            jGenerator.writeStringField("RemoteComputerDescr", RemoteComputerDescr);
            jGenerator.writeBooleanField("AssistantInstalled", AssistantInstalled);
            jGenerator.writeStringField("RemoteOSUserName", RemoteOSUserName);
            jGenerator.writeBooleanField("Remote_USER_LOGGED_ON", Remote_USER_LOGGED_ON);
            jGenerator.writeBooleanField("CanElevateFileMan", CanElevateFileMan);
            jGenerator.writeBooleanField("CanUseSystemAccount", CanUseSystemAccount);
            jGenerator.writeStringField("CGUID", CGUID);
            jGenerator.writeBooleanField("DenyLockControls", DenyLockControls);
            jGenerator.writeBooleanField("DenyWinLockOnDisconnect", DenyWinLockOnDisconnect);
            jGenerator.writeBooleanField("CanUseClipboard", CanUseClipboard);
            jGenerator.writeStringField("ExtraInfo", ExtraInfo);

            jGenerator.writeEndObject();
            // close() flushes the generator into buffer; without it the string could be
            // incomplete.
            jGenerator.close();
            // The string is encoded with the platform default charset.
            return buffer.toString().getBytes();
        } catch (Exception e) {
            Log.w(e.getMessage(), e);
        }
        // A one-element fallback array is returned after a logged failure, never null.
        return new byte[1];
    }
}
