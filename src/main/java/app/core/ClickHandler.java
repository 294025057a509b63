package app.core;

import android.view.View;

import app.fileops.FileEntry;
import app.fileops.FileListAdapter;

/**
 * Click on a row of the file list; kind 2 is the ".." row, which goes one folder up.
 */
public final class ClickHandler implements View.OnClickListener {
    public final FileListAdapter adapter;
    public final FileEntry entry;
    public final int kind;

    public ClickHandler(FileListAdapter adapter, FileEntry entry, int kind) {
        this.adapter = adapter;
        this.entry = entry;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 2:
                if (entry.label.equals("..")) {
                    adapter.activity.goUp();
                }
                break;
            default:
                break;
        }
    }
}
