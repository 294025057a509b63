package ru.sylenix.assistant.messages;

/**
 * Uses the same single Filename key as FilenameJsonMessage; only the type differs.
 */
public class FilenameJsonMessageW extends JsonSerializer {
    public String Filename;

    public FilenameJsonMessageW(String filename) {
        super();
        Filename = filename;
    }
}
