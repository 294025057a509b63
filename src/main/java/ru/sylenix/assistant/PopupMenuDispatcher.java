package ru.sylenix.assistant;

import android.view.MenuItem;
import android.widget.PopupMenu;

// Передаёт выбранный пункт всплывающего меню в onOptionsItemSelected активити.
public final class PopupMenuDispatcher implements PopupMenu.OnMenuItemClickListener{
    public final int kind;
    public final LockableActivity activity;

    public PopupMenuDispatcher(LockableActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            case 0:
                return ((FileManActivity) activity).onOptionsItemSelected(item);
            default:
                return ((MainActivity) activity).onOptionsItemSelected(item);
        }
    }
}
