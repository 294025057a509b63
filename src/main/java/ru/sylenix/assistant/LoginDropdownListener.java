package ru.sylenix.assistant;

import android.view.View;

/**
 * Этот класс показывает выпадающий список при нажатии на пустое поле email
 */
public final class LoginDropdownListener implements  View.OnClickListener {
    public final LoginActivity activity;

    public LoginDropdownListener(LoginActivity activity){
        this.activity = activity;
    }

    /**
     * Вызывается, когда пользователь нажимает на поле email
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (activity.emailInput.getText().length() == 0){
            activity.emailInput.showDropDown();
        }
    }
}
