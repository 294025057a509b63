package app.chat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.sylenix.assistant.AstUtils;

/**
 * One chat message. messageId is the key of MessageListAdapter and of the peer's answers; time
 * is "HH:mm"; an edited message is shown with "* " before the time.
 */
public final class ChatMessage {
    public String messageId;
    public String text;
    public String author;
    public String time;
    public final boolean outgoing;
    public boolean edited;
    public boolean delivered;
    public boolean deleted;
    /** Message type: 1 is shown bold. */
    public int messageType;

    public ChatMessage(String text, String author, boolean outgoing) {
        this.messageId = AstUtils.generateGuid();
        this.text = text;
        this.author = author;
        this.outgoing = outgoing;
        this.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }
}
