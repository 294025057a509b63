package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (issue 14): a fixed password, then a dynamic one with its lifetime; the main screen shows
 * them, and a controller (a second run of the app) gets in with the fixed password only, the temporary
 * one no longer opens this device (issue 8).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static SettingsActivity openSettings(Activity main) {
        main.findViewById(R.id.settings_button).performClick();
        AppHost.run(300);
        return (SettingsActivity) AppHost.top();
    }

    /** Picks the entry at index from the list of the preference key. */
    static void choose(SettingsActivity settings, String key, int index) {
        settings.settingsFragment.findPreference(key).performClick();
        AppHost.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        AppHost.run(200);
    }

    static void close(SettingsActivity settings) {
        settings.finish();
        AppHost.run(300);
    }

    static String password(Activity main) {
        return ((TextView) main.findViewById(R.id.device_password_text)).getText().toString();
    }

    @Test
    public void fixedThenDynamicPassword() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-password", "");
        try {
            Activity main = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> AppState.registered && password(AppHost.top()).matches("\\d+"), 20000));
            String temporary = password(main);

            SettingsActivity settings = openSettings(main);
            choose(settings, "dynPassKind", 2);
            settings.settingsFragment.findPreference("fixPass").performClick();
            AppHost.run(200);
            AppHost.type("", "Секрет-77");
            AppHost.click("OK");
            AppHost.run(200);
            close(settings);
            // the password stays out of the app's log
            assertTrue(!AppHost.appLog().contains("Секрет-77"));
            // the settings shown again keep the password
            close(openSettings(main));
            assertEquals("Задан в настройках", password(main));
            // and so does a restart: the server has no rules for this device (func 57 refused), its own settings stay
            int shown = ShadowToast.shownToastCount();
            main = AppHost.restart();
            assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > shown && AppHost.toastText().equals("Для устройства не заданы правила паролей"), 20000));
            // the news, shown again, are read: the main screen comes back
            assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof NewsActivity, 5000) && AppHost.click("Понятно"));
            assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity, 5000));
            assertEquals("Задан в настройках", password(main));

            // the controller: the temporary password is refused, the fixed one lets it in
            peer.connect(AppState.deviceId);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Разрешить"), 20000));
            AppHost.click("Разрешить");
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Пароль устройства"), 20000));
            int toasts = peer.toasts();
            peer.send("type |" + temporary);
            peer.send("click OK");
            assertTrue(AppHost.waitFor(() -> peer.toasts() > toasts && peer.screen.contains("] Неверный пароль"), 10000));
            assertEquals(0, AppState.connectionsAdapter.getCount());
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Пароль устройства"), 10000));
            peer.send("type |Секрет-77");
            peer.send("click OK");
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Исходящее соединение")
                    && AppState.connectionsAdapter.getCount() == 1, 15000));

            settings = openSettings(main);
            choose(settings, "dynPassKind", 0);
            choose(settings, "passLifeTime", 1);
            close(settings);
            assertTrue(password(main), password(main).matches("\\d{6}"));
            assertEquals(10, AppState.mnDynPassLifeTime);
            assertTrue(AstService.instance.passLifetimeTimer != null);
        } finally {
            peer.stop();
        }
    }
}
