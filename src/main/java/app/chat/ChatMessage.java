package app.chat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.sylenix.assistant.AstUtils;

/**
 * One chat message. sender is the message id (the key of MessageListAdapter and of the peer's
 * answers), tag the text, text the author, time "HH:mm"; pending means edited
 * (shown as "* " before the time), read means deleted.
 */
public final class ChatMessage {
    public String sender;
    public String tag;
    public String text;
    public String time;
    public final boolean outgoing;
    public boolean pending;
    public boolean delivered;
    public boolean read;
    /** Message type: 1 is shown bold. */
    public int attempts;

    public ChatMessage(String text, String author, boolean outgoing) {
        this.sender = AstUtils.generateGuid();
        this.tag = text;
        this.text = author;
        this.outgoing = outgoing;
        this.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }
}
