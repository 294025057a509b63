package ru.sylenix.assistant;

import android.content.DialogInterface;

/**
 * "No" of the delete confirmation. For a single entry the path that was put into the selection
 * only for this question is taken out again.
 */
public final class DeleteCancelListener implements DialogInterface.OnClickListener {
    public final FileManActivity activity;
    public final boolean single;

    public DeleteCancelListener(FileManActivity activity, boolean single) {
        this.activity = activity;
        this.single = single;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (single) {
            if (activity.localMode) {
                if (!FileManActivity.selectedLocalPaths.isEmpty()) {
                    FileManActivity.selectedLocalPaths.remove(FileManActivity.selectedLocalPaths.size() - 1);
                }
            } else if (!FileManActivity.selectedRemotePaths.isEmpty()) {
                FileManActivity.selectedRemotePaths.remove(FileManActivity.selectedRemotePaths.size() - 1);
            }
        }
        dialog.dismiss();
    }
}
