package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.core.Connection;
import prefs.PreferencesUtils;

/**
 * The warning against fraud (issue 15) on the first start at the public ID server the code names (the
 * stand-in client contacts no server off this machine, so the app stays offline): its countdown, then
 * what's new; not again once read, and never with a fixed config or an own ID server.
 */
@RunWith(RobolectricTestRunner.class)
public class FraudTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void warningWithCountdownUntilRead() throws Exception {
        // a fixed config (the asset Connection.readFixedConfig finds at the start) skips it: what's new comes at once
        Connection.mbFixedConfig = true;
        AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof NewsActivity, 10000));

        // without it (read again at this start) the warning comes
        AppHost.restart();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof FraudActivity, 5000));
        FraudActivity fraud = (FraudActivity) AppHost.top();
        assertFalse(fraud.confirmButton.isEnabled());
        assertTrue(fraud.confirmButton.getText().toString(), fraud.confirmButton.getText().toString().matches("Я прочитал\\(а\\) \\((10|9)\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(fraud.confirmButton.isEnabled());
        assertEquals("Я прочитал(а)", fraud.confirmButton.getText().toString());

        fraud.confirmButton.performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof NewsActivity, 10000));
        assertEquals(AstUtils.getAppVersionCode(AppHost.app()), PreferencesUtils.getPreferences(AppHost.app()).getInt("showedFraud", 0));
        assertTrue(AppHost.click("upsite"));

        AppHost.restart();
        AppHost.run(1500);
        assertTrue(AppHost.top() instanceof MainActivity);
        assertFalse(AppState.registered);

        // an own ID server: no warning even when it was never read
        PreferencesUtils.getPreferences(AppHost.app()).edit().remove("showedFraud").commit();
        AppHost.startServer();
        AppHost.restart();
        assertTrue(AppHost.waitFor(() -> AppState.registered, 20000));
        assertTrue(AppHost.top() instanceof MainActivity);
    }
}
