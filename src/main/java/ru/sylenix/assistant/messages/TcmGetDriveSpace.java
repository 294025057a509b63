package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * CMGETDRIVESPACE: free and total bytes of the volume that holds Path, -1 when unknown.
 */
@JsonPropertyOrder({"Command", "e_info", "PANEL_ID", "Path", "FreeSpace", "TotalSpace"})
public class TcmGetDriveSpace extends JsonSerializer {

    public String Command  = "";
    public String e_info   = "";
    public String PANEL_ID = "";
    public String Path     = "";
    public long   FreeSpace;
    public long   TotalSpace;
}
