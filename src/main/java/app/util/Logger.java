package app.util;

import ru.sylenix.assistant.AstUtils;

/**
 * Short helpers that build a text and write it to the log (AstUtils.log; tag "" = the default one),
 * and that send a message to a screen by its handler id (AstUtils.handlers).
 */
public final class Logger {
    private Logger() {
    }

    public static StringBuilder concat(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static String appendAll(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** The prefix followed by the code. */
    public static String errorText(int code, String prefix) {
        return prefix + code;
    }

    public static void log(String prefix, String value, String tag) {
        AstUtils.log(tag, prefix + value);
    }

    public static void logWarn(String prefix, String value, String tag) {
        AstUtils.log(tag.isEmpty() ? "W" : tag, prefix + value);
    }

    public static void logInfo(StringBuilder sb, String value, String tag) {
        AstUtils.log(tag, sb.append(value).toString());
    }

    /** The text followed by the exception's message, with the exception. */
    public static void logError(Exception e, StringBuilder sb, String tag) {
        AstUtils.logException(tag, sb.append(e.getMessage()).toString(), e);
    }

    /** Message what (no data) to the handler of the given id, after delayMs. */
    public static void sendMessage(int handlerId, int what, int delayMs) {
        AstUtils.sendToHandler(handlerId, null, what, delayMs);
    }
}
