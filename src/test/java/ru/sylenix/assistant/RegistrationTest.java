package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (issue 3) and this device's registration at the ID server (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsMainScreenRegistersAndRenewsPassword() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);
        for (int id : new int[]{R.id.hwid_input, R.id.connect_button, R.id.connections_button, R.id.devices_button,
                R.id.login_button, R.id.settings_button}) {
            assertNotNull(main.findViewById(id));
        }
        assertTrue(AppHost.waitFor(() -> text(main, R.id.device_id_text).matches("\\d{3} \\d{3} \\d{3}")
                && text(main, R.id.device_password_text).matches("\\d+"), 20000));
        assertNotNull(AstService.instance);
        assertTrue(AstService.instance.receiveThread.isAlive());
        assertTrue(AppState.registered);
        String password = text(main, R.id.device_password_text);
        assertEquals(AppState.lastKey, password);

        // the lifetime of the access password is over: a new one is made and shown
        new Thread(new MaintenanceTimerTask(3)).start();
        assertTrue(AppHost.waitFor(() -> !text(main, R.id.device_password_text).equals(password), 5000));
        assertNotEquals(password, AppState.lastKey);
        assertEquals(AppState.lastKey, text(main, R.id.device_password_text));
    }
}
