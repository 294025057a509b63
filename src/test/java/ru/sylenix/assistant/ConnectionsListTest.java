package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 7: the peer pauses and resumes the connection (70/71), the controller closes it; both lists follow. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsListTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void peerPausesAndResumesControllerCloses() throws Exception {
        // the server's actions list holds an empty item: the actions after it still count
        int port = AppHost.startServer(AppHost.device("list-device", "300 200 500", "Телефон"), "actions\tdevice=300 200 500\tlist=8,,10,19");
        AppHost.Peer peer = AppHost.startPeer(port, "peer-list", "");
        try {
            Activity main = AppHost.connected(peer.id, peer, peer.password());
            // the row's buttons, sized from the screen's width with no capture running, lie whole on the screen
            ViewGroup buttons = (ViewGroup) AppHost.top().findViewById(R.id.connection_close_button).getParent();
            for (int i = 0; i < buttons.getChildCount(); i++) {
                View button = buttons.getChildAt(i);
                assertTrue(button.getVisibility() != View.VISIBLE || AppHost.whole(button));
            }
            String paused = main.getString(R.string.paused);
            peer.openConnections();
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Button: Пауза"), 10000));

            peer.send("click Пауза");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains(paused), 10000));
            assertTrue(peer.screen.contains("Button: Продолжить"));
            // no module opens while the peer holds the connection
            assertTrue(AppHost.click("Файлы"));
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.connection_paused)), 5000));

            peer.send("click Продолжить");
            assertTrue(AppHost.waitFor(() -> !AppHost.screenText().contains(paused), 10000));

            AppHost.click("Закрыть");
            assertTrue(AppHost.waitFor(() -> !AppHost.screenText().contains("Button: Закрыть"), 5000));
            assertEquals(0, AppState.connectionsAdapter.getCount());
            assertTrue(AstService.seances.indexOfEstablished(peer.id, true) < 0);
            assertTrue(AppHost.waitFor(() -> !peer.screen.contains("Входящее соединение"), 10000));
        } finally {
            peer.stop();
        }
    }
}
