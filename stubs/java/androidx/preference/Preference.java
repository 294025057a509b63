// Stand-in for androidx.preference (not served here): only the members this app calls.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/** A setting: key, title, summary, enabled/visible state, persisted in the default preferences. */
public class Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface SummaryProvider<T extends Preference> {
        CharSequence provideSummary(T preference);
    }

    // android: attributes read from the preference XML (sorted, as obtainStyledAttributes wants)
    static final int[] ATTRS = sorted(android.R.attr.key, android.R.attr.title, android.R.attr.summary,
            android.R.attr.defaultValue, android.R.attr.enabled, android.R.attr.persistent,
            android.R.attr.selectable, android.R.attr.entries, android.R.attr.entryValues,
            android.R.attr.max, android.R.attr.min, android.R.attr.dialogTitle,
            android.R.attr.summaryOn, android.R.attr.summaryOff);

    private final Context mContext;
    private PreferenceManager mPreferenceManager;
    private PreferenceGroup mParent;
    private String mKey;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private boolean mEnabled = true;
    private boolean mVisible = true;
    private boolean mSelectable = true;
    private boolean mPersistent = true;
    private Object mDefaultValue;
    private OnPreferenceClickListener mOnClickListener;
    private OnPreferenceChangeListener mOnChangeListener;
    private SummaryProvider mSummaryProvider;
    private View mView;

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            mKey = a.getString(index(android.R.attr.key));
            mTitle = a.getText(index(android.R.attr.title));
            mSummary = a.getText(index(android.R.attr.summary));
            mEnabled = a.getBoolean(index(android.R.attr.enabled), true);
            mSelectable = a.getBoolean(index(android.R.attr.selectable), true);
            mPersistent = a.getBoolean(index(android.R.attr.persistent), true);
            if (a.hasValue(index(android.R.attr.defaultValue))) {
                mDefaultValue = onGetDefaultValue(a, index(android.R.attr.defaultValue));
            }
            onReadAttributes(a);
            a.recycle();
        }
    }

    public Preference(Context context) {
        this(context, null);
    }

    static int[] sorted(int... ids) {
        Arrays.sort(ids);
        return ids;
    }

    static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    /** Subclasses read their own attributes here. */
    void onReadAttributes(TypedArray a) {
    }

    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    protected void onSetInitialValue(Object defaultValue) {
    }

    public Context getContext() {
        return mContext;
    }

    public String getKey() {
        return mKey;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        notifyChanged();
    }

    public CharSequence getSummary() {
        if (mSummaryProvider != null) {
            return mSummaryProvider.provideSummary(this);
        }
        return mSummary;
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public final void setSummaryProvider(SummaryProvider summaryProvider) {
        mSummaryProvider = summaryProvider;
        notifyChanged();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        notifyChanged();
    }

    public final void setVisible(boolean visible) {
        mVisible = visible;
        notifyChanged();
    }

    /** Visible, and so are all the groups above it. */
    public boolean isShown() {
        return mVisible && (mParent == null || mParent.isShown());
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
    }

    public boolean callChangeListener(Object newValue) {
        return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    public PreferenceGroup getParent() {
        return mParent;
    }

    void setParent(PreferenceGroup parent) {
        mParent = parent;
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferenceManager == null ? null : mPreferenceManager.getSharedPreferences();
    }

    /** Attaches to the manager and gives the preference its stored (or default) value.
     *  Public here: the app's copy of setPreferencesFromResource calls it. */
    public void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        mPreferenceManager = preferenceManager;
        if (shouldPersist() && getSharedPreferences().contains(mKey)) {
            onSetInitialValue(null);
        } else if (mDefaultValue != null) {
            onSetInitialValue(mDefaultValue);
        }
    }

    public void onDetached() {
        mView = null;
    }

    protected boolean shouldPersist() {
        return mPreferenceManager != null && mPersistent && !TextUtils.isEmpty(mKey);
    }

    private void put(SharedPreferences.Editor editor) {
        if (mPreferenceManager.shouldCommit()) {
            editor.apply();
        }
    }

    protected boolean persistString(String value) {
        if (!shouldPersist()) return false;
        SharedPreferences.Editor editor = mPreferenceManager.getEditor();
        editor.putString(mKey, value);
        put(editor);
        return true;
    }

    protected String getPersistedString(String defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getString(mKey, defaultReturnValue) : defaultReturnValue;
    }

    protected boolean persistBoolean(boolean value) {
        if (!shouldPersist()) return false;
        SharedPreferences.Editor editor = mPreferenceManager.getEditor();
        editor.putBoolean(mKey, value);
        put(editor);
        return true;
    }

    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getBoolean(mKey, defaultReturnValue) : defaultReturnValue;
    }

    protected boolean persistInt(int value) {
        if (!shouldPersist()) return false;
        SharedPreferences.Editor editor = mPreferenceManager.getEditor();
        editor.putInt(mKey, value);
        put(editor);
        return true;
    }

    protected int getPersistedInt(int defaultReturnValue) {
        return shouldPersist() ? getSharedPreferences().getInt(mKey, defaultReturnValue) : defaultReturnValue;
    }

    /** A click on the row: the click listener first, then the preference's own action. */
    public void performClick() {
        if (!mEnabled || !mSelectable) return;
        if (mOnClickListener != null && mOnClickListener.onPreferenceClick(this)) return;
        onClick();
    }

    protected void onClick() {
    }

    /** Rebinds the row when title, summary, state or value changed (public here: the app calls it). */
    public void notifyChanged() {
        if (mView != null) onBindView(mView);
    }

    // --- the row on screen (the real library binds rows in a RecyclerView adapter) ---

    /** Builds this preference's row and adds it (and a group's children) to the list. */
    void addRows(ViewGroup list) {
        mView = onCreateView(list);
        onBindView(mView);
        list.addView(mView);
    }

    void removeRows() {
        if (mView != null && mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mView = null;
    }

    protected View onCreateView(ViewGroup parent) {
        Context context = parent.getContext();
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(16);
        TextView summary = new TextView(context);
        summary.setId(android.R.id.summary);
        texts.addView(title);
        texts.addView(summary);
        line.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout widget = new FrameLayout(context);
        widget.setId(android.R.id.widget_frame);
        line.addView(widget);
        row.addView(line);
        row.setOnClickListener(v -> performClick());
        return row;
    }

    protected void onBindView(View view) {
        view.setVisibility(isShown() ? View.VISIBLE : View.GONE);
        view.setEnabled(mEnabled);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            title.setText(mTitle);
            title.setEnabled(mEnabled);
            title.setTypeface(null, this instanceof PreferenceCategory ? Typeface.BOLD : Typeface.NORMAL);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            CharSequence text = getSummary();
            summary.setText(text);
            summary.setEnabled(mEnabled);
            summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
