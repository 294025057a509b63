// Stand-in for the native library hatls (not served here): the Java side of its JNI trampoline (stubs/native/hatls.c).
package standin.natives;

public final class AstHatlsBackend {
    private AstHatlsBackend() {
    }

    public static String getVersion() {
        return "1.0";
    }
}
