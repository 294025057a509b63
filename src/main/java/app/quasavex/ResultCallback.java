package app.quasavex;

/** Takes the result of a ResultCallable on the thread of the handler it was posted to. */
public interface ResultCallback {
    void accept(Object result);
}
