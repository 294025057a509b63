package ru.sylenix.assistant;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.remote.input.DialogClickListener;
import ui.AlertBuilder;
import devices.DeviceItem;
import app.chat.DialogButtonListener;
import app.fileops.FileEntry;
import listeners.ActivityActionListener;
import prefs.PreferencesUtils;
import ui.BaseActivity;

/**
 * One listener serves two screens: type 0 casts the target to DevicesActivity, and any other value
 * casts it to FileManActivity. The type must match the activity passed in, or the cast throws
 * ClassCastException on the first click.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final int type;
    public final BaseActivity target;

    public ListItemClickListener(BaseActivity activity, int type) {
        this.type = type;
        this.target = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch (type) {
            case 0:
                DevicesActivity activity = (DevicesActivity) target;
                DeviceItem item = (DeviceItem) activity.listView.getItemAtPosition(i);
                // A position with no item, such as a header or footer, is ignored.
                if (item != null) {

                    // Types 0 and 1 open the entry. It becomes the new root, paging is cleared,
                    // and the list is requested again for that root.
                    if (item.type == 0 || item.type == 1) {
                        // a search closes: an entry opened from its results shows all it holds
                        activity.closeSearch(activity.searchBar);
                        activity.rootId = item.id;
                        activity.groupName = item.name;
                        activity.canAdd = item.isFolder || item.isGroup;
                        activity.pagingActive = false;
                        activity.sendListRequest(activity.rootId);
                    }
                    // Type 3 keeps the current root and sends the item id as the page position.
                    if (item.type == 3) {
                        activity.selectedPosition = item.id;
                        activity.adapter.searchMode = activity.searchActive;
                        activity.sendPagedRequest(activity.rootId, activity.selectedPosition, false);
                        activity.setMode(1, false);
                        activity.updateTitle();
                    }
                    if (item.type == 4) {
                        // Remote control is started only for connection state 2. Any other state
                        // just shows the unavailable status text.
                        if (item.connection == 2) {
                            SharedPreferences prefs = PreferencesUtils.getPreferences(activity.getApplicationContext());
                            // The confirmation dialog shows unless "showConnectDialog" has been
                            // stored as false. A missing key counts as true.
                            if (prefs.getBoolean("showConnectDialog", true)) {
                                LayoutInflater inflater = activity.getLayoutInflater();
                                View dialogLayout = inflater.inflate(R.layout.dialog_checkbox_layout, null);
                                CheckBox cbox = (CheckBox) dialogLayout.findViewById(R.id.alertCheckBox);
                                TextView tview = (TextView) dialogLayout.findViewById(R.id.alertMessage);

                                AlertBuilder builder = new AlertBuilder(activity);
                                tview.setText("");
                                tview.setHeight(25);
                                cbox.setOnCheckedChangeListener(new ActivityActionListener(activity, 4));
                                // The resource string takes the device name as its format
                                // argument.
                                String txt = String.format(AstUtils.getResString(R.string.remote_control_confirm), item.name);
                                builder.params.message = txt;
                                builder.params.view = dialogLayout;

                                builder.setPositiveButton(android.R.string.yes, new DialogClickListener(item, 2));
                                builder.setNegativeButton(android.R.string.no, new DialogButtonListener(3));
                                builder.create().show();
                            } else AstUtils.startRemoteControl(activity, item.result);
                        } else AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.rc_unavail4cannot_connect2unsupported_mode));
                    }
                }
                break;
            default:
                FileManActivity fileManActivity = (FileManActivity) target;
                FileEntry entry = (FileEntry) fileManActivity.fileList.getItemAtPosition(i);
                if (entry != null) {
                    // The ".." entry is checked first, so a parent row is never handled by the
                    // state checks below.
                    if (entry.label.equals("..")) {
                        fileManActivity.goUp();
                        break;
                    }
                    if (entry.state == 1) {
                        // A drive root is built from the first character of the name, so "C" gives
                        // "C:\". An empty name would throw here.
                        fileManActivity.listDirectory(entry.name.charAt(0) + ":\\");
                        break;
                    }
                    if (entry.state == 2) {
                        // The network stack is cleared before the top network level is listed.
                        fileManActivity.networkStack.clear();
                        fileManActivity.listDirectory("Сеть");
                        break;
                    }
                    if (entry.state == 5) {
                        // A negative usage value is replaced with a fixed constant before the node
                        // is loaded.
                        if (entry.netResource.dwUsage < 0) {
                            entry.netResource.dwUsage = 2147483650L;
                        }
                        fileManActivity.loadNetworkNode(entry.netResource);
                        break;
                    }
                    if (entry.state == 6) {
                        fileManActivity.listDirectory(entry.label);
                        break;
                    }
                    // Other directories open by full path. Plain files fall through and do
                    // nothing.
                    if (entry.directory) {
                        fileManActivity.listDirectory(entry.fullPath);
                        break;
                    }
                }
                break;
        }
    }
}
