package ru.sylenix.assistant.messages;

/**
 * Adds no fields or methods; it only names a separate type.
 */
public class TcmFileCommand extends TcmBaseCommand {
}
