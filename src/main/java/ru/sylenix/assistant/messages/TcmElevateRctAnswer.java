package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson writes the fields in this listed order. Note that hwid is lowercase here.
 */
@JsonPropertyOrder({
        "Command",
        "e_info",
        "hwid",
        "Msg",
})
public class TcmElevateRctAnswer extends JsonSerializer {

    public String Command;
    public String e_info;
    public String hwid;
    public String Msg;
}
