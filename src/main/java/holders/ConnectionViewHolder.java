package holders;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/** The views of one row of the connections list (ConnectionsAdapter). */
public final class ConnectionViewHolder {
    public TextView titleView;
    public TextView infoView;
    public ImageView stateIcon;
    public Button chatButton;
    public Button closeButton;
    public Button pauseButton;
    public Button powerButton;
    public Button logButton;
    public Button sysInfoButton;
    public Button fileManagerButton;
    public Button desktopButton;
    public TextView pausedLabel;
}
