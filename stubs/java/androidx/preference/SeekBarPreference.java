// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/** An integer between min and max, set with an inline seek bar. */
public class SeekBarPreference extends Preference {
    private int mMin;
    private int mMax = 100;
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onReadAttributes(TypedArray a) {
        mMin = a.getInt(index(android.R.attr.min), 0);
        mMax = Math.max(mMin, a.getInt(index(android.R.attr.max), 100));
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        value = Math.max(mMin, Math.min(mMax, value));
        if (value != mValue) {
            mValue = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (defaultValue == null) {
            defaultValue = 0;
        }
        setValue(getPersistedInt((Integer) defaultValue));
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout row = (LinearLayout) super.onCreateView(parent);
        SeekBar bar = new SeekBar(parent.getContext());
        bar.setId(android.R.id.progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = mMin + seekBar.getProgress();
                if (value != mValue && callChangeListener(value)) {
                    setValue(value);
                } else {
                    seekBar.setProgress(mValue - mMin);
                }
            }
        });
        row.addView(bar);
        return row;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = view.findViewById(android.R.id.progress);
        if (bar != null) {
            bar.setMax(mMax - mMin);
            bar.setProgress(mValue - mMin);
            bar.setEnabled(isEnabled());
        }
    }
}
