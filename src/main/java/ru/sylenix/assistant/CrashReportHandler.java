/*
 * Uncaught-exception handler that reports the crash through AstApplication.reportCrash and then
 * ends the process with exit code 1.
 */
package ru.sylenix.assistant;

import android.util.Log;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final AstApplication app;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(AstApplication app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        try {
            AstApplication.reportCrash(this.app, e);
            System.exit(1);
        } catch (Throwable th) {
            Log.e("AstExceptionHandler", "Exception in custom exception handler", th);
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(t, e);
            }
        }
    }
}
