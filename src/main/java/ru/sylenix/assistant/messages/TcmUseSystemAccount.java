package ru.sylenix.assistant.messages;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;

/**
 * The defaults let a fresh instance be sent unchanged, with UseSystemAccount true and an empty
 * e_info.
 */
@JsonPropertyOrder({"Command","e_info","UseSystemAccount"})
public class TcmUseSystemAccount extends JsonSerializer 
{
	public String Command = "CMUSESYSTEMACCOUNTF";
	public String e_info = "";
	public boolean UseSystemAccount = true;
	
	// On failure this returns one zero byte rather than JSON.
	@Override
	public byte[] toJsonByteArray()
	{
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
			jGenerator.writeBooleanField("UseSystemAccount", UseSystemAccount );
			jGenerator.writeEndObject();
			jGenerator.close();
			return writer.toString().getBytes();
		} catch (Exception e) 
		{
			Log.w(e.getMessage(),e);			
		}
		return bytes;
	}

}
