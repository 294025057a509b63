package text;

/** Short string builders and the mappings of a keyboard mode and of the service state. */
public final class NetworkStatus {
    private NetworkStatus() {
    }

    public static StringBuilder builder(String a) {
        return new StringBuilder(a);
    }

    public static StringBuilder concat(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /** The keyboard layout of a keyboard mode: the mode itself (0, 1, 3, 4; others take the default). */
    public static int getType(int keyboardMode) {
        return keyboardMode;
    }

    /** The state of the service as the main screen tells its look apart (0: not registered, offline). */
    public static int toOrdinal(int state) {
        return ru.sylenix.assistant.AppState.registered ? state : 0;
    }
}
