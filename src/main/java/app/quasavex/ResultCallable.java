package app.quasavex;

import java.util.concurrent.Callable;

/** Work done on a worker thread (QuasaVexThread mode 0); its result goes to a ResultCallback. */
public interface ResultCallable extends Callable<Object> {
}
