package ru.sylenix.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/** Issue 11: a file and a folder go to the peer (a second run of the app) and back whole; "file exists" is asked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FileManCopyTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static byte[] sha256(File file) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileAndFolderGoToPeerAndBackWholeAndExistingFileIsAsked() throws Exception {
        int port = AppHost.startServer();
        // the app checks each copy by its hashes after copying
        AppHost.settings("pref_fmDontCheckFiles=true");
        AppHost.Peer peer = AppHost.startPeer(port, "peer-copy", "");
        try {
            File own = AppHost.app().getFilesDir();
            byte[] big = new byte[150000];
            new Random(7).nextBytes(big);
            new File(own, "docs/sub").mkdirs();
            Files.write(new File(own, "docs/a.txt").toPath(), "hello".getBytes());
            Files.write(new File(own, "docs/sub/big.bin").toPath(), big);
            FileManActivity fm = FileManBrowseTest.open(peer);
            FileManBrowseTest.act(fm, "Память приложения", "docs");
            AppHost.checkRow("a.txt");
            AppHost.checkRow("sub");

            FileManBrowseTest.act(fm, "toggle_remote", "Память приложения");
            FileManBrowseTest.copyHere(fm, "Копировать на удалённое устройство", "sub");
            assertEquals(5, FileManBrowseTest.entry("a.txt").size);
            FileManBrowseTest.act(fm, "sub");
            assertEquals(150000, FileManBrowseTest.entry("big.bin").size);
            fm.onBackPressed();
            assertTrue(AppHost.waitFor(() -> !fm.busyDialog.isShowing() && FileManBrowseTest.names().contains("sub"), 15000));

            // and back, into a new folder here
            AppHost.checkRow("a.txt");
            AppHost.checkRow("sub");
            FileManBrowseTest.act(fm, "toggle_local");
            fm.onBackPressed();
            FileManBrowseTest.makeFolder(fm, "back");
            FileManBrowseTest.act(fm, "back");
            FileManBrowseTest.copyHere(fm, "Копировать на это устройство", "sub");
            assertArrayEquals(sha256(new File(own, "docs/sub/big.bin")), sha256(new File(own, "back/sub/big.bin")));
            assertArrayEquals(sha256(new File(own, "docs/a.txt")), sha256(new File(own, "back/a.txt")));
            String log = String.join("\n", AstService.seances.get(FileManActivity.seanceId).messages);
            assertTrue(log, log.contains("/files/sub/big.bin прошла успешно") && log.contains("/back/sub/big.bin прошла успешно"));

            // the peer has a.txt: "no" keeps it, "yes" replaces it
            Files.write(new File(own, "back/a.txt").toPath(), "hello again".getBytes());
            AppHost.checkRow("a.txt");
            FileManBrowseTest.act(fm, "toggle_remote", "menu_button", "Копировать на удалённое устройство");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("/files/a.txt существует. Заменить его?"), 10000));
            FileManBrowseTest.act(fm, "Нет");
            assertTrue(AppHost.waitFor(() -> fm.loadingDialog == null && !fm.busyDialog.isShowing(), 15000));
            assertEquals(5, FileManBrowseTest.entry("a.txt").size);
            FileManBrowseTest.act(fm, "toggle_local");
            AppHost.checkRow("a.txt");
            FileManBrowseTest.act(fm, "toggle_remote", "menu_button", "Копировать на удалённое устройство");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains("существует. Заменить его?"), 10000));
            FileManBrowseTest.act(fm, "Да");
            assertTrue(AppHost.waitFor(() -> fm.loadingDialog == null && FileManBrowseTest.entry("a.txt").size == 11, 15000));

            // with the hashes compared: of a copy changed in its second part only that part comes back,
            // a file missing here comes whole after it, an empty file empties its copy here
            AppHost.settings("pref_fmDontCompareFiles=true");
            byte[] changed = new byte[100000];
            byte[] missing = new byte[100000];
            new Random(8).nextBytes(changed);
            new Random(9).nextBytes(missing);
            File back = new File(own, "back");
            Files.write(new File(back, "c1.bin").toPath(), changed);
            Files.write(new File(back, "c2.bin").toPath(), missing);
            Files.write(new File(back, "c3.txt").toPath(), new byte[0]);
            FileManBrowseTest.act(fm, "toggle_local");
            for (String name : new String[] {"c1.bin", "c2.bin", "c3.txt"}) {
                AppHost.checkRow(name);
            }
            FileManBrowseTest.act(fm, "toggle_remote");
            FileManBrowseTest.copyHere(fm, "Копировать на удалённое устройство", "c3.txt");
            changed[80000]++;
            Files.write(new File(back, "c1.bin").toPath(), changed);
            changed[80000]--;
            Files.delete(new File(back, "c2.bin").toPath());
            Files.write(new File(back, "c3.txt").toPath(), "old".getBytes());
            for (String name : new String[] {"c1.bin", "c2.bin", "c3.txt"}) {
                AppHost.checkRow(name);
            }
            FileManBrowseTest.act(fm, "toggle_local", "menu_button", "Копировать на это устройство");
            for (String name : new String[] {"c1.bin", "c3.txt"}) {
                assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains(name + " существует. Заменить его?"), 10000));
                FileManBrowseTest.act(fm, "Да");
            }
            assertTrue(AppHost.waitFor(() -> fm.loadingDialog == null, 15000));
            assertArrayEquals(changed, Files.readAllBytes(new File(back, "c1.bin").toPath()));
            assertArrayEquals(missing, Files.readAllBytes(new File(back, "c2.bin").toPath()));
            assertEquals(0, new File(back, "c3.txt").length());
        } finally {
            peer.stop();
        }
    }
}
