package ru.sylenix.assistant;

import android.media.projection.MediaProjection;

import tasks.UiTask;

public final class ProjectionCallback extends MediaProjection.Callback {
	public final MainActivity activity;

	public ProjectionCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStop() {
		AstUtils.log("I", "Stopping screen projection");
		// With no main handler, the stop is only logged and no UI task is posted.
		if (this.activity.mainHandler == null) return;
		this.activity.mainHandler.post(new UiTask(this, 15));
	}
}
