package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

@JsonPropertyOrder({"Command","e_info","PANEL_ID","Data"})
public class TcmSpeedTest extends JsonSerializer
{

	public String Command;
	public String e_info;
	public String PANEL_ID;
	public byte[] Data;

	// Only Command, e_info and PANEL_ID are taken from the input, at any nesting depth.
	@Override
	public Object fromJsonString(String JsonString)
	{
		// Data is replaced by a fresh one-byte array on every call, and no Data key is read from
		// the input.
		Data = new byte[1];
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
					if ("PANEL_ID".equals(fieldName))
					{
						PANEL_ID = jParser.getValueAsString();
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
}
