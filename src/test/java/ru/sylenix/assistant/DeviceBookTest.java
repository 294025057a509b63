package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Adding a device to the account's book and editing it (DeviceActivity, funcs 23, 35, 26) (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class DeviceBookTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** The server's book entry of the device 648 109 372 (its data file line). */
    static String entry() throws Exception {
        for (String line : Files.readAllLines(AppHost.serverData.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("book\t") && line.contains("\tdevice=648 109 372\t")) {
                return line + "\t";
            }
        }
        return "";
    }

    static void type(DeviceActivity card, int id, String text) {
        ((EditText) card.findViewById(id)).setText(text);
    }

    @Test
    public void addAndEditDevice() throws Exception {
        DevicesActivity devices = DevicesTest.openDevices();
        assertTrue(DevicesTest.shows(devices, "Офис", "Дом"));

        devices.addButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        DeviceActivity card = (DeviceActivity) AppHost.top();
        type(card, R.id.device_name_input, "Планшет склада");
        type(card, R.id.device_password_input, "secret");
        card.findViewById(R.id.device_save_button).performClick();
        assertTrue(LoginTest.toast("ID устройства должен состоять из 9 цифр"));
        assertTrue(AppHost.top() == card);

        type(card, R.id.device_id_input, "648109372");
        card.findViewById(R.id.device_save_button).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() == devices, 10000));
        assertTrue(DevicesTest.shows(devices, "Офис", "Дом", "Планшет склада"));
        assertTrue(entry().contains("\tname=Планшет склада\t"));
        assertTrue(entry().contains("\tpassword=" + AstUtils.md5Hex("secret") + "\t"));

        // edit it: its card comes from the server, the new name and group go back
        devices.listView.getOnItemLongClickListener().onItemLongClick(devices.listView, null,
                DevicesTest.row(devices, "Планшет склада"), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        DeviceActivity edit = (DeviceActivity) AppHost.top();
        assertTrue(AppHost.waitFor(() -> edit.deviceIdInput.getText().toString().equals("648 109 372"), 10000));
        assertTrue(AppHost.waitFor(() -> edit.groupSpinner.getCount() == 3, 10000));
        assertEquals("Дом", edit.groupSpinner.getItemAtPosition(2));
        type(edit, R.id.device_name_input, "Склад");
        edit.groupSpinner.setSelection(2);
        AppHost.run(100);
        edit.findViewById(R.id.device_save_button).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() == devices, 10000));
        assertTrue(DevicesTest.shows(devices, "Офис", "Дом"));
        devices.listView.performItemClick(null, DevicesTest.row(devices, "Дом"), 0);
        assertTrue(DevicesTest.shows(devices, "Ноутбук бухгалтерии", "Склад"));
        assertTrue(entry().contains("\tname=Склад\t"));
        assertTrue(entry().contains("\tgroup=2\t"));
        assertTrue(entry().contains("\tpassword=" + AstUtils.md5Hex("secret") + "\t"));
    }
}
