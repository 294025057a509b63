package app.async;

import app.quasavex.ResultCallback;

/** Hands a result to its callback; posted to the handler of the thread that asked for it. */
public final class ResultPoster implements Runnable {
    public final ResultCallback callback;
    public final Object result;

    public ResultPoster(ResultCallback callback, Object result, int kind) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        callback.accept(result);
    }
}
