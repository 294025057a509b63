package app.connections;

import androidx.core.content.res.ResourcesCompat;

import holders.ConnectionViewHolder;

import ru.sylenix.assistant.AppState;
import app.core.Seance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ConnectionsListActivity;
import ru.sylenix.assistant.SessionActions;
import ru.sylenix.assistant.R;

/**
 * Holds ConnectionEntry rows. The constructor does not set activity, so it must be assigned before
 * any button that opens a screen or the remote desktop is clicked.
 */
public final class ConnectionsAdapter extends BaseAdapter {
    public ConnectionsListActivity activity;
    public final Context context;
    public final ArrayList connections;

    public ConnectionsAdapter(Context context) {
        this.connections = new ArrayList();
        this.context = context;
    }

    public final int getCount() {
        return this.connections.size();
    }

    public final Object getItem(int position) {
        return this.connections.get(position);
    }

    /**
     * Ids are positions, so they shift when a row is removed.
     */
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Always inflates a new row and holder, and ignores the recycled view argument.
     */
    public final View getView(int n, View v, ViewGroup vg) {
        ConnectionViewHolder holder = new ConnectionViewHolder();
        v = null;
        ConnectionEntry entry = (ConnectionEntry) this.connections.get(n);
        v = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.connection_row, (ViewGroup) v);
        holder.titleView = v.findViewById(R.id.connection_title);
        holder.stateIcon = v.findViewById(R.id.connection_state_icon);
        holder.infoView = v.findViewById(R.id.connection_info);
        holder.chatButton = v.findViewById(R.id.connection_chat_button);
        holder.closeButton = v.findViewById(R.id.connection_close_button);
        holder.pauseButton = v.findViewById(R.id.connection_pause_button);
        holder.powerButton = v.findViewById(R.id.connection_power_button);
        holder.logButton = v.findViewById(R.id.connection_log_button);
        holder.sysInfoButton = v.findViewById(R.id.connection_sysinfo_button);
        holder.fileManagerButton = v.findViewById(R.id.connection_files_button);
        holder.desktopButton = v.findViewById(R.id.connection_desktop_button);
        holder.pausedLabel = v.findViewById(R.id.connection_paused_label);
        v.setTag(holder);
        String hwid = entry.hwid;
        boolean connected = entry.connected;
        String displayName = entry.displayName;
        // The title is the hwid alone or "name (hwid)", e.g. "Office (123 456)". A live session's
        // own title replaces both.
        String title = hwid;
        if (displayName != null && !displayName.isEmpty()) {
            title = displayName + " (" + hwid + ")";
        }
        int seanceIndex = AstService.seances.getIndex(hwid);
        if (seanceIndex > -1) {
            title = AstService.seances.get(seanceIndex).getTitle();
        }
        holder.titleView.setText(title);
        holder.chatButton.setOnClickListener(new ConnectionActionListener(this, entry, 0));
        holder.closeButton.setOnClickListener(new ConnectionActionListener(this, entry, 1));
        holder.pauseButton.setOnClickListener(new ConnectionActionListener(this, entry, 2));
        holder.powerButton.setOnClickListener(new ConnectionActionListener(this, entry, 3));
        holder.sysInfoButton.setOnClickListener(new ConnectionActionListener(this, entry, 4));
        holder.logButton.setOnClickListener(new ConnectionActionListener(this, entry, 5));
        holder.fileManagerButton.setOnClickListener(new ConnectionActionListener(this, entry, 6));
        holder.desktopButton.setOnClickListener(new ConnectionActionListener(this, entry, 7));
        if (AstUtils.isAndroidBuild(entry.mode)) {
            // Visibility 8 (GONE) also frees the button's space in the row.
            holder.powerButton.setVisibility(View.GONE);
        }

