package ru.sylenix.assistant;

import android.widget.AutoCompleteTextView;

public final class HwidDropdownListener implements AutoCompleteTextView.OnDismissListener {
    public final MainActivity activity;

    public HwidDropdownListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss() {
        int resumed = MainActivity.resumedCount;
        MainActivity activity2 = this.activity;
        activity2.getClass();
        AstUtils.log("D", "HWID Dropdown dismissed (e.g. by touch outside)");
        activity2.historyButton.setTag(0);
    }
}
