package ru.sylenix.assistant;

import android.view.View;

/**
 * kinds 0 and 1 forward to PowerActivity. Other kinds check the chosen power action and ask for
 * confirmation.
 */
public final class ItemClickListener implements View.OnClickListener {
	public final PowerActivity activity;
	public final int kind;

	public ItemClickListener(PowerActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		switch (this.kind) {
			case 0:
				this.activity.setControlsWithClick(v);
				break;
			case 1:
				this.activity.updateFields();
				break;
			default:
				// A read-only session gets a status message and no dialog.
				if (AstService.instance.getSeance(activity.seanceId).paused) {
					AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
				} else {
					// i indexes powerModes and is passed to the confirm listener. It stays 0 if no
					// radio is checked; default gives 1, or 7 with force.
					int i = 0;

					if (activity.defaultRadio.isChecked()) {
						i = activity.forceCheckBox.isChecked() ? 7 : 1;
					} else if (activity.suspendRadio.isChecked()) {
						i = 2;
					} else if (activity.rebootRadio.isChecked()) {
						i = 4;
					} else if (activity.hibernateRadio.isChecked()) {
						i = 5;
					} else if (activity.shutdownRadio.isChecked()) {
						i = 3;
					} else if (activity.wolRadio.isChecked()) {
						i = 6;
					}

					if (i == 6) {
						boolean invalid = true;
						// 17 is the length of "XX-XX-XX-XX-XX-XX". Only the length is checked
						// here.
						if (activity.macEdit.getText().toString().length() != 17) {
							AstUtils.sendResError(R.string.power_mac_err);
							activity.macEdit.requestFocus();
						} else if (activity.portEdit.getText().toString().isEmpty()) {
							AstUtils.sendResError(R.string.power_port_err);
							activity.portEdit.requestFocus();
						} else {
							int port = 0;
							// A non-numeric port leaves port at 0, which fails the check below.
							try {
								final String intStr = activity.portEdit.getText().toString();
								port = Integer.parseInt(intStr);
							} catch (NumberFormatException ignored) {
							}

							if (port > 0) {
								invalid = false;
							} else {
								AstUtils.sendResError(R.string.power_port_err);
								activity.portEdit.requestFocus();
							}
						}

						if (invalid) return;
					}

					final String message = String.format(AstUtils.getResString(R.string.power_alert), PowerActivity.powerModes[i]);
					final ui.AlertBuilder alertDialog = new ui.AlertBuilder(activity);
					alertDialog.setTitle(R.string.power_alert_title);
					alertDialog.params.message = message;
					// The action is started only from the confirm button.
					alertDialog.setPositiveButton(R.string.text_confirm, new DialogButtonListener(activity, i, 1));
					alertDialog.setNegativeButton(android.R.string.no, new app.chat.DialogButtonListener(11));
					alertDialog.create().show();
				}
				break;
		}
	}
}
