package ru.sylenix.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

// Сразу после показа диалога показывает клавиатуру для поля ввода
public final class SoftInputShowListener implements DialogInterface.OnShowListener {
    public final Activity activity;

    public final EditText input;

    public final int mode;

    public SoftInputShowListener(Activity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        InputMethodManager inputMethodManager;
        switch (mode) {
            case 0: {
                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            default: {
                inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
        }
    }


}
