package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user log (issue 16): a controller (a second run of the app) connects to this device and reads its
 * system information; the log of that connection (connections list) lists the event and shares it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLogTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void userLogListsThePeersEvents() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-userlog", "");
        try {
            Activity main = AppHost.launch();
            assertTrue(AppHost.waitFor(() -> AppState.registered && !AppState.deviceId.isEmpty() && !AppState.lastKey.isEmpty(), 20000));
            AppHost.allowPeer(peer, AppState.lastKey);
            peer.send("click Сведения");
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("SysInfoActivity"), 15000));

            main.findViewById(R.id.connections_button).performClick();
            AppHost.run(300);
            assertTrue(AppHost.top() instanceof ConnectionsListActivity);
            assertTrue(AppHost.click("connection_log_button"));
            AppHost.run(300);
            UserLogActivity log = (UserLogActivity) AppHost.top();
            assertEquals(peer.id, UserLogActivity.hwid);
            String text = log.logView.getText().toString();
            assertTrue(text, text.matches("\\d\\d:\\d\\d Сведения о системе\n"));
            assertEquals(View.INVISIBLE, log.emptyView.getVisibility());
            log.onOptionsItemSelected(shadowOf(log).getOptionsMenu().findItem(1));
            AppHost.run(100);
            Intent share = AppHost.outside.get(AppHost.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            peer.stop();
        }
    }
}
