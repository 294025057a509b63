/*
 * When the HWID dropdown closes, including by a touch outside it, logs the event and resets the
 * history button's tag to 0.
 */
package ru.sylenix.assistant;

import android.widget.AutoCompleteTextView;

public final class HwidDropdownListener implements AutoCompleteTextView.OnDismissListener {
    public final MainActivity activity;

    public HwidDropdownListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss() {
        activity.getClass();
        AstUtils.log("D", "HWID Dropdown dismissed (e.g. by touch outside)");
        activity.historyButton.setTag(0);
    }
}
