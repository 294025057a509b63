package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson writes the fields in this listed order. FileHashes stays null until it is set.
 */
@JsonPropertyOrder({
    "Command",
    "e_info",
    "PANEL_ID",
    "FileName",
    "FragCount",
    "FragSize",
    "FileHashes",
    "RenameIfDiffs",
    "Diffs",
    "wFileName"
})
public class TcmCheckFileHashes extends JsonSerializer {

    public String  Command;
    public String  e_info;
    public String  PANEL_ID;
    public String  FileName;
    public int     FragCount;
    public long    FragSize;
    public int[]   FileHashes;
    public boolean RenameIfDiffs;
    public boolean Diffs;
    public String  wFileName;
}
