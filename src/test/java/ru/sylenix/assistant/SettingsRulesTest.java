package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings (issue 14): no file transfer and the touch navigation of the remote desktop are kept after a
 * restart and applied: the navigation is in force, and a controller (a second run of the app) that
 * connects is offered no file manager.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void rulesKeptAfterRestartAndApplied() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-rules", "");
        try {
            Activity main = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> AppState.ownServer, 20000));
            SettingsActivity settings = SettingsPasswordTest.openSettings(main);
            settings.settingsFragment.findPreference("prefAccessRulesFileMan").performClick();
            SettingsPasswordTest.choose(settings, "navigationMode", 0);
            SettingsPasswordTest.close(settings);

            main = AppHost.restart();
            Activity restarted = main;
            assertTrue(AppHost.waitFor(() -> AppState.ownServer && !AppState.deviceId.isEmpty()
                    && ((TextView) restarted.findViewById(R.id.device_password_text)).getText().toString().matches("\\d+"), 20000));
            assertEquals(0, AppState.navigationMode);
            settings = SettingsPasswordTest.openSettings(main);
            assertFalse(((TwoStatePreference) settings.settingsFragment.findPreference("prefAccessRulesFileMan")).isChecked());
            assertEquals("0", ((ListPreference) settings.settingsFragment.findPreference("navigationMode")).getValue());
            SettingsPasswordTest.close(settings);

            AppHost.allowPeer(peer, AppState.lastKey);
            assertTrue(peer.screen, peer.screen.contains("Button: Экран") && !peer.screen.contains("Button: Файлы"));
        } finally {
            peer.stop();
        }
    }
}
