/*
 * Handler that forwards each message to a screen or service chosen by mode, casting owner to the
 * class that mode expects. Mode 0 passes messages to the activity of an AstImageView owner and
 * drops them for any other owner. Each other listed mode calls the owner's own handler method.
 * Modes without a case refresh the shared connections adapter, except that message 1105 closes the
 * connections list screen instead.
 */
package ru.sylenix.assistant;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler extends Handler {
    public final int mode;
    // the screen or service whose messages this handler takes (see handleMessage)
    public final Object owner;

    /**
     * No owner is set, so any message reaching mode 0 is dropped because instanceof is false for
     * null. Runnables posted to this handler run directly and do not go through handleMessage.
     */
    public MessageHandler(int i) {
        this.mode = i;
        this.owner = null;
    }

    public MessageHandler(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Discards the message.
     */
    private void ignoreMessage(Message message) {
    }

    @Override
    public final void handleMessage(Message message) {
        switch (mode) {
            case 0:
                // the remote screen view (AstImageView) takes the messages of the remote desktop
                if (owner instanceof ru.sylenix.assistant.classes.AstImageView) {
                    ((ru.sylenix.assistant.classes.AstImageView) owner).activity.onUiMessage(message);
                    break;
                }
                ignoreMessage(message);
                break;
            case 6:
                ((ChatActivity) owner).onHandlerMessage(message);
                break;
            case 10:
                ((FileManActivity) owner).handleEvent(message);
                break;
            case 14:
                ((MouseService) owner).onHandlerMessage(message);
                break;
            case 17:
                ((SysInfoActivity) owner).onHandlerMessage(message);
                break;
            case 7:
                ((DeviceActivity) owner).onHandlerMessage(message);
                break;
            case 11:
                ((LicenseActivity) owner).onHandlerMessage(message);
                break;
            case 12:
                ((LogActivity) owner).onHandlerMessage(message);
                break;
            case 13:
                ((LoginActivity) owner).onHandlerMessage(message);
                break;
            case 16:
                ((SettingsActivity) owner).onHandlerMessage(message);
                break;
            case 18:
                ((UserLogActivity) owner).onHandlerMessage(message);
                break;
            case 19:
                ((DevicesActivity) owner).onHandlerMessage(message);
                break;
            default:
                if (message.what != 1105) {
                    AppState.connectionsAdapter.notifyDataSetChanged();
                } else {
                    ConnectionsListActivity.instance.finish();
                }
                break;
        }
    }
}
