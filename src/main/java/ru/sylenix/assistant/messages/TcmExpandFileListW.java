package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Same layout as TcmExpandFileList, but Files holds FilenameJsonMessageW elements.
 */
@JsonPropertyOrder(alphabetic = false, value = {
    "Command",
    "e_info",
    "PANEL_ID",
    "Files",
    "FileMasks",
    "Data",
    "AllSize"
})
public class TcmExpandFileListW extends JsonSerializer {

    @JsonProperty("Command")
    public String Command = "";

    @JsonProperty("e_info")
    public String e_info = "";

    @JsonProperty("PANEL_ID")
    public String PANEL_ID = "";

    @JsonProperty("Files")
    public FilenameJsonMessageW[] Files = null;

    @JsonProperty("FileMasks")
    public String FileMasks = "";

    @JsonProperty("Data")
    public String Data = "";

    @JsonProperty("AllSize")
    public long AllSize = 0;
}
