package ru.sylenix.assistant;

import android.os.Handler;
import android.os.Message;

public final class MessageHandler extends Handler {
    public final int mode;

    public MessageHandler(int i) {
        this.mode = i;
    }

    private void ignoreMessage(Message message) {
    }

    @Override
    public final void handleMessage(Message message) {
        switch (mode) {
            case 0:
                ignoreMessage(message);
                break;
            default:
                if (message.what != 1105) {
                    Globals.AppState.dataHolder.notifyDataSetChanged();
                } else {
                    ConnectionsListActivity.instance.finish();
                }
                break;
        }
    }
}
