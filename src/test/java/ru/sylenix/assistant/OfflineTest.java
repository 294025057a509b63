package ru.sylenix.assistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** With the ID server down the main screen shows the offline state, and registration is tried again. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void serverDownShowsOfflineAndRetries() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppHost.settings("prefOwnIdServer=true;prefIdServerAddress=127.0.0.1:" + port);
        Activity main = AppHost.launch();
        TextView status = main.findViewById(R.id.main_status);
        assertTrue(AppHost.waitFor(() -> AstService.instance != null && AstService.instance.registrationTryTimer != null, 20000));
        assertFalse(AppState.registered);
        assertTrue(status.getText().toString(), status.getText().toString().equals(main.getString(R.string.main_offline)));
        assertFalse(main.findViewById(R.id.connect_button).isEnabled());

        AppHost.serve(port);
        TextView id = main.findViewById(R.id.device_id_text);
        assertTrue(AppHost.waitFor(() -> id.getText().toString().matches("\\d{3} \\d{3} \\d{3}"), 60000));
        assertNotNull(AstService.instance);
        assertTrue(AppState.registered);
    }
}
