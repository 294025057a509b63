package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Under Jackson data binding these public field names are the JSON keys.
 */
@JsonPropertyOrder({"IsVirtual","Data"})
public class TcmGetWinVersion extends JsonSerializer
{
	public boolean IsVirtual;
	public String Data;
}
