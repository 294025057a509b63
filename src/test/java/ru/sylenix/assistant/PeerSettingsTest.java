package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.peer.WindowsPeer;

/**
 * The remote-desktop settings of one peer (issue 14), opened from its desktop: only the desktop options that
 * the peer's build supports are offered (build 20009: no pointer size, no sound); a change there is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerSettingsTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void desktopOptionsOfThePeer() throws Exception {
        WindowsPeer pc = WindowsPeer.start(AppHost.startServer(), "pc-settings", "pc-pass");
        try {
            RemoteDesktopTest.openDesktop(pc);
            assertTrue(AppHost.click("rd_settings"));
            AppHost.run(300);
            SettingsActivity settings = (SettingsActivity) AppHost.top();
            assertEquals(pc.id, SettingsActivity.hwid);
            String screen = AppHost.screenText();
            assertTrue(screen, screen.contains("Только просмотр") && screen.contains("Вибрация клавиатуры"));
            for (String absent : new String[]{"Пароль доступа", "Адрес ID-сервера", "Правила доступа", "Журналы",
                    "Размер указателя", "Передавать звук"}) {
                assertFalse(absent, screen.contains(absent));
            }
            assertFalse(AppState.vibrateKeyboard);
            settings.settingsFragment.findPreference("pref_rmtdVibrate").performClick();
            SettingsPasswordTest.close(settings);
            assertTrue(AppHost.top() instanceof RemoteDesktopActivity);
            assertTrue(AppState.vibrateKeyboard);
        } finally {
            pc.stop();
        }
    }
}
