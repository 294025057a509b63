package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.fileops.FileEntry;

/** Issue 11: the file manager browses the peer (a second run of the app): drives, folders, sizes, dates, sorting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FileManBrowseTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Connects to the peer and opens the file manager with the connections list's button. */
    static FileManActivity open(AppHost.Peer peer) throws Exception {
        return AppHost.openFromConnections(peer.id, peer, peer.password(), "Файлы", FileManActivity.class);
    }

    /** The names the list shows, in its order. */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object entry : FileManActivity.listAdapter.entries) {
            names.add(((FileEntry) entry).label);
        }
        return names;
    }

    static FileEntry entry(String name) {
        for (Object entry : FileManActivity.listAdapter.entries) {
            if (((FileEntry) entry).label.equals(name)) {
                return (FileEntry) entry;
            }
        }
        return null;
    }

    /** Clicks a row, a button or a menu item, then lets the peer answer. */
    static void act(FileManActivity fm, String... clicks) {
        for (String what : clicks) {
            AppHost.run(200);
            assertTrue(what + "\n" + AppHost.screenText(), AppHost.menu(what) || AppHost.click(what));
            assertTrue(AppHost.waitFor(() -> !fm.busyDialog.isShowing(), 15000));
            AppHost.run(200);
        }
    }

    static void makeFolder(FileManActivity fm, String name) {
        act(fm, "menu_button", "Создать папку");
        AppHost.type("", name);
        act(fm, "OK");
    }

    /** Copies the rows ticked on the other side here (the menu's copy item) and waits for name to show. */
    static void copyHere(FileManActivity fm, String item, String name) {
        act(fm, "menu_button", item);
        assertTrue(AppHost.waitFor(() -> fm.loadingDialog == null && names().contains(name), 30000));
    }

    static void sort(FileManActivity fm, String by, String... order) {
        act(fm, "sort_button", by);
        assertEquals(Arrays.asList(order), names().subList(1, names().size()));
    }

    @Test
    public void peerDrivesAndMadeFolderListWithSizesDatesAndSort() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-files", "");
        try {
            File own = AppHost.app().getFilesDir();
            Files.write(new File(own, "zeta.txt").toPath(), "hello".getBytes());
            Files.write(new File(own, "alpha.bin").toPath(), new byte[3000]);
            FileManActivity fm = open(peer);
            act(fm, "Память приложения");
            AppHost.checkRow("zeta.txt");

            // the peer's drives, then its own folders
            act(fm, "toggle_remote");
            assertEquals("/", fm.pathView.getText().toString());
            assertTrue(names().toString(), names().containsAll(Arrays.asList("Загрузки", "Музыка", "Память приложения")));
            String peerFiles = entry("Память приложения").fullPath;
            assertNotEquals(own.getAbsolutePath(), peerFiles);
            act(fm, "Память приложения");
            assertEquals(peerFiles, fm.pathView.getText().toString());
            assertTrue(names().toString(), names().contains("userlog.txt") && entry("userlog.txt").size > 0);

            makeFolder(fm, "docs");
            act(fm, "docs");
            assertEquals(Arrays.asList(".."), names());
            copyHere(fm, "Копировать на удалённое устройство", "zeta.txt");
            AppHost.run(1100);
            act(fm, "toggle_local");
            AppHost.checkRow("alpha.bin");
            act(fm, "toggle_remote");
            assertEquals(peerFiles + "/docs", fm.pathView.getText().toString());
            copyHere(fm, "Копировать на удалённое устройство", "alpha.bin");
            String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
            String screen = AppHost.screenText();
            assertTrue(screen, screen.contains("TextView: zeta.txt\n  TextView: 5 Б\n  TextView: " + today));
            assertTrue(screen, screen.contains("TextView: alpha.bin\n  TextView: 2.9 КБ\n  TextView: " + today));
            // the root arrow shows its word on the ".." row alone
            assertEquals(screen, 2, screen.split("TextView: " + fm.getString(R.string.fm_to_root) + "\n").length);

            // zeta is the smaller and the older one; picking a sort again turns it round
            assertEquals(Arrays.asList("..", "alpha.bin", "zeta.txt"), names());
            sort(fm, "По размеру", "zeta.txt", "alpha.bin");
            sort(fm, "По размеру", "alpha.bin", "zeta.txt");
            sort(fm, "По дате", "zeta.txt", "alpha.bin");
            sort(fm, "По дате", "alpha.bin", "zeta.txt");
            sort(fm, "По имени", "alpha.bin", "zeta.txt");
            sort(fm, "По имени", "zeta.txt", "alpha.bin");

            // up and into again
            fm.onBackPressed();
            assertTrue(AppHost.waitFor(() -> !fm.busyDialog.isShowing() && names().contains("docs"), 15000));
            assertEquals(peerFiles, fm.pathView.getText().toString());
            act(fm, "docs");
            assertEquals(Arrays.asList("..", "zeta.txt", "alpha.bin"), names());

            // closed, it opens again from the connections list, and again
            for (int i = 0; i < 2; i++) {
                AppHost.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof ConnectionsListActivity, 5000));
                AppHost.run(300);
                assertTrue(AppHost.screenText(), AppHost.click("Файлы"));
                assertTrue(i + AppHost.screenText() + AppHost.toastText(), AppHost.waitFor(() -> AppHost.top() instanceof FileManActivity, 5000));
            }
        } finally {
            peer.stop();
        }
    }
}
