package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Under Jackson data binding these field names are the JSON keys.
 */
@JsonPropertyOrder({"Bitmap","IsJPEG"})
public class TcmScreenshot extends JsonSerializer
{
	public int[] Bitmap;
	public boolean IsJPEG;
}
