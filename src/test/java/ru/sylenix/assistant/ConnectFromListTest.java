package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import app.core.Seance;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.peer.WindowsPeer;

/** Connecting to a device of the account's book starts the main screen's connection (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class ConnectFromListTest {
    WindowsPeer peer;

    @After
    public void tearDown() {
        if (peer != null) {
            peer.stop();
        }
        AppHost.shutdown();
    }

    @Test
    public void connectOnlineDeviceFromList() throws Exception {
        DevicesActivity devices = DevicesTest.openDevices();
        assertTrue(DevicesTest.shows(devices, "Офис", "Дом"));
        peer = WindowsPeer.start(LoginTest.port, "standin-peer", "peerpass");

        // an offline device cannot be connected to
        devices.listView.performItemClick(null, DevicesTest.row(devices, "Дом"), 0);
        assertTrue(DevicesTest.shows(devices, "Ноутбук бухгалтерии"));
        devices.listView.performItemClick(null, 0, 0);
        assertTrue(LoginTest.toast("Устройство не в сети"));

        devices.backButton.performClick();
        assertTrue(DevicesTest.shows(devices, "Офис", "Дом"));
        devices.listView.performItemClick(null, DevicesTest.row(devices, "Офис"), 0);
        assertTrue(DevicesTest.shows(devices, "Рабочий компьютер"));
        devices.listView.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity
                && AstService.seances.findIndex("512 384 907", true) >= 0, 10000));
        MainActivity main = (MainActivity) AppHost.top();
        assertEquals("512 384 907", main.hwidInput.getText().toString());
        Seance seance = AstService.seances.get(AstService.seances.findIndex("512 384 907", true));
        assertNotNull(seance.connectRequest);
    }
}
