package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.StringWriter;

@JsonPropertyOrder({"Command","e_info","PANEL_ID","CurrDir","Dir", "wCurrDir", "wDir"})
public class TcmMakeDir extends JsonSerializer
{

	public String Command;
	public String e_info;
	public String PANEL_ID;
	public String CurrDir;
	public String Dir;
	public String wCurrDir;
	public String wDir;

	// Keys are matched at any depth, and absent keys keep their prior values. An IOException is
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
					if ("PANEL_ID".equals(fieldName))
					{
						PANEL_ID = jParser.getValueAsString();
					}
					if ("CurrDir".equals(fieldName))
					{
						CurrDir = jParser.getValueAsString();
					}
					if ("Dir".equals(fieldName))
					{
						Dir = jParser.getValueAsString();
					}
					// A non-empty wCurrDir replaces CurrDir, but a CurrDir key later in the input
					// overwrites it again. wDir and Dir work the same way.
					if ("wCurrDir".equals(fieldName)) {
						wCurrDir = jParser.getValueAsString();
						if (!wCurrDir.isEmpty()) CurrDir = wCurrDir;
					}
					if ("wDir".equals(fieldName)) {
						wDir = jParser.getValueAsString();
						if (!wDir.isEmpty()) Dir = wDir;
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
		// On failure this single zero byte is returned instead of JSON.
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
			jGenerator.writeStringField("CurrDir", CurrDir);
			jGenerator.writeStringField("Dir", Dir);
			// The w-keys carry CurrDir and Dir, so each pair always sends identical values.
			jGenerator.writeStringField("wCurrDir", CurrDir);
			jGenerator.writeStringField("wDir", Dir);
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
