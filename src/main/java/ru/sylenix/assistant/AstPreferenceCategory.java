package ru.sylenix.assistant;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

/** A settings section whose caption the settings screen rewrites (named in the preferences XML). */
public class AstPreferenceCategory extends PreferenceCategory {
    public AstPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AstPreferenceCategory(Context context) {
        super(context);
    }
}
