package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * The annotation fixes the key order when Jackson data binding writes these fields.
 */
@JsonPropertyOrder({"Command","e_info","SeanceId","TagA","TagB","TagC","TagD"})
public class TcmpScrSendCmd extends JsonSerializer {
    public String Command;
    public String e_info;
    public int SeanceId;
    public int TagA;
    public int TagB;
    public int TagC;
    public int TagD;
}
