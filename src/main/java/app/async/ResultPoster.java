package app.async;

import app.quasavex.ResultCallback;

/** Hands a result to its callback; posted to the handler of the thread that asked for it. */
public final class ResultPoster implements Runnable {
    public final ResultCallback callback;
    public final Object result;
    public final int kind;

    public ResultPoster(ResultCallback callback, Object result, int kind) {
        this.callback = callback;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.accept(result);
    }
}
