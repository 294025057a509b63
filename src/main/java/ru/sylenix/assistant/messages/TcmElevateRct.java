package ru.sylenix.assistant.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Unlike the other messages, this one carries no Command or e_info field.
 */
@JsonPropertyOrder({
        "User",
        "Domain",
        "Password",
        "Msg",
})
public class TcmElevateRct extends JsonSerializer {

    public String User;
    public String Domain;
    public String Password;
    public String Msg;
}
