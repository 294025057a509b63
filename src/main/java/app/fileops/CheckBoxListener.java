/*
 * Keeps the adapter's selection list in step with one row's checkbox: a check adds the entry's
 * full path and an uncheck removes it, using the local or remote list according to the adapter's
 * mode, then the selection count is refreshed.
 */
package app.fileops;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import views.FileRowHolder;

public final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    public final FileListAdapter adapter;
    public final FileEntry entry;
    public final FileRowHolder holder;

    public CheckBoxListener(FileEntry entry, FileListAdapter adapter, FileRowHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
        this.entry = entry;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The state is read from the holder's checkbox, which is the button this listener is
        // attached to in getView.
        boolean nowChecked = ((CheckBox) this.holder.checkBox).isChecked();
        if (nowChecked) {
            if (adapter.localMode) {
                adapter.localSelection.add(entry.fullPath);
            } else {
                adapter.remoteSelection.add(entry.fullPath);
            }
        } else if (adapter.localMode) {
            adapter.localSelection.remove(entry.fullPath);
        } else {
            adapter.remoteSelection.remove(entry.fullPath);
        }
        adapter.activity.updateCountLabel();
    }
}
