package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson writes the fields in this listed order.
 */
@JsonPropertyOrder({
    "Command",
    "e_info",
    "UserInfo"
})
public class TcmChatExit extends JsonSerializer {

    public String Command;
    public String e_info;
    public String UserInfo;
}
