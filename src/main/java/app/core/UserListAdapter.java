package app.core;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.input.ActionHandler;
import ru.sylenix.assistant.LoginActivity;

/**
 * The drop-down of the login field: the logins used before (LoginActivity.logins) that start with
 * what is typed. The cross of a row forgets that login.
 */
public final class UserListAdapter extends BaseAdapter implements Filterable {
    public final Context context;
    public final ArrayList logins;
    public final ArrayList<String> shown = new ArrayList<>();

    public UserListAdapter(Context context, ArrayList logins, ActionHandler callback) {
        this.context = context;
        this.logins = logins;
        for (Object login : logins) {
            shown.add((String) login);
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(context);
        text.setPadding(pad, pad, pad, pad);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        final String login = shown.get(position);
        text.setText(login);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView remove = new TextView(context);
        remove.setPadding(pad, pad, pad, pad);
        remove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        remove.setText("\u2715");
        remove.setOnClickListener(v -> removeLogin(login));
        row.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** Forgets a login: it leaves the list and the saved logins. */
    public void removeLogin(String login) {
        logins.remove(login);
        shown.remove(login);
        if (context instanceof LoginActivity) {
            ((LoginActivity) context).saveLogins();
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                ArrayList<String> found = new ArrayList<>();
                String start = prefix == null ? "" : prefix.toString().toLowerCase(Locale.ROOT);
                for (Object login : new ArrayList(logins)) {
                    if (((String) login).toLowerCase(Locale.ROOT).startsWith(start)) {
                        found.add((String) login);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown.clear();
                shown.addAll((ArrayList<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
