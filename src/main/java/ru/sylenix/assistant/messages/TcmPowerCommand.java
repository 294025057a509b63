package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({"Command","e_info","PANEL_ID","CurrDir","Dir"})
public class TcmPowerCommand extends JsonSerializer
{

	public String Command;
	public String e_info;
	public int PowerCommand;
	public boolean Force;
	public String mac;
	public int WOLPort;

	// Keys are read at any nesting depth, and missing keys keep their values. A read error is
	// logged and the partial object is returned.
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
					if( "e_info".equals(fieldName))
					{
						e_info = jParser.getValueAsString();
					}
					if("PowerCommand".equals(fieldName))
					{
						// getValueAsInt parses numeric strings and yields 0 for anything else
						// instead of throwing; WOLPort is read the same way.
						PowerCommand = jParser.getValueAsInt();
					}
					if("Force".equals(fieldName))
					{
						// getValueAsBoolean accepts true, "true" and nonzero integers, and any
						// other value gives false.
						Force = jParser.getValueAsBoolean();
					}
					if("mac".equals(fieldName))
					{
						mac = jParser.getValueAsString();
					}
					if("WOLPort".equals(fieldName))
					{
						WOLPort = jParser.getValueAsInt();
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
		// Failure result: one zero byte, not JSON.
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
			jGenerator.writeNumberField("PowerCommand", PowerCommand);
			jGenerator.writeBooleanField("Force", Force);
			jGenerator.writeStringField("mac", mac);
			jGenerator.writeNumberField("WOLPort", WOLPort);
			jGenerator.writeEndObject();
			jGenerator.close();
			return writer.toString().getBytes();
		}
		catch (Exception e)
        {
			Log.w(e.getMessage(),e);
        }
		return bytes;
	}
	
}
