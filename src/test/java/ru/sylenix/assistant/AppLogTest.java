package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/**
 * The app's own log (issue 16): the log screen of the main menu shows what the app wrote and shares it;
 * an uncaught failure leaves a crash report (the process end it asks for is held back here).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void logShownAndSharedCrashReported() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppState.registered, 20000));

        // a failure on a thread of the app: the crash report is written, then the process would end
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process would end with " + status);
            }
        });
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("Проверка отчёта о сбое");
        }, "failing-thread");
        failing.start();
        failing.join();
        System.setSecurityManager(null);
        File[] reports = new File(main.getFilesDir(), "crash").listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("Assistant 4.9") && report.contains("Thread: failing-thread")
                && report.contains("java.lang.IllegalStateException: Проверка отчёта о сбое"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_log));
        AppHost.run(300);
        LogActivity log = (LogActivity) AppHost.top();
        String text = log.logView.getText().toString();
        assertTrue(text, text.contains("Assistant 4.9 started") && text.contains("AstService.onStartCommand(): start")
                && text.contains("Crash: java.lang.IllegalStateException: Проверка отчёта о сбое"));
        log.onOptionsItemSelected(shadowOf(log).getOptionsMenu().findItem(1));
        AppHost.run(100);
        Intent share = AppHost.outside.get(AppHost.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
