package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: connect to a second run of the app by its ID and password; the refusals on the way. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void refusalsThenPasswordOpensConnectionOnBothSides() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-connect", "");
        try {
            Activity main = AppHost.launchOnline();
            // once online, the server's answer on the device's password rules (none here) comes as a toast: the refusals follow it
            assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));

            AppHost.connect(main, "");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.main_wrong_id)), 10000));
            AppHost.connect(main, "111 222 333");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.device_id_unknown)), 10000));
            assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.connect_button).isEnabled(), 5000));

            // a wrong password: the peer says so and the prompt comes again; cancelled, the attempt ends on both sides
            AppHost.connect(main, peer.id, peer, "000000");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.wrong_password)), 10000));
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Пароль устройства"), 5000));
            AppHost.click("Cancel");
            assertTrue(AppHost.waitFor(() -> AstService.seances.indexOfPending(peer.id, true) < 0, 5000));
            assertTrue(main.findViewById(R.id.connect_button).isEnabled());

            AppHost.connect(main, peer.id, peer, peer.password());

            assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof ConnectionsListActivity, 15000));
            String list = AppHost.screenText();
            assertTrue(list, list.contains(main.getString(R.string.conn_outgoing)));
            assertTrue(list, list.contains("Button: Экран") && list.contains("Button: Файлы") && list.contains("Button: Закрыть"));
            assertEquals(1, AppState.connectionsAdapter.getCount());
            assertTrue(AstService.seances.get(AstService.seances.indexOfEstablished(peer.id, true)).connected);
            // the ID goes into the history of the drop-down, with the peer's name
            assertTrue(AppHost.waitFor(() -> ((MainActivity) main).hwidHistory.items.get(0).startsWith(peer.id + " - robolectric"), 5000));
            // the peer lists the incoming connection
            peer.openConnections();
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Входящее соединение"), 10000));
            assertFalse(AppHost.screenText().contains("Пароль устройства"));
        } finally {
            peer.stop();
        }
    }
}
