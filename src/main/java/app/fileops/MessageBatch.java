package app.fileops;

import ru.sylenix.assistant.messages.FilenameJsonMessage;

/**
 * Groups the filename messages of a list expansion with its file mask. collectCopyEntries adds
 * up the sizes of the files in totalSize; ansi escapes non-ASCII characters in its result.
 */
public final class MessageBatch {
    public FilenameJsonMessage[] messages;
    public String fileMask;
    public long totalSize;
    public boolean ansi = false;
}
