package devices;

import android.view.View;
import android.widget.TextView;

/** The views of one row of the device book (DeviceListAdapter). */
public final class DeviceRowHolder {
    public TextView nameView;
    public TextView infoView;
    public View stateView;
}
