package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferencesUtils;

/** Settings (issue 14): a new ID server address makes the app register there; an empty or malformed one is refused. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServerTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** On the settings screen: opens the edit dialog of the ID server address, types address, OK. */
    static void enterAddress(String address) {
        ((SettingsActivity) AppHost.top()).settingsFragment.findPreference("prefIdServerAddress").performClick();
        AppHost.run(200);
        AppHost.type("", address);
        AppHost.click("OK");
        AppHost.run(300);
    }

    @Test
    public void newAddressRegistersThereBadOnesRefused() throws Exception {
        int first = AppHost.startServer();
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppState.registered && !AppState.deviceId.isEmpty(), 20000));
        String id = AppState.deviceId;
        main.findViewById(R.id.settings_button).performClick();
        AppHost.run(300);
        assertTrue(AppHost.top() instanceof SettingsActivity);

        for (String bad : new String[]{"", "127.0.0.1:http", "id server:5650"}) {
            enterAddress(bad);
            assertEquals("Неверный адрес сервера: " + bad, AppHost.toastText());
            assertEquals("127.0.0.1:" + first, PreferencesUtils.getPreferences(main).getString("prefIdServerAddress", ""));
        }

        int second = AppHost.serve(0);
        enterAddress("127.0.0.1:" + second);
        assertTrue(AppHost.waitFor(() -> AppState.registered && AstClient.GetProperty(265).equals("127.0.0.1:" + second)
                && AppState.deviceId.equals(id), 20000));
    }
}
