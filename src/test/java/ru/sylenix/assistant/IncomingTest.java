package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: a second run of the app connects to this device; its user denies, lets the question time out, allows, closes. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    static final String REFUSED = "Пользователь отказал в доступе к устройству";

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static boolean asked() {
        return AppHost.screenText().contains("Входящее соединение");
    }

    @Test
    public void askDenyTimeOutAllowThenClose() throws Exception {
        int port = AppHost.startServer();
        Activity main = AppHost.launch();
        TextView idText = main.findViewById(R.id.device_id_text);
        assertTrue(AppHost.waitFor(() -> idText.getText().toString().matches("\\d{3} \\d{3} \\d{3}"), 20000));
        String id = idText.getText().toString();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-incoming", "");
        try {
            int before = peer.toasts();
            peer.connect(id);
            assertTrue(AppHost.waitFor(IncomingTest::asked, 20000));
            AppHost.click("Запретить");
            assertTrue(AppHost.waitFor(() -> peer.toasts() > before && peer.screen.contains(REFUSED), 10000));
            assertTrue(AppHost.waitFor(() -> AstService.seances.indexOfIncoming(peer.id) < 0, 10000));

            // nobody answers: the countdown ends with a refusal
            int before2 = peer.toasts();
            peer.connect(id);
            assertTrue(AppHost.waitFor(IncomingTest::asked, 20000));
            assertTrue(AppHost.waitFor(() -> !asked(), 40000));
            assertTrue(AppHost.waitFor(() -> peer.toasts() > before2 && peer.screen.contains(REFUSED), 10000));

            AppHost.allowPeer(peer, ((TextView) main.findViewById(R.id.device_password_text)).getText().toString());
            assertTrue(AppHost.waitFor(() -> AppState.connectionsAdapter.getCount() == 1, 5000));

            // the main screen counts it; this device's user closes it from there: connections, close
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Button: " + main.getString(R.string.main_connections_count, 1)), 5000));
            assertTrue(AppHost.click("connections_button"));
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Входящее соединение"), 5000));
            AppHost.click("Закрыть");
            assertTrue(AppHost.waitFor(() -> AppState.connectionsAdapter.getCount() == 0, 5000));
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Соединение с " + id + " завершено"), 10000));
            assertEquals(-1, AstService.seances.indexOfActive(peer.id));
        } finally {
            peer.stop();
        }
    }
}
