package app.text;

import ru.sylenix.assistant.AstUtils;

/** Short string builders, and a message to a screen by its handler id. */
public final class Texts {
    private Texts() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static StringBuilder appendTo(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder of(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder startBuilder(String a) {
        return new StringBuilder(a);
    }

    /** Message what (no data) to the handler of the given id (AstUtils.handlers), after delayMs. */
    public static void postEvent(int handlerId, int what, int delayMs) {
        AstUtils.sendToHandler(handlerId, null, what, delayMs);
    }
}
