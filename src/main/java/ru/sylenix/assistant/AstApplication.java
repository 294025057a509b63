package ru.sylenix.assistant;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.Connection;
import app.log.LogDatabase;

/**
 * The application: sets the app context of AstUtils, reads the settings, keeps the screen in
 * front (frontActivity) and writes a crash report when the app fails (CrashReportHandler).
 */
public final class AstApplication extends Application {
    public static AstApplication instance;
    /** The screen in front, or null. */
    public Activity frontActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AstUtils.appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        Connection.readFixedConfig(this);
        AppState.loadSettings();
        AstUtils.log("", "Assistant " + AstUtils.getAppVersionName(this) + " started, Android " + AppState.osVersion
                + ", " + Build.MANUFACTURER + " " + AppState.deviceModel);
        NetworkHub.logDatabase = new LogDatabase(this);
        // no logging server yet: the logging rules of the ID server name it (Connection.onGetLoggingRulesForDevice)
        NetworkHub.logSender = new app.log.LogSender("", NetworkHub.logDatabase);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                frontActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (frontActivity == activity) {
                    frontActivity = null;
                }
            }
        });
    }

    /** Writes the report of an uncaught failure into files/crash/ (and the app's log). */
    public static void reportCrash(AstApplication app, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Date now = new Date();
        String report = "Assistant " + AstUtils.getAppVersionName(app) + " (" + AstUtils.getAppVersionCode(app) + ")\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now) + "\n"
                + "Thread: " + Thread.currentThread().getName() + "\n\n" + trace;
        Log.e("AstCrash", report);
        AstUtils.log("E", "Crash: " + e);
        File dir = new File(app.getFilesDir(), "crash");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, "crash_" + new SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(now) + ".txt");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(report);
        } catch (Exception ex) {
            Log.e("AstCrash", "Crash report not written: " + ex.getMessage());
        }
    }
}
