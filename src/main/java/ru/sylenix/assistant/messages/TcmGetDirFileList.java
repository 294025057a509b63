package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * GETDIRFILELIST: the listing of Dir (with its subfolders when ScanSubDirs) in Data.
 */
@JsonPropertyOrder({"Command", "e_info", "PANEL_ID", "Dir", "FileMasks", "ScanSubDirs", "Data"})
public class TcmGetDirFileList extends JsonSerializer {

    public String  Command   = "";
    public String  e_info    = "";
    public String  PANEL_ID  = "";
    public String  Dir       = "";
    public String  FileMasks = "";
    public boolean ScanSubDirs;
    public String  Data      = "";
}
