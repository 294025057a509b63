package ru.sylenix.assistant.messages;

/**
 * Data goes to JSON as an array of numbers under the key Data.
 */
public class IntArrayJsonMessage extends JsonSerializer {
    public int[] Data;
}
