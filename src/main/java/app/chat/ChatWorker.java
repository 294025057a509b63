package app.chat;

import java.nio.charset.StandardCharsets;

import app.action.CodeAction;
import app.core.SendThread;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ChatActivity;
import ru.sylenix.assistant.messages.TcmDeleteMessage;
import ru.sylenix.assistant.messages.TcmTextMessage;

/**
 * Worker of the chat channel of one seance, on both ends: a message of the peer goes to the main
 * screen's handler (295 new message, 296 read by the peer, 297 deleted), the typing notice and
 * the peer entering or leaving the chat to the open chat screen (ChatActivity.chatHelper 400,
 * 403, 404).
 */
public final class ChatWorker extends SendThread {
    public static final String CHANNEL = "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}";

    public ChatWorker(int seanceIndex) {
        super(seanceIndex, CHANNEL);
        setName("ChatThread");
    }

    /** Starts the chat worker of the seance unless it runs already. */
    public static void startFor(int seanceIndex) {
        for (SendThread worker : running) {
            if (worker instanceof ChatWorker && worker.index == seanceIndex && worker.isAlive()) {
                return;
            }
        }
        new ChatWorker(seanceIndex).start();
    }

    @Override
    public final void onPayload(byte[] payload) {
        String command = AstUtils.parseCommand(payload);
        String json = new String(payload, StandardCharsets.UTF_8);
        AstUtils.log("D", "ChatThread: " + command + " from " + pending);
        CodeAction action = new CodeAction(2);
        action.resultMessage = pending;
        action.resultCode = index;
        switch (command) {
            case "TEXTMESSAGE": {
                TcmTextMessage message = (TcmTextMessage) new TcmTextMessage().fromJsonString(json);
                action.resultData = message.TextMessage == null ? "" : message.TextMessage;
                action.wParam = message.MessageType;
                action.textData = message.MessageId == null ? AstUtils.generateGuid() : message.MessageId;
                AstUtils.sendToHandler(1, action, 295, 0);
                break;
            }
            case "RDDMSG":
                AstUtils.sendToHandler(1, action, 296, 0);
                break;
            case "DELMSG": {
                TcmDeleteMessage message = (TcmDeleteMessage) new TcmDeleteMessage().fromJsonString(json);
                action.resultData = message.MessageId;
                AstUtils.sendToHandler(1, action, 297, 0);
                break;
            }
            case "TPMSG":
                notifyChat(400);
                break;
            case "CHATENTER":
                notifyChat(403);
                break;
            case "CHATEXIT":
                notifyChat(404);
                break;
            default:
                AstUtils.log("W", "ChatThread: unknown command " + command);
        }
    }

    public final void notifyChat(int what) {
        if (ChatActivity.chatHelper != null && ChatActivity.isChatOpen(pending)) {
            ChatActivity.chatHelper.sendEmptyMessage(what);
        }
    }
}
