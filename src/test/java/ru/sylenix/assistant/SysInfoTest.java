package ru.sylenix.assistant;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.peer.WindowsPeer;

/** Issue 13: the system information of a connected Windows computer (the stand-in peer answers from this machine's). */
@RunWith(RobolectricTestRunner.class)
public class SysInfoTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static String shown(SysInfoActivity screen) {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(screen.infoView).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    @Test
    public void showsThePeersAnswerAndRefreshAsksAgain() throws Exception {
        WindowsPeer peer = WindowsPeer.start(AppHost.startServer(), "");
        try {
            SysInfoActivity screen = AppHost.openFromConnections(peer.id, null, peer.password, "connection_sysinfo_button", SysInfoActivity.class);
            assertTrue(AppHost.waitFor(() -> peer.sysInfoRequests == 1 && shown(screen).equals(peer.lastSysInfo), 10000));
            String first = shown(screen);
            assertTrue(first, first.contains(System.getProperty("os.name")));

            AppHost.run(1100);
            shadowOf(screen).clickMenuItem(1);
            assertTrue(AppHost.waitFor(() -> peer.sysInfoRequests == 2 && shown(screen).equals(peer.lastSysInfo), 10000));
            assertNotEquals(first, shown(screen));
        } finally {
            peer.stop();
        }
    }
}
