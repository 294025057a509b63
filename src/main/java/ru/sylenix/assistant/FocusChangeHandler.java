package ru.sylenix.assistant;

import android.view.View;
import android.widget.EditText;

/**
 * Focus changes of an input field; mode picks the screen: 0 the device ID of DeviceActivity
 * (written in groups "123 456 789" when the field is left), 1 the login of LoginActivity (the list
 * of earlier logins opens while the field is empty).
 */
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final Object owner;
    public final int mode;

    public FocusChangeHandler(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            case 0: {
                EditText input = ((DeviceActivity) owner).deviceIdInput;
                if (hasFocus) {
                    input.setSelection(input.getText().length());
                } else {
                    String grouped = AstUtils.formatGroupedDigits(input.getText().toString());
                    if (!grouped.equals(input.getText().toString())) {
                        input.setText(grouped);
                    }
                }
                break;
            }
            default: {
                LoginActivity activity = (LoginActivity) owner;
                if (hasFocus && activity.emailInput.getText().length() == 0 && activity.emailInput.getAdapter() != null
                        && activity.emailInput.getWindowToken() != null) {
                    activity.emailInput.showDropDown();
                }
                break;
            }
        }
    }
}
