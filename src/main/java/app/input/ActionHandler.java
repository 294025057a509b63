/*
 * Listens for pull-to-refresh, preference-change, color-selection and input-method content commits
 * in one class. Each role casts the untyped target to the object that role needs, so the
 * constructor must be given an object of the right type for the callbacks that will reach it.
 * onRefresh picks its branch from kind. performCommit is called by ContentInputConnection and
 * forwards committed content to the target view.
 */
package app.input;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import androidx.preference.EditTextPreference;

import androidx.preference.Preference;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.remote.input.InputAdapter;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ColorPickerDialog;
import ru.sylenix.assistant.ColorSelectionListener;
import ru.sylenix.assistant.DevicesActivity;
import ru.sylenix.assistant.FileManActivity;
import ru.sylenix.assistant.SettingsActivity;

public final class ActionHandler implements SwipeRefreshLayout.OnRefreshListener, ColorSelectionListener, Preference.OnPreferenceChangeListener {
    /**
     * Runtime type must match the cast in whichever callback fires, or a ClassCastException is
     * thrown.
     */
    public final Object target;
    public final int kind;

    /**
     * KeyEvent.Callback is implemented by views, activities and dialogs, so any of them can be
     * passed as the target.
     */
    public ActionHandler(KeyEvent.Callback editText, int kind) {
        this.target = editText;
        this.kind = kind;
    }

    /**
     * Kind is fixed to 5 and the preference becomes the target; the fragment argument is not kept.
     */
    public ActionHandler(SettingsActivity.SettingsFragment currentPrefs, EditTextPreference daysPref) {
        this.kind = 5;
        this.target = daysPref;
    }

    @Override
    public void onRefresh() {
        // Only kind 2 takes the devices branch; every other kind, 5 included, is treated as the
        // file manager.
        switch (kind) {
            default:
                FileManActivity fileman = (FileManActivity) target;
                fileman.listDirectory(fileman.filepath);
                fileman.refreshLayout.setRefreshing(false);
                break;
            case 2:
                DevicesActivity devices = (DevicesActivity) target;
                devices.refreshLayout.setRefreshing(false);
                devices.reload(true);
                break;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        EditTextPreference pref = (EditTextPreference) target;
        String value = newValue.toString();
        // A lone "0" passes, but "05" is rejected; returning false tells the preference framework
        // not to save the value.
        if (value.startsWith("0") && value.length() > 1) {
            AstUtils.sendStatusNotice(0,
                    "\u0427\u0438\u0441\u043b\u043e \u0434\u043d\u0435\u0439 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043d\u0430\u0447\u0438\u043d\u0430\u0442\u044c\u0441\u044f \u0441 \u043d\u0443\u043b\u044f");
            return false;
        }
        // The summary comes from pref.getText(), not from newValue. A value of 0 gets fixed text, and a
        // non-number falls back to "7".
        String newSumm = pref.getText();
        try {
            if (Integer.parseInt(newSumm) == 0)
                newSumm = "\u041d\u0435 \u043e\u0447\u0438\u0449\u0430\u0442\u044c \u043b\u043e\u0433\u0438";
        } catch (NumberFormatException x) {
            newSumm = "7";
        }
        pref.setSummary(newSumm);
        return true;
    }

    @Override
    public void onColorSelected(int color) {
        // Hands the color on to the dialog's own listener, then closes the dialog.
        ColorPickerDialog colorPickerDialog = (ColorPickerDialog) target;
        colorPickerDialog.listener.onColorSelected(color);
        colorPickerDialog.dismiss();
    }

    public boolean performCommit(InputAdapter content, int flags, Bundle opts) {
        // Needs a View target and a non-null content whose target implements
        // InputContentInfoCompat.
        View view = (View) target;
        int sdk = Build.VERSION.SDK_INT;
        // With the read-grant flag, permission is requested first; if that throws, false is
        // returned so the caller falls back to the wrapped connection.
        if (sdk >= Build.VERSION_CODES.N_MR1
                && (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentInfoCompat) content.target).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable contentInfo = (Parcelable) ((InputContentInfoCompat) content.target).getInfo();
            // Copies the bundle before adding the content info, so the caller's bundle is left
            // unchanged.
            opts = opts == null ? new Bundle() : new Bundle(opts);
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        InputContentInfoCompat cic = (InputContentInfoCompat) content.target;
        // The clip carries the content's description and one item holding the content URI.
        ClipData clip = new ClipData(cic.getDescription(), new ClipData.Item(cic.getContentUri()));
        InputAdapter payload;
        // From API 31 the payload is an InputAdapter holding a ContentInfo builder with the clip and
        // the value 2; below that the view cannot receive content, and the commit is not taken.
        if (sdk >= 31) {
            payload = new InputAdapter(clip, 2);
        } else {
            return false;
        }
        payload.setLinkUri(cic.getLinkUri());
        payload.setExtras(opts);

        // Success means performReceiveContent returned null.
        return view.performReceiveContent(payload.build()) == null;
    }
}
