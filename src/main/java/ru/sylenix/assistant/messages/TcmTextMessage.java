package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({"Command","e_info","UserInfo", "TextMessage", "IsConfirmation", "MessageId", "MessageType"})
public class TcmTextMessage extends JsonSerializer
{
	public String Command;
	public String e_info;
	public String UserInfo;
	public String TextMessage;
	public boolean IsConfirmation;
	public String MessageId;
	public int MessageType;

	// Fields are set from keys at any depth, and absent keys keep their prior values. Any
	// IOException is logged and the partly filled object is returned.
	@Override
	public Object fromJsonString(String JsonString)
	{
		JsonFactory jfactory = new JsonFactory();
		 
        try
        {
			JsonParser jParser = jfactory.createParser(JsonString);
			
			while (!jParser.isClosed())
			{
				JsonToken jsonToken = jParser.nextToken();
				if ((JsonToken.FIELD_NAME.equals(jsonToken)))
				{
					String fieldName = jParser.getCurrentName();
					jParser.nextToken();
					if ("Command".equals(fieldName))
					{
						Command = jParser.getValueAsString();
					}
					if ("e_info".equals(fieldName))
					{
						e_info = jParser.getValueAsString();
					}
					if ("UserInfo".equals(fieldName))
					{
						UserInfo = jParser.getValueAsString();
					}
					if( "TextMessage".equals(fieldName))
					{
						TextMessage = jParser.getValueAsString();
					}
					if( "IsConfirmation".equals(fieldName))
					{
						// getBooleanValue throws unless the token is a JSON boolean, which ends
						// the parse and leaves later keys unread.
						IsConfirmation = jParser.getBooleanValue();
					}
					if( "MessageId".equals(fieldName))
					{
						MessageId = jParser.getValueAsString();
					}
					if( "MessageType".equals(fieldName))
					{
						// getValueAsInt gives 0 for non-numeric values instead of throwing.
						MessageType = jParser.getValueAsInt();
					}
				}
			}
		}
		catch (IOException e)
        {
			Log.w(e.getMessage(),e);	
        }
		return this;
	}

	@Override
	public byte[] toJsonByteArray()
	{
		// Returned only when generation throws: one zero byte, not JSON.
		byte[] bytes = new byte[1];
		JsonFactory jfactory = new JsonFactory();

		StringWriter writer = new StringWriter();
		JsonGenerator jGenerator;
		try
		{
			jGenerator = jfactory.createGenerator(writer);
			jGenerator.writeStartObject();
			jGenerator.writeStringField("Command", Command);
			jGenerator.writeStringField("e_info", e_info);
			jGenerator.writeStringField("UserInfo", UserInfo);
			jGenerator.writeStringField("TextMessage", TextMessage);
			jGenerator.writeBooleanField("IsConfirmation", IsConfirmation);
			jGenerator.writeStringField("MessageId", MessageId);
			jGenerator.writeNumberField("MessageType", MessageType);
			jGenerator.writeEndObject();
			jGenerator.close();
			// Keys are written in the annotation's order, and null strings go out as JSON null.
			return writer.toString().getBytes();
		}
		catch (Exception e)
        {
			Log.w(e.getMessage(),e);
        }
		return bytes;
	}
	
}
