package ru.sylenix.assistant;

import android.view.View;

public final class EmptyTextClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public EmptyTextClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity a = activity;

        if (a.hwidInput.getText().toString().isEmpty()) {
            a.showHwidDropDown();
        }
    }
}
