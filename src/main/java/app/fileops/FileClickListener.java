/*
 * Handles a tap on a file row's icon: the ".." entry moves the activity up one level, a selectable
 * entry flips its checkbox, and other entries are ignored.
 */
package app.fileops;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import views.FileRowHolder;

public final class FileClickListener implements View.OnClickListener {
    public final FileListAdapter adapter;
    public final FileEntry entry;
    public final FileRowHolder holder;

    public FileClickListener(FileEntry entry, FileListAdapter adapter, FileRowHolder holder) {
        this.adapter = adapter;
        this.entry = entry;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (entry.label.equals("..")) {
            adapter.activity.goUp();
        } else if (entry.isSelectable()) {
            CompoundButton checkBox = (CheckBox) this.holder.checkBox;
            // Flipping the checkbox fires its CheckBoxListener, which updates the selection list.
            checkBox.setChecked(!checkBox.isChecked());
            adapter.activity.updateCountLabel();
        }
    }
}
