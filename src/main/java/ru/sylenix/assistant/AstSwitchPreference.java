package ru.sylenix.assistant;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

/** The settings screen's on/off preference (named in the preferences XML). */
public class AstSwitchPreference extends SwitchPreferenceCompat {
    public AstSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AstSwitchPreference(Context context) {
        super(context);
    }
}
