package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({"Command","e_info","PANEL_ID","PathId","Path"})
public class TcmGetSpecialPath extends JsonSerializer
{

	public String Command;
	public String e_info;
	public String PANEL_ID;
	public int PathId;
	public String Path;

	// Fields are set from matching keys at any nesting depth, and absent keys leave them
	// unchanged. A parse error is logged and the partly filled object is returned.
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
					if ("PANEL_ID".equals(fieldName))
					{
						PANEL_ID = jParser.getValueAsString();
					}
					if( "PathId".equals(fieldName))
					{
						// getIntValue throws on a non-numeric token, which ends parsing here and
						// leaves later keys unread.
						PathId = jParser.getIntValue();
					}
					if ("Path".equals(fieldName))
					{
						Path = jParser.getValueAsString();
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
		// Returned only on failure: one zero byte, not JSON.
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
			jGenerator.writeStringField("PANEL_ID", PANEL_ID);
			jGenerator.writeNumberField("PathId", PathId);
			jGenerator.writeStringField("Path", Path);
			jGenerator.writeEndObject();
			jGenerator.close();
			// Null strings are written as JSON null, and Android's default charset is UTF-8.
			return writer.toString().getBytes();
		}
		catch (Exception e)
        {
			Log.w(e.getMessage(),e);
        }
		return bytes;
	}
	
}
