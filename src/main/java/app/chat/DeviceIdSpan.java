package app.chat;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import ru.sylenix.assistant.MainActivity;

/**
 * A device ID in a chat message ("123456789" or "123 456 789"): a tap puts it into the ID field
 * of the main screen and shows that screen.
 */
public final class DeviceIdSpan extends ClickableSpan {
    public final MessageListAdapter adapter;
    public final String deviceId;

    public DeviceIdSpan(MessageListAdapter adapter, String deviceId) {
        this.adapter = adapter;
        this.deviceId = deviceId;
    }

    @Override
    public final void onClick(View widget) {
        MainActivity activity = adapter.activity;
        activity.hwidInput.setText(deviceId);
        Intent intent = new Intent(widget.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.getContext().startActivity(intent);
    }
}
