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

import prefs.PreferencesUtils;

/**
 * Settings (issue 14): no file transfer and the touch navigation of the remote desktop are kept after a
 * restart and applied: the navigation is in force, and a controller (a second run of the app) that
 * connects is offered no file manager. A rules record for this device on the server sets its password kind (func 57).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void rulesKeptAfterRestartAndApplied() throws Exception {
        // this device's own rules record on the server (func 57): both passwords, its fixed one given
        int port = AppHost.startServer(AppHost.device("rules-device", "300 200 400", "Телефон"),
                "rules\tdevice=300 200 400\tsetType=1\tlifeTime=0\tpassword=Правило-1\tstopServer=1\tlogDays=7\tautoStart=0");
        AppHost.Peer peer = AppHost.startPeer(port, "peer-rules", "");
        try {
            Activity main = AppHost.launch();
            // the rules are taken on the network thread: the kind first, the saved password after it
            assertTrue(AppHost.waitFor(() -> AppState.registered && AppState.mPasswordRules.mSetType == 1
                    && AstUtils.md5Hex("Правило-1").equals(PreferencesUtils.getPreferences(AstUtils.appContext).getString("fixPass", "")), 20000));
            SettingsActivity settings = SettingsPasswordTest.openSettings(main);
            settings.settingsFragment.findPreference("prefAccessRulesFileMan").performClick();
            SettingsPasswordTest.choose(settings, "navigationMode", 0);
            SettingsPasswordTest.close(settings);

            main = AppHost.restart();
            Activity restarted = main;
            assertTrue(AppHost.waitFor(() -> AppState.registered && !AppState.deviceId.isEmpty()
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
