package devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import ru.sylenix.assistant.R;

/**
 * The rows of DevicesActivity: groups, devices and the "next page" row. In search mode only the
 * rows whose name or ID holds the query are shown.
 */
public final class DeviceListAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<DeviceItem> items = new ArrayList<>();
    public final ArrayList<DeviceItem> shown = new ArrayList<>();
    public boolean searchMode;
    public String query = "";

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<DeviceItem> list) {
        items.clear();
        items.addAll(list);
        applyFilter();
    }

    public void setQuery(String text) {
        query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    private void applyFilter() {
        shown.clear();
        String digits = query.replace(" ", "");
        for (DeviceItem item : items) {
            if (!searchMode || query.isEmpty()
                    || item.name.toLowerCase(Locale.ROOT).contains(query)
                    || (!digits.isEmpty() && item.deviceId.replace(" ", "").contains(digits))) {
                shown.add(item);
            }
        }
        notifyDataSetChanged();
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
        View view = convertView;
        DeviceRowHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.device_row, parent, false);
            holder = new DeviceRowHolder();
            holder.nameView = view.findViewById(R.id.device_row_name);
            holder.infoView = view.findViewById(R.id.device_row_info);
            holder.stateView = view.findViewById(R.id.device_row_state);
            view.setTag(holder);
        } else {
            holder = (DeviceRowHolder) view.getTag();
        }
        DeviceItem item = shown.get(position);
        holder.nameView.setText(item.name);
        int state;
        String info;
        switch (item.type) {
            case 0:
            case 1:
                state = R.drawable.device_state_group;
                info = context.getString(R.string.devices_group);
                break;
            case 3:
                state = R.drawable.device_state_group;
                info = "";
                break;
            default:
                state = item.connection == 2 ? R.drawable.device_state_online
                        : item.connection == 1 ? R.drawable.device_state_offline : R.drawable.device_state_unknown;
                info = item.deviceId + ", " + context.getString(item.connection == 2 ? R.string.devices_status_online
                        : item.connection == 1 ? R.string.devices_status_offline : R.string.devices_status_unknown);
                break;
        }
        holder.infoView.setText(info);
        holder.infoView.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        holder.stateView.setBackgroundResource(state);
        return view;
    }
}
