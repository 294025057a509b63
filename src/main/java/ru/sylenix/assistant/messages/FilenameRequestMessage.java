package ru.sylenix.assistant.messages;

/**
 * Uses the same single Filename key as FilenameJsonMessage; only the type differs.
 */
public class FilenameRequestMessage extends JsonSerializer {
    public String Filename;

    public FilenameRequestMessage(String filename) {
        super();
        Filename = filename;
    }
}
