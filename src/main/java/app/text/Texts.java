package app.text;

/** Short string builders. */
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

    public static StringBuilder startBuilder(String a) {
        return new StringBuilder(a);
    }
}
