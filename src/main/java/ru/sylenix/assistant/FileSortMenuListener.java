package ru.sylenix.assistant;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.core.Seance;
import app.fileops.FileListAdapter;

/**
 * The file manager's sort menu (items in sort-type order: name, size, date). Picking the current
 * sort type flips the direction, picking another one sorts by it ascending; the seance keeps both.
 */
public final class FileSortMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final Seance seance;

    public FileSortMenuListener(Seance seance) {
        this.seance = seance;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int sortType = item.getOrder();
        if (sortType == seance.selectedIndex) {
            seance.sortAscending = !seance.sortAscending;
        } else {
            seance.selectedIndex = sortType;
            seance.sortAscending = true;
        }
        FileListAdapter adapter = FileManActivity.listAdapter;
        if (adapter != null) {
            adapter.sortType = seance.selectedIndex;
            adapter.sortAscending = seance.sortAscending;
            adapter.sortEntries();
            adapter.notifyDataSetChanged();
        }
        return true;
    }
}
