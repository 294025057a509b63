package ru.sylenix.assistant;

import android.content.DialogInterface;

// Множественный выбор файлов в диалоге проводника.
public final class SelectedItemsListener implements android.content.DialogInterface.OnMultiChoiceClickListener {
    public final FileManActivity activity;

    public final boolean[] changed;

    public final String[] items;

    public SelectedItemsListener(FileManActivity activity, boolean[] changed, String[] items) {
        this.activity = activity;
        this.changed = changed;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        changed[0] = true;
        if (activity.localMode) {
            if (isChecked) {
                FileManActivity.listAdapter.remoteSelection.add(items[which]);
            } else {
                FileManActivity.listAdapter.remoteSelection.remove(items[which]);
            }
        } else {
            if (isChecked) {
                FileManActivity.listAdapter.localSelection.add(items[which]);
            } else {
                FileManActivity.listAdapter.localSelection.remove(items[which]);
            }
        }
    }
}
