package ru.sylenix.assistant;

import android.os.Build;
import android.view.View;

import session.RemoteScreenState;

/**
 * kind 0 is a long press on the chat send button; other kinds open the screen chooser. owner must
 * be the matching activity type, or the cast fails.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final ui.BaseActivity owner;

    public ItemLongClickListener(final ui.BaseActivity owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(final View v) {
        switch (this.kind) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final ChatActivity activity = (ChatActivity) this.owner;
                    activity.sendButton.showContextMenu(0f, 0f);
                } else {
                    ((ChatActivity) this.owner).sendButton.showContextMenu();
                }
                return true;
            default:
                final RemoteDesktopActivity activity = (RemoteDesktopActivity) this.owner;
                final RemoteDesktopDialogListener listener = activity.screenDialogListener;
                final RemoteScreenState screenState = RemoteDesktopActivity.screenState;
                // Item 0 is full screen and items 1..count are the screens. The selected item,
                // where 0 means full screen, gets an arrow prefix.
                final String[] items = new String[screenState.count + 1];
                items[0] = AstUtils.getResString(R.string.full_screen_desc);
                if (screenState.selected == 0) items[0] = "\u2794 " + items[0];
                for (int i = 1; i <= screenState.count; i++) {
                    items[i] = String.format(AstUtils.getResString(R.string.screen_desc), i);
                    // Screen i's entry in layout uses '|' between its fields. Swapping to '#' lets
                    // fields 3 and 4 be read for the "AxB" label.
                    final String param = AstUtils.splitAndGet(i, screenState.layout, "#").replace("|", "#");
                    items[i] += " (" + AstUtils.splitAndGet(3, param, "#") + "x" + AstUtils.splitAndGet(4, param, "#") + ")";
                    if (i == screenState.selected) items[i] = "\u2794 " + items[i];
                }
                final ui.AlertBuilder dialogBuilder;
                (dialogBuilder = new ui.AlertBuilder(activity)).setTitle(R.string.screen_desc2);
                dialogBuilder.params.items = items;
                dialogBuilder.params.itemsListener = listener;
                dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
                dialogBuilder.create().show();
                // Returning false leaves the long click unconsumed.
                return false;
        }
    }
}
