package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Fragment of a file with wide (UTF-16) file names. In binary mode it is packed by
 * FileFragmentCodec (every field but MimeData); in JSON mode it is written like TcmFileFragment.
 */
@JsonPropertyOrder({
    "Command",
    "e_info",
    "PANEL_ID",
    "hwid_From",
    "hwid_To",
    "FileName_From",
    "FileName_To",
    "Data",
    "MimeData",
    "FullSize",
    "ReqSize",
    "ResSize",
    "Offset",
    "Count",
    "FileDone",
    "IsFolder",
    "ulMessage",
    "slMessage"
})
public class TcmFileFragmentW extends JsonSerializer {

    public String  Command       = "";
    public String  e_info        = "";
    public String  PANEL_ID      = "";
    public String  hwid_From     = "";
    public String  hwid_To       = "";
    public String  FileName_From = "";
    public String  FileName_To   = "";
    public int[]   Data          = new int[1];
    public String  MimeData      = "";
    public long    FullSize;
    public long    ReqSize;
    public long    ResSize;
    public long    Offset;
    public long    Count;
    public boolean FileDone;
    public boolean IsFolder;
    public String  ulMessage     = "";
    public String  slMessage     = "";
}
