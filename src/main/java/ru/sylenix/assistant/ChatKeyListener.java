package ru.sylenix.assistant;

import android.view.KeyEvent;
import android.view.View;

public final class ChatKeyListener implements View.OnKeyListener {

	public final ChatActivity activity;

	public ChatKeyListener(ChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onKey(View v, final int keyCode, final KeyEvent event) {

		// Back and Delete keep their default handling. For other keys, key-down events are
		// consumed, and all key events are consumed while send is disabled. A key-up of Enter
		// without modifiers sends the message.
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DEL){
			if (event.getAction() != KeyEvent.ACTION_DOWN && this.activity.sendButton.isEnabled()) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.hasNoModifiers()) {
					this.activity.sendMessage(0);
					return true;
				}
			} else return true;
		}

		return false;
	}
}