        // Each action button gets a fifth of the width left after a 25 px margin.
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (AppState.displaySize.x - 25) / 5, AstUtils.appContext.getResources().getDisplayMetrics());
        // Unit 0 is pixels, so applyDimension returns the value unchanged. With integer division,
        // a displaySize.x of 1080 gives (1080 - 25) / 5 = 211 px. Height -2 is wrap content.
        holder.desktopButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.fileManagerButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.chatButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.sysInfoButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.pauseButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.powerButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.logButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Shows the state label and the creation time as HH:mm in the default locale.
        String prefix = AstUtils.getResString(connected ? R.string.conn_incoming : R.string.conn_outgoing) + ", "
                + AstUtils.getResString(R.string.conn_started) + ": "
                + new SimpleDateFormat("HH:mm").format(entry.createdAt);
        holder.infoView.setText(prefix);

        Resources resources = context.getResources();
        Drawable draw = ResourcesCompat.getDrawable(resources, R.drawable.ic_conn_chat, null);
        holder.chatButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, draw, null, null);
        if (connected) {
            // The pause icon follows entry.checked, which the pause action sets to the new paused
            // state.
            if (entry.checked) {
                holder.pauseButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_conn_resume, null), null, null);
            } else {
                holder.pauseButton.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_conn_pause, null), null, null);
            }
        } else {
            holder.pauseButton.setVisibility(View.GONE);
        }
        if (connected) {
            holder.powerButton.setVisibility(View.GONE);
        }
        if (!connected) {
            holder.logButton.setVisibility(View.GONE);
        }
        if (connected) {
            holder.stateIcon.setBackgroundResource(R.drawable.conn_state_incoming);
        } else {
            holder.stateIcon.setBackgroundResource(R.drawable.conn_state_outgoing);
        }

        int rowSeanceIndex = AstService.seances.findIndex(entry.hwid, true);
        // Connected rows never show system info, file manager or desktop. Neither do rows with no
        // session from findIndex(hwid, true). A second lookup with false still labels the pause
        // button and hides chat when it is not allowed.
        if (connected || rowSeanceIndex < 0) {
            holder.sysInfoButton.setVisibility(View.GONE);
            holder.fileManagerButton.setVisibility(View.GONE);
            holder.desktopButton.setVisibility(View.GONE);
            rowSeanceIndex = AstService.seances.findIndex(entry.hwid, false);
            if (rowSeanceIndex > -1) {
                if (!AstService.seances.get(rowSeanceIndex).paused) {
                    holder.pauseButton.setText(R.string.conn_pause);
                } else {
                    holder.pauseButton.setText(R.string.conn_resume);
                }
            }
            if (rowSeanceIndex > -1 && !AstService.seances.get(rowSeanceIndex).state.chatAllowed) {
                holder.chatButton.setVisibility(View.GONE);
            }
        } else {
            // rowSeanceIndex is non-negative here. A feature shows only if its mode is not 2 and its
            // flag in AppState is enabled.
            Seance seance = AstService.seances.get(rowSeanceIndex);
            if (seance.state.mInfo == 2 || !AppState.flags.sysInfoEnabled) {
                holder.sysInfoButton.setVisibility(View.GONE);
            }
            if (seance.state.mFileTransfer == 2 || !AppState.flags.mTransferFiles) {
                holder.fileManagerButton.setVisibility(View.GONE);
            }
            if (seance.state.mFullControl == 2 || !AppState.flags.mRemoteDesktop) {
                holder.desktopButton.setVisibility(View.GONE);
            }
            if (seance.state.mPower == 2 || !AppState.flags.powerEnabled) {
                holder.powerButton.setVisibility(View.GONE);
            }
            // The animation restarts on every bind, since each row is newly inflated.
            if (seance.paused) {
                holder.pausedLabel.setVisibility(View.VISIBLE);
                holder.pausedLabel.startAnimation(AnimationUtils.loadAnimation(AstUtils.appContext, ru.sylenix.assistant.R.anim.blink));
            } else {
                holder.pausedLabel.setVisibility(View.GONE);
            }
            // Sessions whose version is in the isLegacyRange range get neither desktop nor chat.
            if (AstUtils.isLegacyRange((int) seance.clientBuild)) {
                holder.desktopButton.setVisibility(View.GONE);
                holder.chatButton.setVisibility(View.GONE);
            }
            if (!seance.state.chatAllowed || !AppState.flags.chatEnabled) {
                holder.chatButton.setVisibility(View.GONE);
            }
        }
        // Visibility 4 (INVISIBLE) hides the icon but keeps its space in the layout.
        holder.stateIcon.setVisibility(View.INVISIBLE);
        return v;
    }

    /**
     * Matches hwids with spaces removed, so "123 456" equals "123456". Only the first match is
     * removed, and the caller must call notifyDataSetChanged.
     */
    public final void removeConnection(String hwid) {
        ArrayList list = this.connections;
        int size = list.size();
        int i = 0;
        while (i < size) {
            Object obj = list.get(i);
            i++;
            ConnectionEntry entry = (ConnectionEntry) obj;
            if (entry.hwid.replace(" ", "").equals(hwid.replace(" ", ""))) {
                list.remove(entry);
                // Stopping here is required: size is cached, so continuing after a removal would
                // index past the shortened list.
                break;
            }
        }
    }

    /**
     * desktopBusy is one flag for all sessions. A paused session clears it. Otherwise it is set
     * before opening a started desktop or sending the start command. While it or desktopPending is
     * set, clicks only show a status message.
     */
    public final void requestSession(String hwid) {

        int seanceId = AstService.seances.findIndex(hwid, true);
        if (seanceId < 0) {
            AstUtils.sendStatusNotice(0, "Error, connection not found");
            return;
        }
        Seance seance = AstService.seances.get(seanceId);

        if (!seance.checkAccess(3)) {
            return;
        }

        if (seance.paused) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
            AstService.seances.desktopBusy = false;
            return;
        }

        if (!seance.desktopPending && !AstService.seances.desktopBusy) {
            AstService.seances.desktopBusy = true;
            if (seance.desktopStarted) {
                // Versions passing isAndroidBuild get system pack 666 before the desktop opens.
                if (AstUtils.isAndroidBuild((int) AstService.seances.get(seanceId).clientBuild)) {
                    AstUtils.sendQuasaVex(hwid, new byte[1], 666, false);
                }
                SessionActions.openRemoteDesktop(seanceId, activity, 0);
            } else {
                // Mode 1 also marks the request pending. The task command is sent in every mode.
                if (seance.state.mFullControl == 1) {
                    seance.desktopPending = true;
                    AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                }
                AstUtils.sendTaskCommand((String) seance.pair.hwid, "{F886827F-12E8-4D32-9D0A-4C273C3C4289}", seance.state.mFullControl);
            }
        } else {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
        }
    }
}
