package app.fileops;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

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
        FileListAdapter ad = this.adapter;
        ad.getClass();
        boolean nowChecked = ((CheckBox) this.holder.checkBox).isChecked();
        FileEntry entry = this.entry;
        if (nowChecked) {
            if (ad.localMode) {
                ad.localSelection.add(entry.fullPath);
            } else {
                ArrayList paths = ad.remoteSelection;
                paths.add(entry.fullPath);
            }
        } else if (ad.localMode) {
            ad.localSelection.remove(entry.fullPath);
        } else {
            ArrayList paths = ad.remoteSelection;
            paths.remove(entry.fullPath);
        }
        // The count label is refreshed after every change, in both directions.
        ad.activity.updateCountLabel();
    }
}
