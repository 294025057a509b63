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
        FileListAdapter fileListAdapter = this.adapter;
        fileListAdapter.getClass();
        FileEntry file = this.entry;
        if (file.label.equals("..")) {
            fileListAdapter.activity.goUp();
        } else if (file.isSelectable()) {
            CompoundButton compoundButton = (CheckBox) this.holder.checkBox;
            compoundButton.setChecked(!compoundButton.isChecked());
            fileListAdapter.activity.updateCountLabel();
        }
    }
}
