package ru.sylenix.assistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Issue 11: make a folder, rename and delete (after its question) here and on the peer (a second run of
 * the app), empty and forbidden names refused; the operation log lists what was done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FileManEditTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    /** Types name into the dialog shown and clicks OK; a refused name leaves the dialog with the toast. */
    static void enter(FileManActivity fm, String name, String refusal) {
        int toasts = ShadowToast.shownToastCount();
        AppHost.type("", name);
        FileManBrowseTest.act(fm, "OK");
        if (refusal != null) {
            assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts && AppHost.toastText().equals(refusal), 5000));
        }
    }

    /** Makes, renames and deletes a folder in the pane shown, with the refusals on the way. */
    static void makeRenameDelete(FileManActivity fm, String name, String badName) {
        FileManBrowseTest.act(fm, "menu_button", "Создать папку");
        enter(fm, "  ", "Введите имя");
        enter(fm, badName, "Недопустимое имя");
        enter(fm, name + "1", null);
        assertTrue(FileManBrowseTest.names().contains(name + "1"));

        assertTrue(AppHost.longClick(name + "1"));
        FileManBrowseTest.act(fm, "Переименовать");
        enter(fm, "a*b", "Недопустимое имя");
        enter(fm, name + "2", null);
        assertTrue(FileManBrowseTest.names().toString(), FileManBrowseTest.names().contains(name + "2") && !FileManBrowseTest.names().contains(name + "1"));

        assertTrue(AppHost.longClick(name + "2"));
        FileManBrowseTest.act(fm, "Удалить");
        assertTrue(AppHost.screenText().contains("Удалить «" + name + "2»?"));
        FileManBrowseTest.act(fm, "Cancel");
        assertTrue(FileManBrowseTest.names().contains(name + "2"));
        assertTrue(FileManActivity.selectedLocalPaths.isEmpty() && FileManActivity.selectedRemotePaths.isEmpty());
        assertTrue(AppHost.longClick(name + "2"));
        FileManBrowseTest.act(fm, "Удалить", "OK");
        assertTrue(AppHost.waitFor(() -> !fm.busyDialog.isShowing() && !FileManBrowseTest.names().contains(name + "2"), 15000));
    }

    @Test
    public void makeRenameDeleteOnBothSidesThenTheOperationLogListsThem() throws Exception {
        int port = AppHost.startServer();
        AppHost.Peer peer = AppHost.startPeer(port, "peer-edit", "");
        try {
            File own = AppHost.app().getFilesDir();
            FileManActivity fm = FileManBrowseTest.open(peer);
            FileManBrowseTest.act(fm, "Память приложения");
            makeRenameDelete(fm, "local", "a/b");
            assertFalse(new File(own, "local2").exists());

            FileManBrowseTest.act(fm, "toggle_remote", "Память приложения");
            String peerFiles = fm.filepath;
            makeRenameDelete(fm, "remote", "x:y");
            // the peer refuses a folder that is there already
            FileManBrowseTest.makeFolder(fm, "log");
            assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals("Папка с таким именем уже существует"), 5000));

            FileManBrowseTest.act(fm, "menu_button", "Журнал операций");
            assertTrue(AppHost.top() instanceof ViewActivity);
            String log = ((TextView) AppHost.top().findViewById(R.id.messageView)).getText().toString();
            for (String line : new String[] {"Создание папки local1", "Переименование local1 -> local2", "Удаление " + own + "/local2",
                    "Создание папки remote1", "Переименование remote1 -> remote2", "Удаление " + peerFiles + "/remote2",
                    "Папка с таким именем уже существует"}) {
                assertTrue(log, log.matches("(?s)(.*\n)?\\d\\d:\\d\\d:\\d\\d " + java.util.regex.Pattern.quote(line) + "\n.*"));
            }
        } finally {
            peer.stop();
        }
    }
}
