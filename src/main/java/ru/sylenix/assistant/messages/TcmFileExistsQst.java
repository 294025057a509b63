package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The annotation sets the output order, so wFileName is written last even though it is declared
 * earlier. PANEL_ID has no default and stays null until set, unlike the other strings.
 */
@JsonPropertyOrder({
        "Command",
        "e_info",
        "PANEL_ID",
        "FileName",
        "IsFolder",
        "Exists",
        "FileSize",
        "FileDate",
        "FileHashes",
        "FragCount",
        "FragSize",
        "NeedCalcHashes",
        "wFileName"
})
public class TcmFileExistsQst extends JsonSerializer {

    public String  Command      = "";
    public String  e_info       = "";
    public String  PANEL_ID;
    public String  FileName     = "";
    public String  wFileName    = "";
    public boolean IsFolder;
    public boolean Exists;
    public long    FileSize;
    public double  FileDate;
    public int[]   FileHashes;
    public int     FragCount;
    public long    FragSize;
    public boolean NeedCalcHashes;
}
