package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * CMGETDRIVESLIST: the answer carries the drive table (JsonBuilder text) in Data.
 */
@JsonPropertyOrder({"Command", "e_info", "PANEL_ID", "UpCase", "Data"})
public class TcmGetDrivesList extends JsonSerializer {

    public String  Command  = "";
    public String  e_info   = "";
    public String  PANEL_ID = "";
    public boolean UpCase;
    public String  Data     = "";
}
