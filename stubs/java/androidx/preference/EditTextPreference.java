// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

/** A text preference edited in a dialog. */
public class EditTextPreference extends Preference {

    public interface OnBindEditTextListener {
        void onBindEditText(EditText editText);
    }

    private String mText;
    private CharSequence mDialogTitle;
    private OnBindEditTextListener mOnBindEditTextListener;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onReadAttributes(TypedArray a) {
        mDialogTitle = a.getText(index(android.R.attr.dialogTitle));
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        persistString(text);
        notifyChanged();
    }

    public void setOnBindEditTextListener(OnBindEditTextListener onBindEditTextListener) {
        mOnBindEditTextListener = onBindEditTextListener;
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setText(getPersistedString((String) defaultValue));
    }

    /** Opens the edit dialog; OK stores the text if the change listener accepts it. */
    @Override
    protected void onClick() {
        Context context = getContext();
        EditText editText = new EditText(context);
        editText.setId(android.R.id.edit);
        editText.setText(mText);
        if (mOnBindEditTextListener != null) {
            mOnBindEditTextListener.onBindEditText(editText);
        }
        editText.setSelection(editText.getText().length());
        new AlertDialog.Builder(context)
                .setTitle(TextUtils.isEmpty(mDialogTitle) ? getTitle() : mDialogTitle)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = editText.getText().toString();
                    if (callChangeListener(value)) {
                        setText(value);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
