package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.logging.LoggingServer;

/**
 * Session audit logging (issue 16): with the logging rules of the ID server on, a controller's (a second run
 * of the app) session on this device and its events are queued in the database and posted to the logging
 * server the server names; a queued record stays until it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditLogTest {
    LoggingServer logging;

    @After
    public void tearDown() {
        AppHost.shutdown();
        logging.stop();
    }

    static int queued() {
        try (Cursor c = NetworkHub.logDatabase.database.rawQuery("select count(*) from tasks2", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    List<LoggingServer.Post> posts(String path) {
        List<LoggingServer.Post> found = new ArrayList<>();
        for (LoggingServer.Post p : new ArrayList<>(logging.received)) {
            if (p.path.equals(path)) {
                found.add(p);
            }
        }
        return found;
    }

    @Test
    public void sessionAndEventsReachLoggingServer() throws Exception {
        logging = LoggingServer.start(0);
        logging.hold = new CountDownLatch(1);
        int port = AppHost.startServer(AppHost.device("audit-device", "300 200 300", "Телефон"),
                "sys\tdevice=300 200 300\tlogServer=127.0.0.1:" + logging.port + "\tlogKind=0\tsettings=0\tflag10=0\tmessage=\tforceLogging=0",
                "actions\tdevice=300 200 300\tlist=8,10,14,19",
                "logging\tdevice=300 200 300\tenabled=1");
        AppHost.Peer peer = AppHost.startPeer(port, "peer-audit", "");
        try {
            AppHost.launch();
            assertTrue(AppHost.waitFor(() -> NetworkHub.logSender.serverUrl.equals("127.0.0.1:" + logging.port)
                    && !AppState.lastKey.isEmpty(), 20000));
            AppHost.allowPeer(peer, AppState.lastKey);

            // the session is posted; until the server has answered, its record stays queued
            assertTrue(AppHost.waitFor(() -> posts("/api/session/post").size() == 1, 10000));
            assertTrue(queued() >= 1);
            logging.hold.countDown();
            LoggingServer.Post session = posts("/api/session/post").get(0);
            assertEquals(peer.id, session.params.get("masterCompId"));
            assertEquals("300 200 300", session.params.get("slaveCompId"));
            String sessionId = session.params.get("sessionId");
            app.core.Seance seance = AstService.seances.get(AstService.seances.indexOfActive(peer.id));
            long started = seance.startDate.getTime();

            peer.send("click Закрыть");
            assertTrue(AppHost.waitFor(() -> queued() == 0 && posts("/api2/log/post").stream().anyMatch(
                    p -> p.params.getOrDefault("note", "").startsWith("Завершено соединение с")), 20000));
            StringBuilder notes = new StringBuilder();
            boolean technicalLog = false;
            for (LoggingServer.Post event : posts("/api2/log/post")) {
                assertEquals(sessionId, event.params.get("sessionId"));
                notes.append(event.params.getOrDefault("note", "")).append('\n');
                technicalLog |= event.params.get("category").equals("Технический протокол") && event.fileName.startsWith("AstCln")
                        && new String(event.file, java.nio.charset.StandardCharsets.UTF_8).contains("Assistant 4.9 started");
            }
            assertTrue(notes.toString(), notes.toString().contains("К устройству подключился robolectric robolectric (" + peer.id + ")\n")
                    && notes.toString().contains("Завершено соединение с " + peer.id + "\n"));
            assertTrue(technicalLog);
            // sending the technical logs leaves the connection's start where it was
            assertEquals(started, seance.startDate.getTime());
        } finally {
            peer.stop();
        }
    }
}
