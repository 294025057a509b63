package listeners;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.LicenseActivity;

/**
 * Callbacks of the settings screen's preferences; the mode picks the preference:
 * 2 pref_licBase click (licence screen), 3 prefIdServerAddress change (checks "host[:port]"),
 * 4 fixPass edit field (password input), 5 prefIdServerAddress edit field (address input).
 */
public final class PrefClickListener implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final int mode;

    public PrefClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = preference.getContext();
        context.startActivity(new Intent(context, LicenseActivity.class));
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String address = newValue.toString().trim();
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        boolean valid = !host.isEmpty() && !host.contains(" ");
        if (valid && colon >= 0) {
            try {
                int port = Integer.parseInt(address.substring(colon + 1));
                valid = port > 0 && port < 65536;
            } catch (NumberFormatException e) {
                valid = false;
            }
        }
        if (!valid) {
            AstUtils.sendStatusNotice(0, "Неверный адрес сервера: " + address);
        }
        return valid;
    }

    @Override
    public void onBindEditText(EditText editText) {
        editText.setSingleLine(true);
        if (mode == 4) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        }
    }
}
