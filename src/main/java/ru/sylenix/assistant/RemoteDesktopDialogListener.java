package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.content.SharedPreferences;


/**
 * kind 0 handles screen chooser clicks. Other kinds reset the navigation mode.
 */
public final class RemoteDesktopDialogListener implements DialogInterface.OnClickListener {
	public final int kind;
	public final RemoteDesktopActivity activity;

	public RemoteDesktopDialogListener(final RemoteDesktopActivity activity, final int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (this.kind) {
			case 0:
				// Cancel does nothing. List clicks pass the item index, where 0 is full screen.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					return;
				}
				activity.selectScreen(which, false);
				break;
			default:
				dialog.dismiss();
				final SharedPreferences.Editor editor = activity.getSharedPreferences(androidx.preference.PreferenceManager.getDefaultSharedPreferencesName(activity), 0).edit();
				// Stores navigation mode 0 as a string and resets navigationMode before the mode is
				// reapplied and the view refreshed.
				editor.putString("navigationMode", 0 + "");
				editor.apply();
				AppState.navigationMode = 0;
				activity.applyNavigationMode();
				activity.updateView(false, true);
				break;
		}
	}
}
