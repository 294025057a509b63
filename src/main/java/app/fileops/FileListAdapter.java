/*
 * Supplies the file manager's rows. Entries are added one by one, put in order by sortEntries with
 * a FileComparator built from sortType and sortAscending, and each row is inflated fresh on every
 * getView call. A row's checkbox state is restored from the active selection list. Its listeners
 * route checks to CheckBoxListener, icon taps to FileClickListener, the arrow to ClickDispatcher
 * code 0 and the ".." row to ClickHandler code 2, and all of them reach back through the shared
 * adapter to its activity.
 */
package app.fileops;

import app.core.FileManagerSettings;
import app.core.ClickHandler;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import views.FileRowHolder;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.FileManActivity;
import ru.sylenix.assistant.R;

/**
 * Adapter for the file list. localSelection and remoteSelection start null and must be set before
 * getView runs. In local mode checked paths are held in localSelection, otherwise in
 * remoteSelection.
 */
public final class FileListAdapter extends BaseAdapter {
    /**
     * Assigned from outside; the row listeners call it, so it must be set before rows are tapped.
     */
    public FileManActivity activity;
    public final Context context;
    public ArrayList<String> localSelection;
    public ArrayList<String> remoteSelection;
    public boolean localMode = true;
    /**
     * Holds FileEntry objects; list positions are display positions.
     */
    public final ArrayList entries = new ArrayList();
    /**
     * 0 sorts by name, 1 by size and 2 by date; other values make every pair compare equal.
     */
    public int sortType = 0;
    public boolean sortAscending = true;

    public final void addEntry(FileEntry entry) {
        this.entries.add(entry);
    }

    public final void sortEntries() {
        AstUtils.log("D", "Sort filelist, type = " + this.sortType + " asc=" + this.sortAscending);
        Collections.sort(this.entries, new FileComparator(this.sortType, this.sortAscending));
    }

    public FileListAdapter(Context context) {
        this.context = context;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.entries.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        return this.entries.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        // The position doubles as the id, so ids follow the current sort order.
        return position;
    }

