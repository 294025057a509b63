package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.peer.WindowsPeer;

/** Issue 13: power commands to a connected Windows computer (the stand-in peer records what arrives). */
@RunWith(RobolectricTestRunner.class)
public class PowerTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static PowerActivity openPower() {
        // the list shows its rows again once it is back on top
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof ConnectionsListActivity && AppHost.click("connection_power_button"), 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof PowerActivity, 10000));
        return (PowerActivity) AppHost.top();
    }

    @Test
    public void eachCommandIsConfirmedAndReachesThePeerWakeOnLanNeedsAWholeMac() throws Exception {
        WindowsPeer peer = WindowsPeer.start(AppHost.startServer(), "");
        try {
            Activity main = AppHost.connected(peer.id, null, peer.password);
            // the button to pick, the command the peer gets; the force box goes with the default (log off)
            String[] buttons = {"DefaultRadioButton", "SuspendRadioButton", "ShutdownRadioButton", "RebootRadioButton",
                    "HibernateRadioButton", "ForceCheckBox"};
            int[] commands = {1, 2, 3, 4, 5, 7};
            for (int i = 0; i < buttons.length; i++) {
                openPower();
                AppHost.click(buttons[i]);
                AppHost.click("ExecuteButton");
                String question = String.format(main.getString(R.string.power_alert), PowerActivity.powerModes[commands[i]]);
                assertTrue(AppHost.screenText().contains(question));
                if (i == 0) {
                    // declined: nothing goes out
                    AppHost.click(main.getString(android.R.string.no));
                    AppHost.run(300);
                    assertTrue(peer.powerCommands.isEmpty() && AppHost.top() instanceof PowerActivity);
                    AppHost.click("ExecuteButton");
                }
                AppHost.click(main.getString(R.string.text_confirm));
                int n = i + 1;
                assertTrue(AppHost.waitFor(() -> peer.powerCommands.size() == n, 5000));
                assertEquals(commands[i], peer.powerCommands.get(i).command);
            }

            PowerActivity power = openPower();
            AppHost.click("WOLRadioButton");
            AppHost.type("MacEdit", "0a1b2c3d4e");
            AppHost.type("PortEdit", "9");
            AppHost.click("ExecuteButton");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals(main.getString(R.string.power_mac_err)), 5000));
            assertFalse(AppHost.screenText().contains(main.getString(R.string.power_alert_title)));
            AppHost.type("MacEdit", "0a1b2c3d4e5f");
            assertEquals("0A-1B-2C-3D-4E-5F", power.macEdit.getText().toString());
            AppHost.click("ExecuteButton");
            AppHost.click(main.getString(R.string.text_confirm));
            assertTrue(AppHost.waitFor(() -> peer.powerCommands.size() == 7, 5000));
            WindowsPeer.PowerCommand wol = peer.powerCommands.get(6);
            assertTrue(wol.command == 6 && wol.mac.equals("0A-1B-2C-3D-4E-5F") && wol.port == 9);
            // the MAC and port are kept for this peer
            power = openPower();
            assertEquals("0A-1B-2C-3D-4E-5F", power.macEdit.getText().toString());
            assertEquals("9", power.portEdit.getText().toString());
        } finally {
            peer.stop();
        }
    }
}
