package ru.sylenix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;


/**
 * kind picks the role: 0 handles the projection-started broadcast, 1 handles managed
 * configuration, and any other value handles screen and shutdown events.
 */
public final class MainBroadcastReceiver extends BroadcastReceiver {
	public final MainActivity activity;
	public final int kind;

	public MainBroadcastReceiver(MainActivity activity, int kind) {
		super();
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		switch (this.kind) {
			case 0:
				if ("ru.sylenix.assistant.ACTION_MEDIA_PROJECTION_STARTED".equals(intent.getAction())) {
					AstUtils.log("I", "ProjectionReceiver(" + this + ").onReceive(ACTION_MEDIA_PROJECTION_STARTED)");
					// resultCode defaults to 0 when the extra is missing.
					final int resultCode = intent.getIntExtra("resultCode", 0);
					final Intent data = intent.getParcelableExtra("data");
					this.activity.startScreenCapture(resultCode, data);
				}
				break;

			case 1:
				AstUtils.log("I", "Receive managed configuration");
				final Bundle appRestrictions = activity.restrictionsManager.getApplicationRestrictions();
				// An empty restrictions bundle is ignored, leaving the current configuration in
				// place.
				if (!appRestrictions.isEmpty()) {
					activity.applyManagedConfiguration(appRestrictions, true);
				}
				break;

			default:
				if (intent != null && intent.getAction() != null) {
					try {
						switch (intent.getAction()) {
							case Intent.ACTION_USER_PRESENT:
								AstUtils.log("I", "Phone unlocked, user present");
								AppState.userPresent = true;
								AstClient.SetProperty(16385, "");
								break;

							// SCREEN_ON is handled exactly like USER_PRESENT.
							case "android.intent.action.SCREEN_ON":
								AstUtils.log("I", "Phone unlocked, user present");
								AppState.userPresent = true;
								AstClient.SetProperty(16385, "");
								break;

							case "android.intent.action.SCREEN_OFF":
								AstUtils.log("I", "Phone locked, user not present");
								AppState.userPresent = false;
								AstClient.SetProperty(16386, "");
								break;

							case "android.intent.action.ACTION_SHUTDOWN":
								AstUtils.log("I", "Phone shutdown");
								// Returns so that the capture surface is not rebuilt after
								// resources are released.
								activity.releaseResources(true);
								return;
						}
					} catch (Exception e) {
						app.util.Logger.logError(e, new StringBuilder("PhoneUnlockedReceiver.onReceive: "), "E");
					}

					// Recreate the capture surface after the screen state changed
					if (MainActivity.captureRunning && AstService.instance.isCapturing()) {
						// Reached for any action, including unmatched ones and after an exception
						// above. Below API 33 the old virtual display is released first; from 33
						// on it is not released here.
						if (activity.virtualDisplay != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
							activity.virtualDisplay.release();
						}
						if (activity.imageReader != null)
							activity.imageReader.setOnImageAvailableListener(null, null);
						activity.createVirtualDisplay();
					}
				}
				break;
		}
	}
}
