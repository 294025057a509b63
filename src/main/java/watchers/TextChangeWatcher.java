package watchers;

import android.text.Editable;
import android.text.TextWatcher;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.DeviceActivity;
import ru.sylenix.assistant.LoginActivity;

/**
 * Text changes of an input field; mode picks the screen: 3 the device ID of DeviceActivity (kept in
 * groups of three digits), 4 the login of LoginActivity (an emptied
 * field shows the earlier logins again).
 */
public final class TextChangeWatcher implements TextWatcher {
    public final Object owner;
    public final int mode;

    public TextChangeWatcher(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 3: {
                // the ID is kept in groups of three digits as it is typed: "123 456 789"
                DeviceActivity activity = (DeviceActivity) owner;
                String grouped = AstUtils.formatGroupedDigits(s.toString());
                if (!grouped.equals(s.toString())) {
                    activity.deviceIdInput.setText(grouped);
                    activity.deviceIdInput.setSelection(grouped.length());
                }
                break;
            }
            default: {
                LoginActivity activity = (LoginActivity) owner;
                if (s.length() == 0 && activity.emailInput.hasFocus() && activity.emailInput.getWindowToken() != null) {
                    activity.emailInput.showDropDown();
                }
                break;
            }
        }
    }
}
