// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

/** An on/off preference stored as a boolean; a click toggles it. */
public abstract class TwoStatePreference extends Preference {
    private boolean mChecked;
    private boolean mCheckedSet;
    private CharSequence mSummaryOn;
    private CharSequence mSummaryOff;

    public TwoStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onReadAttributes(TypedArray a) {
        mSummaryOn = a.getText(index(android.R.attr.summaryOn));
        mSummaryOff = a.getText(index(android.R.attr.summaryOff));
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        boolean changed = mChecked != checked;
        if (changed || !mCheckedSet) {
            mChecked = checked;
            mCheckedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue == null) {
            defaultValue = false;
        }
        setChecked(getPersistedBoolean((Boolean) defaultValue));
    }

    @Override
    public CharSequence getSummary() {
        if (mChecked && mSummaryOn != null) return mSummaryOn;
        if (!mChecked && mSummaryOff != null) return mSummaryOff;
        return super.getSummary();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View row = super.onCreateView(parent);
        Switch widget = new Switch(parent.getContext());
        widget.setId(android.R.id.checkbox);
        widget.setClickable(false);
        widget.setFocusable(false);
        ((FrameLayout) row.findViewById(android.R.id.widget_frame)).addView(widget);
        return row;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        CompoundButton widget = view.findViewById(android.R.id.checkbox);
        if (widget != null) {
            widget.setChecked(mChecked);
            widget.setEnabled(isEnabled());
        }
    }
}
