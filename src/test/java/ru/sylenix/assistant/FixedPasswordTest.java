package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: with "only a fixed password" set in the settings, the temporary password no longer opens this device. */
@RunWith(RobolectricTestRunner.class)
public class FixedPasswordTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void onlyTheFixedPasswordIsAccepted() throws Exception {
        int port = AppHost.startServer();
        Activity main = AppHost.launch();
        TextView idText = main.findViewById(R.id.device_id_text);
        TextView passwordText = main.findViewById(R.id.device_password_text);
        assertTrue(AppHost.waitFor(() -> passwordText.getText().toString().matches("\\d+"), 20000));
        String temporary = passwordText.getText().toString();

        AppHost.click("settings_button");
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof SettingsActivity, 5000));
        for (String step : new String[]{"click Вид пароля", "click Только постоянный пароль", "click Постоянный пароль",
                "type |Secret-7", "click OK"}) {
            assertTrue(step, AppHost.waitFor(() -> AppHost.command(step), 3000));
        }
        AppHost.top().finish();
        assertTrue(AppHost.waitFor(() -> AppHost.top() == main, 5000));
        assertEquals(main.getString(R.string.main_fixed_password), passwordText.getText().toString());

        AppHost.Peer peer = AppHost.startPeer(port, "peer-fixed", "");
        try {
            IncomingTest.peerConnects(peer, idText.getText().toString());
            assertTrue(AppHost.waitFor(IncomingTest::asked, 20000));
            AppHost.click("Разрешить");
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Пароль устройства"), 20000));
            int toasts = IncomingTest.toasts(peer);
            peer.send("type |" + temporary);
            peer.send("click OK");
            assertTrue(AppHost.waitFor(() -> IncomingTest.toasts(peer) > toasts && peer.screen.contains("] Неверный пароль"), 10000));
            assertEquals(0, AppState.connectionsAdapter.getCount());
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Пароль устройства"), 10000));
            peer.send("type |Secret-7");
            peer.send("click OK");
            assertTrue(AppHost.waitFor(() -> AppState.connectionsAdapter.getCount() == 1, 10000));
        } finally {
            peer.stop();
        }
    }
}
