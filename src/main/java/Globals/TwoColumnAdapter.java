package Globals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner rows of a list the ID server sends (id and name of a group or an access type).
 * Each value holds rows separated by \u0003; a row is "id\u0002name" (a leading one-letter kind
 * such as "g\u0002" is skipped); a value without \u0002 is a name with no id.
 * The row the spinner shows is the selected one.
 */
public final class TwoColumnAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<String> ids = new ArrayList<>();
    public final ArrayList<String> names = new ArrayList<>();
    public int selected;

    public TwoColumnAdapter(Context context, String[] values) {
        this.context = context;
        for (String value : values) {
            if (value == null) {
                continue;
            }
            for (String row : value.split("\u0003")) {
                if (row.isEmpty()) {
                    continue;
                }
                String[] f = row.split("\u0002", -1);
                int first = f.length > 2 && f[0].length() == 1 && !Character.isDigit(f[0].charAt(0)) ? 1 : 0;
                if (f.length - first >= 2) {
                    ids.add(f[first]);
                    names.add(f[first + 1]);
                } else {
                    ids.add("0");
                    names.add(f[first]);
                }
            }
        }
    }

    /** The id of the row (what the server wants back). */
    public Object getValue(int position) {
        return position >= 0 && position < ids.size() ? ids.get(position) : "0";
    }

    /** The row whose id is id, or -1. */
    public int indexOf(String id) {
        return ids.indexOf(id);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a spinner draws only its selected row here
        selected = position;
        return makeRow(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View makeRow(int position, View convertView, ViewGroup parent, int layout) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, layout, null);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(names.get(position));
        return view;
    }
}
