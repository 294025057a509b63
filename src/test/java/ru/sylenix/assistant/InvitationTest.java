package ru.sylenix.assistant;

import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 8: two accounts invite this device; one invitation is accepted, the other declined, and the server keeps both answers. */
@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static String serverData() throws Exception {
        return new String(Files.readAllBytes(AppHost.serverData.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void acceptOneDeclineTheOther() throws Exception {
        AppHost.startServer(AppHost.device("invited-device", "300 200 100", "Планшет"),
                "invite\tid=7\tfrom=demo@example.org\tdevice=300 200 100\tgroup=1\ttext=Приглашаем в «Офис»\tstate=open\tpushed=",
                "invite\tid=8\tfrom=admin@example.org\tdevice=300 200 100\tgroup=0\ttext=Приглашаем в «Склад»\tstate=open\tpushed=");
        AppHost.launch();
        // both arrive at the registration; the later one is on top
        assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Приглашаем в «Склад»"), 20000));
        assertTrue(AppHost.click("Отклонить"));
        assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("Приглашаем в «Офис»"), 5000));
        assertTrue(AppHost.click("Принять"));

        assertTrue(AppHost.waitFor(() -> {
            try {
                String data = serverData();
                return data.contains("invite\tid=7\tfrom=demo@example.org\tdevice=300 200 100\tgroup=1\ttext=Приглашаем в «Офис»\tstate=accepted\tpushed=1")
                        && data.contains("invite\tid=8\tfrom=admin@example.org\tdevice=300 200 100\tgroup=0\ttext=Приглашаем в «Склад»\tstate=declined\tpushed=1");
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // the accepted invitation put the device into the inviter's book, in the group it names
        String data = serverData();
        assertTrue(data, data.matches("(?s).*book\tentry=\\d+\towner=demo@example.org\tdevice=300 200 100\tname=Планшет\tgroup=1\t.*"));
        assertTrue(data, !data.contains("owner=admin@example.org\tdevice=300 200 100"));
    }
}
