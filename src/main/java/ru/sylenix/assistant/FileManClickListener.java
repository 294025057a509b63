/*
 * Handles clicks in the file manager's dialogs, and actionType picks the action. 0 starts a
 * deletion with a progress dialog and a worker thread, 1 cancels that deletion, 2 confirms a
 * replace and wakes the waiting thread, 3 stops a file copy, and any other value clears a
 * selection. Each action reads or changes state on the given FileManActivity or on the static
 * FileManActivity.listAdapter.
 */
package ru.sylenix.assistant;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.Timer;

public final class FileManClickListener implements DialogInterface.OnClickListener {
	public final int actionType;
	public final FileManActivity activity;

	public FileManClickListener(FileManActivity activity, int type) {
		this.actionType = type;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface di, int id) {
		switch(actionType) {
		case 0:
			activity.progressDialog = new ProgressDialog(activity);

			activity.progressDialog.setIndeterminate(false);
			int size;
			// The bar's maximum is the number of entries selected on the side being shown, local
			// or remote.
			if (activity.localMode) { size = FileManActivity.listAdapter.localSelection.size(); } else { size = FileManActivity.listAdapter.remoteSelection.size(); }
			activity.progressDialog.setMax(size);
			activity.progressDialog.setCanceledOnTouchOutside(false);
			activity.progressDialog.setTitle(R.string.fm_deleting);
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The Cancel button reuses this class with type 1, which stops the worker started
			// below.
			activity.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AstUtils.getResString(R.string.cancel), new FileManClickListener(activity, 1));
			activity.progressDialog.show();

			(activity.workerThread = new ActivityWorkerThread(activity, 2)).start();
			break;
		case 1:
			if ((activity.workerThread != null) && (!activity.workerThread.isInterrupted())) {
				activity.workerThread.interrupt();
				// Removes the entries already handled (completedCount) and reports message 409 to
				// the event handler.
				activity.removeFirstN(activity.completedCount);
				FileManActivity.eventHandler.sendEmptyMessage(409);
			}
			break;
		case 2:
			activity.replaceConfirmed = true;
			di.dismiss();
			// notify needs the responseLock monitor; it wakes a thread waiting on it after
			// replaceConfirmed is set.
			synchronized (activity.responseLock) {
				activity.responseLock.notify();
			}
			break;
		case 3:
			if ((activity.copyThread != null) && (!activity.copyThread.isInterrupted())) {
				activity.copyTask.interrupted = true;
				activity.copyThread.interrupt();
			}
			// The copy-finish message is sent whether or not a copy thread was running, and any
			// pending timeout timer is cancelled.
			activity.client.sendFileCopyFinish(true);
			Timer localTimer = activity.client.timeoutTimer;
			if (localTimer != null) {
				localTimer.cancel();
				break;
			}
			break;
		default:
			if (!activity.localMode) { FileManActivity.listAdapter.localSelection.clear(); }
			else { FileManActivity.listAdapter.remoteSelection.clear(); }

			di.dismiss();
			FileManActivity.listAdapter.notifyDataSetChanged();
			activity.updateCountLabel();
			break;
		}
	}
}
