package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({"Command","e_info","info"})
public class TcmSystemInfo extends JsonSerializer
{
	public String Command;
	public String e_info;
	public String info;

	// Command, e_info and info are copied from keys found at any depth, and absent keys keep their
	// prior values. An IOException is logged and the partial object is returned.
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
					if ("info".equals(fieldName))
					{
						info = jParser.getValueAsString();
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
		// This fallback of one zero byte is returned when generation throws.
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
			jGenerator.writeStringField("info", info);
			jGenerator.writeEndObject();
			jGenerator.close();
			// A null field is written as JSON null, and the text is encoded with the default
			// charset, which is UTF-8 on Android.
			return writer.toString().getBytes();
		}
		catch (Exception e)
        {
			Log.w(e.getMessage(),e);
        }
		return bytes;
	}
	
}