    @Override // android.widget.Adapter
    public final View getView(int pos, View convertView, ViewGroup parent) {
        boolean isNetworkNode;
        FileEntry entry = (FileEntry) this.entries.get(pos);
        // convertView is not reused, so each row starts from a newly inflated layout and needs no
        // reset of earlier state.
        FileRowHolder holder = new FileRowHolder();
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        View view;
        try {
            view = inflater.inflate(R.layout.file_item, (ViewGroup) null);
            view.setPressed(false);
            view.setActivated(false);
        } catch (NullPointerException e) {
            Log.w(e.getMessage(), e);
            return null;
        }
        holder.checkBox = (CheckBox) view.findViewById(R.id.fc_checkbox);
        holder.nameView = (TextView) view.findViewById(R.id.fc_filename);
        holder.sizeView = (TextView) view.findViewById(R.id.fc_filesize);
        holder.dateView = (TextView) view.findViewById(R.id.fc_filedate);
        holder.iconView = (ImageView) view.findViewById(R.id.fc_icon);
        holder.arrowView = (ImageView) view.findViewById(R.id.fc_arrowview);
        holder.rowLayout = (RelativeLayout) view.findViewById(R.id.file_manager_row_layout);
        view.setTag(holder);
        String name = entry.label;
        String filePath = entry.fullPath;
        ((TextView) holder.nameView).setText(name);
        // States 1 and 2 mark special folders: no size, hidden date and checkbox, and a locked or
        // network folder icon.
        boolean isSpecial = entry.state == 1 || entry.state == 2;
        NetResource netResource = entry.netResource;
        if (netResource != null) {
            long displayType = netResource.dwDisplayType;
            // Display types 1, 2 and 6 are network nodes, which get no date or checkbox.
            isNetworkNode = displayType == 1 || displayType == 6 || displayType == 2;
        } else {
            isNetworkNode = false;
        }
        // Rows that will show no date get their name centred vertically.
        if (isSpecial || name.equals("..") || isNetworkNode || netResource != null) {
            ((RelativeLayout.LayoutParams) ((TextView) holder.nameView).getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        }
        if (entry.directory || isSpecial || netResource != null) {
            ((TextView) holder.sizeView).setText("");
        } else {
            String sizeText;
            if (FileManagerSettings.fileSizeInBytes) {
                // exact byte count with space-separated thousands
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                symbols.setGroupingSeparator(' ');
                // For example, a size of 1234567 shows as "1 234 567" followed by the bytes
                // suffix.
                sizeText = new DecimalFormat("#,###", symbols).format((double) entry.size) + AstUtils.getResString(R.string.fm_bytes);
            } else {
                sizeText = AstUtils.formatFileSize(entry.size);
            }
            ((TextView) holder.sizeView).setText(sizeText);
        }
        if (isSpecial || name.equals("..") || isNetworkNode || netResource != null) {
            ((TextView) holder.dateView).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) holder.dateView).setText(AstUtils.formatDate(entry.modified, "dd.MM.yyyy HH:mm:ss"));
        }
        // Matches isSelectable except that network nodes also lose the checkbox, so only checkable
        // rows show one.
        if (name.equals("..") || isSpecial || entry.state == 4 || isNetworkNode) {
            ((CheckBox) holder.checkBox).setVisibility(View.INVISIBLE);
        }
        boolean isDirectory = entry.directory;
        // Icons are set in priority order: later steps for locked entries and net resources
        // replace the one chosen here.
        if (isSpecial && !name.equals("Сеть")) {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_locked_24dp);
        } else if (isSpecial && name.equals("Сеть")) {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_network_24dp);
        } else if (name.equals("..")) {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_upward_24dp);
        } else if (isDirectory) {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_24dp);
        } else {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_file_24dp);
        }
        // Entries marked locked show the access-denied icon only on API levels above 23.
        if (entry.locked && Build.VERSION.SDK_INT > 23) {
            ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_access_denied_24dp);
        }
        // A net resource's display type picks the final icon; other types get the share icon
        // unless the row is "..".
        if (netResource != null) {
            int displayType = (int) netResource.dwDisplayType;
            if (displayType == 1) {
                ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_computer_network_24dp);
            } else if (displayType == 2) {
                ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_network_share_24dp);
            } else if (displayType == 6) {
                ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_folder_network_24dp);
            } else if (!name.equals("..")) {
                ((ImageView) holder.iconView).setBackgroundResource(R.drawable.ic_network_share_24dp);
            }
        }
        // The checked state is set before the CheckBoxListener is attached below, so restoring it
        // does not fire the listener or change the selection lists.
        if (this.localMode) {
            ((CheckBox) holder.checkBox).setChecked(this.localSelection.contains(filePath));
        } else {
            ((CheckBox) holder.checkBox).setChecked(this.remoteSelection.contains(filePath));
        }
        // The ".." row shows its arrow and takes taps on the whole row; other rows hide the
        // arrow's container entirely.
        if (name.equals("..")) {
            ((View) ((ImageView) holder.arrowView).getParent()).setVisibility(View.VISIBLE);
            ((RelativeLayout) holder.rowLayout).setClickable(true);
            ((RelativeLayout) holder.rowLayout).setOnClickListener(new ClickHandler(this, entry, 2));
        } else {
            ((View) ((ImageView) holder.arrowView).getParent()).setVisibility(View.GONE);
        }
        // The ".." row shows only its upward icon and arrow, without the label.
        if (name.equals("..")) {
            ((TextView) holder.nameView).setVisibility(View.INVISIBLE);
        }
        ((CheckBox) holder.checkBox).setOnCheckedChangeListener(new CheckBoxListener(entry, this, holder));
        ((ImageView) holder.iconView).setOnClickListener(new FileClickListener(entry, this, holder));
        ((ImageView) holder.arrowView).setOnClickListener(new ClickDispatcher(this, 0));
        return view;
    }
}
