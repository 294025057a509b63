/*
 * Handles a click in a device dialog by cancelling the dialog first. Mode 0 then opens the edit
 * dialog with an empty value, and any other mode opens a new DeviceItem built from the activity's
 * selected position and root id.
 */
package ru.sylenix.assistant;

import android.view.View;

import devices.DeviceItem;
import ui.AppAlertDialog;

public final class AddDeviceClickListener implements View.OnClickListener {
  public final DevicesActivity activity;
  public final AppAlertDialog dialog;
  public final int mode;

	public AddDeviceClickListener(DevicesActivity act, AppAlertDialog d, int actionMode) {
		mode = actionMode;
		activity = act;
		dialog = d;
	}

	@Override
  final public void onClick(View v) {
	  switch (mode) {
	    case 0: {
        dialog.cancel();
				activity.showEditDialog(0, "");
	    } break;

	    default: {
				dialog.cancel();
				DeviceItem deviceItem = new DeviceItem();
				deviceItem.position = activity.selectedPosition;
				deviceItem.rootId = activity.rootId;
				activity.openDevice(deviceItem);
	    }
	  }
  }
}
