package ru.sylenix.assistant.messages;

/**
 * Serializes to JSON with a single key, Filename, holding the given name.
 */
public class FilenameJsonMessage extends JsonSerializer {
    public String Filename;

    public FilenameJsonMessage(String filename) {
        super();
        Filename = filename;
    }
}
