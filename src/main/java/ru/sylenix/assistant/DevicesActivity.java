package ru.sylenix.assistant;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Timer;

import app.core.AccountData;
import app.core.Connection;
import app.input.ActionHandler;
import devices.DeviceItem;
import devices.DeviceListAdapter;
import ui.AlertBuilder;
import ui.AppAlertDialog;
import ui.AlertParams;
import ui.BaseActivity;

/**
 * The device book of the signed-in account: its groups and devices from the ID server
 * (func 19; 24/54 the groups of an entry), a group opens in place, search narrows the list, a
 * device online can be connected to, a device card (DeviceActivity) is viewed, added or edited,
 * and a message goes to the account's administrator (func 18).
 */
public class DevicesActivity extends BaseActivity {
    // rows of one page; a longer list ends with a "next page" row
    public static final int PAGE_SIZE = 50;

    public static DevicesActivity instance;
    public static int resumedCount;
    public static MessageHandler handler;

    public ListView listView;
    public DeviceListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    public View backButton;
    public View searchBar;
    public EditText searchInput;
    public TextView emptyView;
    public View addButton;
    // the group shown (0 = the top of the book) and its name
    public int rootId = 0;
    public String groupName = "";
    // the first row of the page shown
    public int selectedPosition = 0;
    public boolean canAdd = true;
    public boolean pagingActive = false;
    public boolean searchActive = false;
    public String listRequestId = "";
    public Timer pollTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_devices);
        AstUtils.applyWindowStyle(this, R.string.devices_title, true);

        listView = findViewById(R.id.devices_list);
        refreshLayout = findViewById(R.id.devices_refresh);
        backButton = findViewById(R.id.devices_back);
        searchBar = findViewById(R.id.devices_search_bar);
        searchInput = findViewById(R.id.devices_search_text);
        emptyView = findViewById(R.id.devices_empty);
        addButton = findViewById(R.id.devices_add);

        adapter = new DeviceListAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new ListItemClickListener(this, 0));
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceItem item = (DeviceItem) listView.getItemAtPosition(position);
                if (item == null || item.type != 4) {
                    return false;
                }
                showItemDialog(item);
                return true;
            }
        });
        refreshLayout.setOnRefreshListener(new ActionHandler(this, 2));
        backButton.setOnClickListener(new DevicesClickListener(this, 3));
        findViewById(R.id.devices_search_close).setOnClickListener(new DevicesClickListener(this, 1));
        emptyView.setOnClickListener(new DevicesClickListener(this, 0));
        addButton.setOnClickListener(new DevicesClickListener(this, 2));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adapter.setQuery(s.toString());
            }
        });

        handler = new MessageHandler(this, 19);
        AstUtils.handlers[2] = handler;
        setMode(0, false);
        sendListRequest(rootId);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedCount++;
        // the states of the devices are asked again every 30 s while the list is shown
        pollTimer = new Timer();
        pollTimer.schedule(new MaintenanceTimerTask(1), 30000L, 30000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumedCount--;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (AstUtils.handlers[2] == handler) {
            AstUtils.handlers[2] = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.devices_menu_search);
        menu.add(0, 2, 0, R.string.devices_menu_refresh);
        menu.add(0, 3, 0, R.string.devices_menu_feedback);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (backButton.getVisibility() != View.GONE) {
                    refresh(backButton);
                } else {
                    finish();
                }
                return true;
            case 1:
                searchActive = true;
                adapter.searchMode = true;
                searchBar.setVisibility(View.VISIBLE);
                searchInput.requestFocus();
                adapter.setQuery(searchInput.getText().toString());
                return true;
            case 2:
                refreshLayout.setRefreshing(true);
                reload(false);
                return true;
            case 3:
                showEditDialog(1, "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (searchActive) {
            closeSearch(searchBar);
        } else if (backButton.getVisibility() != View.GONE) {
            refresh(backButton);
        } else {
            super.onBackPressed();
        }
    }

    /** The back button returns to the top of the book; any other view reloads what is shown. */
    public void refresh(View view) {
        if (view == backButton) {
            rootId = 0;
            groupName = "";
            canAdd = true;
            pagingActive = false;
            sendListRequest(rootId);
            return;
        }
        reload(false);
    }

    public void closeSearch(View view) {
        searchActive = false;
        adapter.searchMode = false;
        searchInput.setText("");
        searchBar.setVisibility(View.GONE);
        adapter.setQuery("");
    }

    public void onClick(View view) {
        if (view.getId() == R.id.devices_add) {
            showAddDialog();
        }
    }

    /** Asks the list again: the same page of the same group. */
    public void reload(boolean fromSwipe) {
        if (pagingActive) {
            sendPagedRequest(rootId, selectedPosition, fromSwipe);
        } else {
            sendListRequest(rootId);
        }
    }

    /** Asks the ID server for the first page of group rootId (0 = the top). */
    public void sendListRequest(int rootId) {
        this.rootId = rootId;
        selectedPosition = 0;
        pagingActive = false;
        setMode(rootId == 0 ? 0 : 1, searchActive);
        updateTitle();
        requestList(rootId, -1);
    }

    /** Asks the ID server for group rootId from row position on. */
    public void sendPagedRequest(int rootId, int position, boolean quiet) {
        this.rootId = rootId;
        pagingActive = position > 0;
        requestList(rootId, position);
    }

    private void requestList(int root, int position) {
        AccountData account = AppState.account;
        String request = AstUtils.buildTaggedField(account.accessToken, 1, false)
                + AstUtils.buildTaggedField(account.refreshToken, 2, false)
                + AstUtils.buildTaggedField(String.valueOf(root), 3, position < 0)
                + (position < 0 ? "" : AstUtils.buildTaggedField(String.valueOf(position), 4, true));
        listRequestId = AstUtils.generateGuid();
        if (!AstUtils.callIdSrvFunc(19, request, listRequestId)) {
            AstUtils.sendErrorRes(19);
        }
    }

    /** mode 0: the top of the book; 1: inside a group or on a later page (the back button shows). */
    public void setMode(int mode, boolean searching) {
        backButton.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        searchActive = searching;
        adapter.searchMode = searching;
        searchBar.setVisibility(searching ? View.VISIBLE : View.GONE);
        addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
    }

    public void updateTitle() {
        String title = groupName == null || groupName.isEmpty() ? getString(R.string.devices_title) : groupName;
        if (pagingActive) {
            title = title + " (" + getString(R.string.devices_from_row, selectedPosition + 1) + ")";
        }
        setTitle(title);
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    /** Opens the card of a device: an entry of the book, or a new one (id 0) to add. */
    public void openDevice(DeviceItem item) {
        if (item.id == 0 && item.rootId == 0) {
            item.rootId = rootId;
        }
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("deviceMode", item.locked ? 0 : 1);
        intent.putExtra("deviceInfo", item);
        startActivity(intent);
    }

    /** A message to the administrator of the account (func 18); code tells what it is about. */
    public void showEditDialog(int code, String text) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        input.setText(text);
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(code == 0 ? R.string.devices_request_title : R.string.devices_feedback_title);
        builder.params.view = input;
        builder.setPositiveButton(R.string.devices_feedback_send, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AppAlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FeedbackSendListener(this, input, code, dialog));
    }

    /** Add a device to the book oneself, or ask the administrator to add it. */
    public void showAddDialog() {
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.devices_add_title);
        builder.params.message = getString(R.string.devices_add_message);
        builder.setPositiveButton(R.string.devices_add_self, null);
        builder.setNegativeButton(R.string.devices_add_request, null);
        AppAlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new AddDeviceClickListener(this, dialog, 1));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new AddDeviceClickListener(this, dialog, 0));
    }

    /** A device of the list: its card, the groups it can be put in, or a message about it. */
    public void showItemDialog(DeviceItem item) {
        AlertBuilder builder = new AlertBuilder(this);
        AlertParams params = builder.params;
        params.title = item.name;
        params.message = item.deviceId;
        builder.setPositiveButton(R.string.devices_card, null);
        builder.setNegativeButton(R.string.devices_report, null);
        AppAlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.devices_groups), new DialogClickListener(this, item, 0));
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            openDevice(item);
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            showEditDialog(2, item.name + " (" + item.deviceId + "): ");
        });
    }

    /** Answers of the ID server (what = func) and the poll (1101). */
    public void onHandlerMessage(Message msg) {
        Bundle data = msg.getData();
        int resultCode = data.getInt("resultCode");
        String resultData = data.getString("resultData", "");
        String resultMessage = data.getString("resultMessage", "");
        switch (msg.what) {
            case 1101:
                if (!refreshLayout.isRefreshing()) {
                    reload(true);
                }
                break;
            case 19:
            case 24:
            case 54: {
                refreshLayout.setRefreshing(false);
                if (resultCode != 0) {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                    break;
                }
                ArrayList<DeviceItem> list = new ArrayList<>();
                for (String record : resultData.split("\u0003")) {
                    if (record.isEmpty()) {
                        continue;
                    }
                    DeviceItem item;
                    if (msg.what == 19) {
                        item = DeviceItem.fromRecord(record);
                    } else {
                        // a group: id, name, parent[, devices]
                        String[] f = record.split("\u0002", -1);
                        item = DeviceItem.fromRecord("0\u0002" + f[0] + "\u0002" + (f.length > 1 ? f[1] : ""));
                        item.extended = msg.what == 54;
                        if (item.extended && f.length > 3) {
                            item.name = item.name + " (" + f[3] + ")";
                        }
                    }
                    item.rootId = rootId;
                    item.position = selectedPosition + list.size();
                    list.add(item);
                }
                if (list.size() > PAGE_SIZE) {
                    list.subList(PAGE_SIZE, list.size()).clear();
                    DeviceItem next = new DeviceItem();
                    next.type = 3;
                    next.id = selectedPosition + PAGE_SIZE;
                    next.rootId = rootId;
                    next.name = getString(R.string.devices_next_page);
                    list.add(next);
                }
                adapter.setItems(list);
                emptyView.setText(groupName == null || groupName.isEmpty() ? getString(R.string.devices_empty)
                        : getString(R.string.devices_empty_group, groupName));
                addButton.setVisibility(canAdd ? View.VISIBLE : View.GONE);
                break;
            }
            case 18:
                if (resultCode == 0) {
                    AstUtils.sendResNotice(R.string.devices_feedback_sent);
                } else {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                }
                break;
            default:
                break;
        }
    }
}
