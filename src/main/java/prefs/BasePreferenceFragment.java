package prefs;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

/**
 * A fragment showing a preference tree as a scrolling list. onCreate makes the PrefManager and
 * calls onCreatePreferences, which builds the tree and sets preferenceManager.preferenceScreen;
 * the rows are bound once the view exists (message 1 on the handler).
 */
public abstract class BasePreferenceFragment extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";
    private static final int MSG_BIND_PREFERENCES = 1;

    public PrefManager preferenceManager;
    public boolean havePreferences;
    public boolean initDone;
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == MSG_BIND_PREFERENCES) {
            bindPreferences();
            return true;
        }
        return false;
    });
    private LinearLayout list;

    public abstract void onCreatePreferences(String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PrefManager(requireContext());
        Bundle args = getArguments();
        onCreatePreferences(args == null ? null : args.getString(ARG_PREFERENCE_ROOT));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePreferences) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        list = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        PreferenceScreen screen = preferenceManager.getPreferenceScreen();
        if (screen != null && list != null) {
            list.removeAllViews();
            screen.addRows(list);
        }
    }

    public <T extends Preference> T findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
