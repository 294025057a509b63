package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devices.DeviceItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account's device book (issue 6): groups and devices from the server, a group, feedback, search. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Signs in and opens the device book from the main screen. */
    static DevicesActivity openDevices() throws Exception {
        MainActivity main = LoginTest.signedIn();
        main.findViewById(R.id.devices_button).performClick();
        AppHost.run(300);
        return (DevicesActivity) AppHost.top();
    }

    /** The names of the rows the list shows. */
    static List<String> rows(DevicesActivity devices) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < devices.listView.getCount(); i++) {
            names.add(((DeviceItem) devices.listView.getItemAtPosition(i)).name);
        }
        return names;
    }

    static boolean shows(DevicesActivity devices, String... names) {
        return AppHost.waitFor(() -> rows(devices).equals(Arrays.asList(names)), 10000);
    }

    static int row(DevicesActivity devices, String name) {
        return rows(devices).indexOf(name);
    }

    @Test
    public void listOpenGroupFeedbackAndSearch() throws Exception {
        DevicesActivity devices = openDevices();
        assertTrue(shows(devices, "Офис", "Дом"));

        devices.listView.performItemClick(null, row(devices, "Офис"), 0);
        assertTrue(shows(devices, "Рабочий компьютер"));
        DeviceItem pc = (DeviceItem) devices.listView.getItemAtPosition(0);
        assertEquals("512 384 907", pc.deviceId);
        assertEquals(View.VISIBLE, devices.backButton.getVisibility());

        // a message about the device to the account's administrator (func 18); an empty one is not sent
        devices.listView.getOnItemLongClickListener().onItemLongClick(devices.listView, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText message = (EditText) shadowOf(feedback).getView();
        assertEquals("Рабочий компьютер (512 384 907): ", message.getText().toString());
        message.setText(" ");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LoginTest.toast("Введите текст сообщения"));
        message.setText("Рабочий компьютер (512 384 907): не включается");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(LoginTest.toast("Сообщение отправлено"));
        assertTrue(new String(Files.readAllBytes(AppHost.serverData.toPath()), StandardCharsets.UTF_8)
                .contains("\tf1=2\tf2=1\tf3=Рабочий компьютер (512 384 907): не включается\t"));
        // the request's tokens of the session stay out of the app's log
        String log = AppHost.appLog();
        assertTrue(log.contains("не включается") && !log.contains(AppState.account.accessToken));

        devices.backButton.performClick();
        assertTrue(shows(devices, "Офис", "Дом"));
        shadowOf(devices).clickMenuItem(1);
        devices.searchInput.setText("до");
        assertTrue(shows(devices, "Дом"));
        // a group opened from the results shows all its devices: the search closes
        devices.listView.performItemClick(null, row(devices, "Дом"), 0);
        assertTrue(shows(devices, "Ноутбук бухгалтерии"));
        assertEquals(View.GONE, devices.searchBar.getVisibility());
    }
}
