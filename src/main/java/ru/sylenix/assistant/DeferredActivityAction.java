package ru.sylenix.assistant;

import android.content.Context;
import android.content.Intent;

import app.core.SwipeTouchListener;

// Обработчик свайпов.
// FileManActivity - переключение между локальной и удалённой панелью.
// MainActivity - свайп влево открывает ConnectionsListActivity.
public final class DeferredActivityAction extends SwipeTouchListener {

    public final int mode; // 0 - FileManActivity, иначе MainActivity

    public final LockableActivity target;

    public DeferredActivityAction(LockableActivity activity, Context context, LockableActivity owner, int i) {
        super(context, owner);
        mode = i;
        target = activity;
    }

    @Override
    public final void onSwipeLeft() {
        FileManActivity fileman;
        switch (mode) {
            case 0:
                fileman = ((FileManActivity) target);
                if (fileman.localMode) {
                    fileman.clearSelectionOnNav = false;
                    fileman.setLocalMode(false, false, true);
                }
                break;

            default: {
                if (AstService.logic.isOnline()) {
                    MainActivity mainact = ((MainActivity) target);
                    Intent mainIntent = new Intent(mainact, ConnectionsListActivity.class);
                    mainact.startActivity(mainIntent);
                }
            }
        }

    }

    @Override
    public void onSwipeRight() {
        switch (mode) {
            case 0:
                FileManActivity fileman = ((FileManActivity) target);
                if (fileman.localMode == false) {
                    fileman.clearSelectionOnNav = false;
                    fileman.setLocalMode(true, false, true);
                }
            default:
        }
    }

}
