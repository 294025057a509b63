// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

/** A choice from a list of entries, stored as the matching entry value. */
public class ListPreference extends Preference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private CharSequence mDialogTitle;
    private String mValue;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onReadAttributes(TypedArray a) {
        mEntries = a.getTextArray(index(android.R.attr.entries));
        mEntryValues = a.getTextArray(index(android.R.attr.entryValues));
        mDialogTitle = a.getText(index(android.R.attr.dialogTitle));
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
        notifyChanged();
    }

    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(mEntryValues[i].toString(), value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public CharSequence getEntry() {
        int index = findIndexOfValue(mValue);
        return index >= 0 && mEntries != null ? mEntries[index] : null;
    }

    /** A summary with "%s" shows the chosen entry in its place. */
    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        CharSequence entry = getEntry();
        if (summary != null && entry != null && summary.toString().contains("%s")) {
            return String.format(summary.toString(), entry);
        }
        return summary;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString((String) defaultValue));
    }

    /** Opens the single-choice dialog; a pick is stored if the change listener accepts it. */
    @Override
    protected void onClick() {
        if (mEntries == null || mEntryValues == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        new AlertDialog.Builder(getContext())
                .setTitle(TextUtils.isEmpty(mDialogTitle) ? getTitle() : mDialogTitle)
                .setSingleChoiceItems(mEntries, findIndexOfValue(mValue), (dialog, which) -> {
                    String value = mEntryValues[which].toString();
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
