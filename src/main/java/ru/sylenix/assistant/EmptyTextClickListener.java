/*
 * Shows the main activity's hwid drop-down when its hwid input is clicked while empty; a non-empty
 * field is left as is.
 */
package ru.sylenix.assistant;

import android.view.View;

public final class EmptyTextClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public EmptyTextClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.hwidInput.getText().toString().isEmpty()) {
            activity.showHwidDropDown();
        }
    }
}
