package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: chat with a connected peer (a second run of the app). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** A message row: its time ("* " once edited), then its text. */
    static final String ROW = "(?s).*TextView: (\\* )?\\d\\d:\\d\\d\n  TextView: %s\n.*";
    static final String EDITED = "(?s).*TextView: \\* \\d\\d:\\d\\d\n  TextView: %s\n.*";

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static void send(String text) {
        AppHost.type("etInput", text);
        AppHost.click("sendButton");
    }

    @Test
    public void messagesTypingDeletionAndLeavingReachTheOtherEnd() throws Exception {
        AppHost.Peer peer = AppHost.startPeer(AppHost.startServer(), "peer-chat", "");
        try {
            ChatActivity chat = AppHost.openFromConnections(peer.id, peer, peer.password(), "connection_chat_button", ChatActivity.class);
            send("Добрый день");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().matches(String.format(ROW, "Добрый день")), 5000));
            assertEquals("", chat.inputField.getText().toString());
            assertTrue(AppHost.screenText().contains("TextView: " + chat.getString(R.string.chat_send) + "\n"));
            assertFalse(AppHost.screenText().matches(String.format(EDITED, "Добрый день")));

            // the peer's user opens the chat from its connections list
            peer.openConnections();
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("Button: Чат"), 10000));
            peer.send("click connection_chat_button");
            assertTrue(AppHost.waitFor(() -> peer.screen.contains("[ChatActivity]"), 10000));
            assertTrue(AppHost.waitFor(() -> peer.screen.matches(String.format(ROW, "Добрый день")), 10000));
            // the peer has read it: the message gets its read mark here
            assertTrue(AppHost.waitFor(() -> chat.messageList.getChildCount() > 0
                    && ((ImageView) chat.messageList.getChildAt(0).findViewById(R.id.msg_read)).getDrawable() != null, 10000));
            assertTrue(AppHost.screenText().contains(chat.getString(R.string.chat_peer_entered)));

            // the peer types: the notice shows here and goes by itself; its reply comes
            String typing = chat.getString(R.string.chat_typing);
            peer.send("type etInput|Здравствуйте");
            assertTrue(AppHost.waitFor(() -> chat.statusText.getText().toString().equals(typing), 10000));
            assertTrue(AppHost.waitFor(() -> chat.statusText.getText().length() == 0, 5000));
            peer.send("click sendButton");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().matches(String.format(ROW, "Здравствуйте")), 10000));
            assertTrue(chat.msgAdapter.items.get(1).text.equals("Здравствуйте") && !chat.msgAdapter.items.get(1).outgoing);
            assertFalse(peer.screen.matches(String.format(EDITED, "Добрый день")));

            // edited: its row is replaced in place and shows "* " on both ends
            assertTrue(AppHost.longClick("Добрый день"));
            String edit = chat.getString(R.string.chat_edit_msg);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains(edit), 10000));
            assertTrue(AppHost.click(edit));
            send("Добрый вечер");
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().matches(String.format(EDITED, "Добрый вечер")), 5000));
            assertTrue(chat.msgAdapter.getCount() == 2 && chat.msgAdapter.items.get(0).text.equals("Добрый вечер"));
            assertTrue(AppHost.waitFor(() -> peer.screen.matches(String.format(EDITED, "Добрый вечер"))
                    && !peer.screen.contains("Добрый день"), 10000));

            // a blank message is not sent
            AppHost.type("etInput", "   ");
            assertFalse(chat.sendButton.isEnabled());
            chat.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            chat.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            AppHost.run(300);
            assertEquals(2, chat.msgAdapter.getCount());
            AppHost.type("etInput", "Текст");
            assertTrue(chat.sendButton.isEnabled());

            // deleted on both ends
            assertTrue(AppHost.longClick("Добрый вечер"));
            String both = chat.getString(R.string.chat_del_stack);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains(both), 10000));
            assertTrue(AppHost.click(both));
            String deleted = chat.getString(R.string.msg_deleted);
            assertTrue(AppHost.waitFor(() -> AppHost.screenText().contains(deleted), 5000));
            assertTrue(AppHost.waitFor(() -> peer.screen.contains(deleted) && !peer.screen.contains("Добрый вечер"), 10000));

            // the end of the peer's typing notice (1.5 s after "Текст") would clear its status line: leave after it
            AppHost.run(2000);
            chat.onBackPressed();
            assertTrue(AppHost.waitFor(() -> peer.screen.contains(chat.getString(R.string.chat_peer_left)), 10000));
        } finally {
            peer.stop();
        }
    }
}
