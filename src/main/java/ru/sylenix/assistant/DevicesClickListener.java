package ru.sylenix.assistant;

import android.view.View;

/**
 * index picks the action: 0 refresh, 1 close search, 2 the activity's own onClick, and any other
 * value the back action.
 */
public final class DevicesClickListener implements View.OnClickListener {
    public final int index;
    public final DevicesActivity activity;

    public DevicesClickListener(DevicesActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        switch (index) {
            case 0:
                activity.refresh(view);
                return;
            case 1:
                activity.closeSearch(view);
                return;
            case 2:
                activity.onClick(view);
                return;
            default:
                // Back acts only while the back button is not GONE. It refreshes with the back
                // button as the view, not the view that was clicked.
                if (activity.backButton.getVisibility() != View.GONE) {
                    activity.refresh(activity.backButton);
                    return;
                }
                return;
        }
    }
}
