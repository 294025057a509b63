package app.fileops;

import ru.sylenix.assistant.messages.FilenameJsonMessage;

/**
 * Groups filename messages with their text and timestamp. A new batch starts unread.
 */
public final class MessageBatch {
    public FilenameJsonMessage[] messages;
    public String text;
    public long timestamp;
    public boolean read = false;
}
