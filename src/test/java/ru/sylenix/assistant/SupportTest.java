package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.support.SupportServer;

/**
 * A support request (issue 16) from About: refused here without mail or message and with an attachment
 * over the size the ID server allows; sent over TLS to the support-server stand-in (which the settings name,
 * and whose certificate the device trusts) with the fields, the attachment and the zip of the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    SupportServer support;

    @After
    public void tearDown() {
        AppHost.shutdown();
        support.stop();
    }

    static void attach(SupportActivity activity, File file) {
        activity.fileNameView.performClick();
        AppHost.run(100);
        Intent chooser = AppHost.outside.get(AppHost.outside.size() - 1);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void send(String toast) {
        AppHost.click("supportSend");
        assertTrue(AppHost.toastText(), AppHost.waitFor(() -> AppHost.toastText().startsWith(toast), 10000));
    }

    @Test
    public void requestWithAttachmentAndLogsReachesSupport() throws Exception {
        File dir = Files.createTempDirectory("support").toFile();
        support = SupportServer.start(0, dir);
        // the device trusts the stand-in's certificate (as an owner installs one)
        System.setProperty("javax.net.ssl.trustStore", support.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AppHost.startServer(AppHost.device("support-device", "300 200 200", "Телефон"),
                "sys\tdevice=300 200 200\tlogServer=\tlogKind=0\tsettings=0\tflag10=0\tmessage=\tforceLogging=0\tx1062=100000");
        AppHost.settings("prefSupportServerAddress=127.0.0.1:" + support.port);
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppState.mMaxFileSize == 100000, 20000));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AppHost.run(200);
        assertTrue(AppHost.click("buttonVersion"));
        AppHost.run(300);
        SupportActivity form = (SupportActivity) AppHost.top();

        form.nameInput.setText("Иван Петров");
        form.phoneInput.setText("+7 900 000-00-00");
        form.orgInput.setText("ООО Ромашка");
        send("Заполните поле «Эл. почта»");
        form.mailInput.setText("ivan@example.org");
        send("Заполните поле «Сообщение»");
        form.messageInput.setText("Не открывается рабочий стол");
        File big = new File(dir, "big.bin");
        Files.write(big.toPath(), new byte[150000]);
        attach(form, big);
        send("Слишком большой файл");
        assertTrue(support.received.isEmpty());

        File note = new File(dir, "note.txt");
        Files.write(note.toPath(), "Снимок ошибки".getBytes(StandardCharsets.UTF_8));
        attach(form, note);
        assertEquals("note.txt", form.fileNameView.getText().toString());
        AppHost.click("supportSend");
        assertTrue(AppHost.waitFor(() -> support.received.size() == 1 && AppHost.top() instanceof AboutActivity, 15000));
        assertEquals("Обращение отправлено", AppHost.toastText());
        SupportServer.Request request = support.received.get(0);
        assertEquals("Иван Петров", request.fields.get("SaveModel.Sender"));
        assertEquals("ivan@example.org", request.fields.get("SaveModel.Email"));
        assertEquals("+7 900 000-00-00", request.fields.get("SaveModel.Phone"));
        assertEquals("ООО Ромашка", request.fields.get("SaveModel.Theme"));
        assertTrue(request.fields.get("SaveModel.Message").startsWith("Не открывается рабочий стол\nApplication version: 4.9"));
        assertEquals("note.txt", request.fileNames.get("SaveModel.File1"));
        assertEquals("Снимок ошибки", new String(request.files.get("SaveModel.File1"), StandardCharsets.UTF_8));
        assertEquals("log.zip", request.fileNames.get("SaveModel.File"));
        boolean appLog = false;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(request.files.get("SaveModel.File")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                appLog |= e.getName().startsWith("AstCln") && new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("Assistant 4.9 started");
            }
        }
        assertTrue(appLog);
    }
}
