package ru.sylenix.assistant;

import android.util.Log;

/**
 * Sends message 402 to chatHelper 1.5 s after start, with running true meanwhile. An interrupt
 * ends the wait early, but the message is still sent.
 */
public final class DelayedMessageThread extends Thread {

	public boolean running;

	@Override
	public final void run() {
		this.running = true;

		try {
			Thread.sleep(1500L);
		} catch (InterruptedException e) {
			Log.w(e.getMessage(), e);
		}

		ChatActivity.chatHelper.sendEmptyMessage(402);
		this.running = false;
	}
}
