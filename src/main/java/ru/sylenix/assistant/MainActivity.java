package ru.sylenix.assistant;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;

import app.core.Connection;
import app.core.Seance;
import prefs.PreferencesUtils;
import ui.AlertBuilder;
import ui.AlertParams;

/**
 * The main screen: this device's ID and access password, the state of the service, the ID of a
 * device to connect to (with the history of the last ones), the buttons of the connections, the
 * devices of the account, the sign-in and the settings. It also captures the screen of this device
 * for a peer that opened its desktop, and shows the notifications of the app.
 */
public class MainActivity extends LockableActivity {
    public static final String DESKTOP_MODULE = "{F886827F-12E8-4D32-9D0A-4C273C3C4289}";
    public static final int REQUEST_SCREEN_CAPTURE = 1001;
    public static final String EVENTS_CHANNEL_ID = "assistant_events";

    public static MainActivity instance;
    public static int resumedCount;
    public static boolean captureRunning;
    public static MediaProjection mediaProjection;
    public static Intent projectionData;
    public static int projectionResultCode;
    /** The handler of the main screen (also AstUtils.handlers[0] and [1]). */
    public static MainActivityHandler messageHandler;

    public Button connectButton;
    public View historyButton;
    public AutoCompleteTextView hwidInput;
    public ImageView logoImage;
    public View infoLayout;
    public View infoSeparator;
    public View mainButtonsLayout;
    public TextView infoTextView;
    public TextView deviceIdText;
    public TextView passwordText;
    public TextView statusText;
    public Button connectionsButton;
    public Button devicesButton;
    public Button loginButton;
    public Button settingsButton;
    public BusyIndicator busyIndicator;
    public HwidHistory hwidHistory;
    /** Handler of the screen capture thread (ActivityWorkerThread 0). */
    public Handler mainHandler;
    public Timer deviceConnWaitTimer;
    public MediaProjectionManager projectionManager;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public int captureWidth;
    public int captureHeight;
    public int screenDensity;
    public RestrictionsManager restrictionsManager;
    public boolean showNews;
    // the seance whose desktop request waits for the user's consent to the capture (-1 none)
    public int captureSeanceId = -1;
    public final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    public MainActivity() {
        super(1);
    }

    /** The progress of the sign-in. */
    public static final class BusyIndicator {
        public final View view;

        public BusyIndicator(View view) {
            this.view = view;
        }

        public void update(boolean busy) {
            view.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    /** The IDs connected to before ("ID" or "ID - name"), newest first, kept in the settings. */
    public static final class HwidHistory {
        public static final int MAX_ITEMS = 20;
        public final ArrayList<String> items = new ArrayList<>();
        public final SharedPreferences prefs;
        public final AutoCompleteTextView view;

        public HwidHistory(SharedPreferences prefs, AutoCompleteTextView view) {
            this.prefs = prefs;
            this.view = view;
        }

        public void load() {
            items.clear();
            for (String item : prefs.getString("hwidHistory", "").split("\u0003")) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
            view.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(items)));
        }

        public void save() {
            while (items.size() > MAX_ITEMS) {
                items.remove(items.size() - 1);
            }
            prefs.edit().putString("hwidHistory", String.join("\u0003", items)).apply();
            view.setAdapter(new ArrayAdapter<>(view.getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(items)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        // the screen's size before any capture: the connections list sizes its row buttons from it
        fillScreenSize(AppState.displaySize);

        messageHandler = new MainActivityHandler(this);
        AstUtils.handlers[0] = messageHandler;
        AstUtils.handlers[1] = messageHandler;

        logoImage = findViewById(R.id.main_logo);
        statusText = findViewById(R.id.main_status);
        deviceIdText = findViewById(R.id.device_id_text);
        passwordText = findViewById(R.id.device_password_text);
        hwidInput = findViewById(R.id.hwid_input);
        historyButton = findViewById(R.id.history_button);
        connectButton = findViewById(R.id.connect_button);
        busyIndicator = new BusyIndicator(findViewById(R.id.login_progress));
        infoLayout = findViewById(R.id.info_layout);
        infoSeparator = findViewById(R.id.info_separator);
        infoTextView = findViewById(R.id.info_text);
        mainButtonsLayout = findViewById(R.id.main_buttons);
        connectionsButton = findViewById(R.id.connections_button);
        devicesButton = findViewById(R.id.devices_button);
        loginButton = findViewById(R.id.login_button);
        settingsButton = findViewById(R.id.settings_button);

        SharedPreferences prefs = PreferencesUtils.getPreferences(this);
        hwidHistory = new HwidHistory(prefs, hwidInput);
        hwidHistory.load();
        hwidInput.setText(prefs.getString("lastHwid", ""));
        hwidInput.setThreshold(1);
        hwidInput.setOnDismissListener(new HwidDropdownListener(this));
        hwidInput.setOnClickListener(new EmptyTextClickListener(this));
        historyButton.setTag(0);

        connectionsButton.setOnClickListener(new MainClickListener(this, 0));
        connectButton.setOnClickListener(new MainClickListener(this, 1));
        historyButton.setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.menu_button).setOnClickListener(new MainClickListener(this, 1));
        findViewById(R.id.refresh_password_button).setOnClickListener(new MainClickListener(this, 2));
        devicesButton.setOnClickListener(new MainClickListener(this, 3));
        loginButton.setOnClickListener(new MainClickListener(this, 4));
        settingsButton.setOnClickListener(new MainClickListener(this, 5));
        findViewById(R.id.main_root).setOnTouchListener(new DeferredActivityAction(this, getApplicationContext(), this, 1));

        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
        // the thread whose handler (mainHandler) takes the captured frames
        new ActivityWorkerThread(this, 0).start();

        registerMainReceiver(new MainBroadcastReceiver(this, 0), new IntentFilter(AstService.ACTION_MEDIA_PROJECTION_STARTED));
        registerMainReceiver(new MainBroadcastReceiver(this, 1), new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerMainReceiver(new MainBroadcastReceiver(this, 2), screenFilter);
        if (restrictionsManager != null) {
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            if (restrictions != null && !restrictions.isEmpty()) {
                applyManagedConfiguration(restrictions, false);
            }
        }

        showNews = !prefs.getString("showedNews", "").equals(AstUtils.getAppVersionName(this));
        messageHandler.sendEmptyMessage(207);
        messageHandler.sendEmptyMessage(1118);
        startAstService();

        // the warning against fraud first (it goes on with the news or the permissions), else the news and the permissions
        if (FraudActivity.shouldShowFraud(this)) {
            messageHandler.sendEmptyMessageDelayed(1115, 300);
        } else {
            messageHandler.sendEmptyMessageDelayed(1116, 300);
            messageHandler.sendEmptyMessageDelayed(1114, 600);
        }
    }

    private void registerMainReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        receivers.add(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedCount++;
        AstUtils.handlers[0] = messageHandler;
        AstUtils.handlers[1] = messageHandler;
        setDeviceIdText(AppState.deviceId);
        updateAccountViews();
        refreshConnectionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumedCount--;
    }

    @Override
    public void onDestroy() {
        for (BroadcastReceiver receiver : receivers) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AstUtils.log("W", "unregisterReceiver: " + e.getMessage());
            }
        }
        receivers.clear();
        if (deviceConnWaitTimer != null) {
            deviceConnWaitTimer.cancel();
        }
        releaseResources(false);
        if (AstUtils.handlers[0] == messageHandler) {
            AstUtils.handlers[0] = null;
        }
        if (AstUtils.handlers[1] == messageHandler) {
            AstUtils.handlers[1] = null;
        }
        super.onDestroy();
    }

    /** The main screen stays (the service reports to it); Back only hides it. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    // ---- clicks ----

    /** The connect button, the history of IDs and the menu button. */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.connect_button) {
            connect();
        } else if (id == R.id.history_button) {
            if (Integer.valueOf(1).equals(historyButton.getTag())) {
                hwidInput.dismissDropDown();
                historyButton.setTag(0);
            } else {
                showHwidDropDown();
            }
        } else if (id == R.id.menu_button) {
            PopupMenu popupMenu = new PopupMenu(this, v);
            popupMenu.inflate(R.menu.menu_main);
            popupMenu.setOnMenuItemClickListener(new PopupMenuDispatcher(this, 1));
            popupMenu.show();
        }
    }

    /** Connects to the device whose ID is in the field. */
    public void connect() {
        String text = hwidInput.getText().toString();
        // a history entry is "ID - name"
        int dash = text.indexOf(" - ");
        if (dash >= 0) {
            text = text.substring(0, dash);
        }
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.length() != 9) {
            AstUtils.sendStatusError(0, getString(R.string.main_wrong_id));
            return;
        }
        String hwid = AstUtils.formatGroupedDigits(digits);
        if (AstUtils.equalsIgnoreSpaces(hwid, AppState.deviceId)) {
            AstUtils.sendStatusError(0, getString(R.string.main_own_id));
            return;
        }
        if (AstService.seances.indexOfEstablished(hwid, true) >= 0) {
            // already connected: its connection is in the list
            onConnectionClick(connectButton);
            return;
        }
        int pending = AstService.seances.indexOfPending(hwid, true);
        if (pending >= 0) {
            AstService.seances.delete(pending);
        }
        Seance seance = new Seance();
        seance.outgoing = true;
        seance.pair.hwid = hwid;
        int index;
        synchronized (AstService.seances) {
            AstService.seances.items.add(seance);
            index = AstService.seances.items.size() - 1;
        }
        AstUtils.log("", "Connect to " + hwid + ", Seances[" + index + "]");
        connectSeance(index);
    }

    /** Asks the ID server for the state of the device of the seance (answer: MainActivityHandler 480). */
    public void connectSeance(int seanceId) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null) {
            return;
        }
        String hwid = (String) seance.pair.hwid;
        setButtonEnabled(connectButton, false);
        AstUtils.log("D", ">> doConnectToDevice, seanceId = " + seanceId);
        seance.connectRequest = AstUtils.generateGuid();
        if (!AstUtils.callIdSrvFunc(21, "p1\u0002" + hwid + "\u0003" + AppState.deviceId, seance.connectRequest)) {
            Connection.onConnectionFailed(hwid, getString(R.string.main_offline), true, true);
            setButtonEnabled(connectButton, true);
        }
    }

    public void onConnectionClick(View v) {
        if (AstService.logic.isOnline()) {
            startActivity(new Intent(this, ConnectionsListActivity.class));
        }
    }

    /** A new access password (when the password is not a fixed one). */
    public void onUpdateClick(View v) {
        if (AppState.registered && AppState.mPasswordRules.mSetType != 2) {
            AppState.lastKey = AstUtils.generateRandomPassword();
            messageHandler.sendEmptyMessage(291);
        }
    }

    public void onDevicesClick(View v) {
        startActivity(new Intent(this, AppState.sessionActive ? DevicesActivity.class : LoginActivity.class));
    }

    public void onLoginClick(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onSettingsClick(View v) {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("showDesktopSettings", -1);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_connections) {
            onConnectionClick(null);
        } else if (id == R.id.menu_log) {
            startActivity(new Intent(this, LogActivity.class));
        } else if (id == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.menu_draw) {
            // drawing over the screen needs the overlay permission, as the cursor does
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                startService(new Intent(this, DrawService.class));
            }
        } else if (id == R.id.menu_exit) {
            stopAstService();
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---- what the screen shows ----

    public void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0F : 0.5F);
    }

    /** This device's ID (empty before the registration) and its access password. */
    public void setDeviceIdText(String deviceId) {
        deviceIdText.setText(deviceId == null || deviceId.isEmpty() ? getString(R.string.main_no_id) : deviceId);
        if (AppState.mPasswordRules.mSetType == 2) {
            passwordText.setText(R.string.main_fixed_password);
        } else {
            passwordText.setText(AppState.lastKey.isEmpty() || !AppState.registered ? "—" : AppState.lastKey);
        }
        statusText.setText(AppState.registered ? R.string.main_online : R.string.main_offline);
    }

    /** The sign-in button and the devices of the account. */
    public void updateAccountViews() {
        boolean signingIn = AppState.state == 10;
        busyIndicator.update(signingIn);
        if (AppState.sessionActive) {
            String name = AppState.account.userName;
            loginButton.setText(name == null || name.isEmpty() ? getString(R.string.titleLogoff) : name);
        } else {
            loginButton.setText(R.string.main_sign_in);
        }
        setButtonEnabled(loginButton, !signingIn);
        setButtonEnabled(devicesButton, AppState.sessionActive);
    }

    public static void refreshAccountMenu(MainActivity activity) {
        activity.updateAccountViews();
        activity.invalidateOptionsMenu();
    }

    /** The number of connections on the connections button. */
    public void updateConnectionInfo() {
        int count = AppState.connectionsAdapter.connections.size();
        connectionsButton.setText(count > 0 ? getString(R.string.main_connections_count, count) : getString(R.string.main_connections));
    }

    public void refreshConnectionsMenu() {
        updateConnectionInfo();
        setButtonEnabled(connectionsButton, AstService.logic.isOnline());
    }

    /** The licence of this device under its ID, once the server told it. */
    public void showStartupNotice() {
        String name = AppState.licenseInfo.licenseName == null ? "" : AppState.licenseInfo.licenseName;
        if (AppState.registered && !name.isEmpty()) {
            statusText.setText(getString(R.string.main_license, name));
        }
    }

    /** The lifetime of the access password has changed: its timer starts again. */
    public void restartPassLifetimeTimer() {
        if (AstService.instance != null) {
            AstService.instance.startPassLifetimeTimer();
        }
    }

    /** The connection with hwid is established. */
    public void setupDeviceCallback(String hwid) {
        AstUtils.log("", "Connected to " + hwid);
        hwidInput.dismissDropDown();
        hwidInput.setText(hwid);
        setButtonEnabled(connectButton, true);
    }

    public void showHwidDropDown() {
        hwidHistory.load();
        if (!hwidHistory.items.isEmpty()) {
            hwidInput.showDropDown();
            historyButton.setTag(1);
        }
    }

    /**
     * The peer of the seance asks for its password (or, autoOpen, for a Windows account):
     * the dialog closes by itself when it is not answered in time.
     */
    public void showSeance(int seanceId) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null || seance.removed) {
            return;
        }
        AlertBuilder builder = new AlertBuilder(this);
        AlertParams params = builder.params;
        params.cancelable = false;
        EditText input = new EditText(this);
        Dialog dialog;
        if (seance.autoOpen) {
            EditText domain = new EditText(this);
            input.setHint(R.string.main_win_user);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            domain.setHint(R.string.main_win_domain);
            domain.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(input);
            layout.addView(domain);
            builder.setTitle(R.string.main_win_title);
            params.message = seance.getFullTitle();
            params.view = layout;
            builder.setPositiveButton(android.R.string.ok,
                    new WindowsAccountClickListener(new String[1], input, new String[1], domain, seance, seanceId));
            builder.setNegativeButton(android.R.string.cancel, new SeanceDeleteListener(this, seance, seanceId, 0));
            dialog = builder.create();
            dialog.setOnShowListener(new InputFocusShowListener(this, input, seance, seanceId, 1));
        } else {
            input.setHint(R.string.main_password_hint);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setTitle(R.string.main_password_title);
            params.message = seance.getFullTitle();
            params.view = input;
            builder.setPositiveButton(android.R.string.ok, new InputSaveClickListener(new String[1], input, seance, seanceId));
            builder.setNegativeButton(android.R.string.cancel, new SeanceDeleteListener(this, seance, seanceId, 0));
            dialog = builder.create();
            dialog.setOnShowListener(new InputFocusShowListener(this, input, seance, seanceId, 0));
        }
        dialog.show();
    }

    /** A notification: kind 1 a chat message, 2 a message of the server, 3 what needs the user. */
    public void addNotification(String title, String text, int seanceId, int kind, Bundle extras, int notifId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(EVENTS_CHANNEL_ID,
                    getString(R.string.main_events_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, EVENTS_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent;
        if (kind == 1 && seanceId >= 0) {
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("seanceId", seanceId);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int id = notifId > 0 ? notifId : kind * 100 + Math.max(seanceId, 0);
        builder.setSmallIcon(kind == 1 ? android.R.drawable.stat_notify_chat : android.R.drawable.stat_sys_warning)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        try {
            manager.notify(id, builder.build());
        } catch (SecurityException e) {
            AstUtils.log("W", "addNotification: " + e.getMessage());
        }
    }

    /**
     * Managed configuration of the device owner: the ID server address ("idServerAddress",
     * "host:port"), the organisation to join ("orgToken") and the locks of the device card
     * ("legacyEdit", "secondListHidden"); a changed server restarts the service (restart).
     */
    public void applyManagedConfiguration(Bundle config, boolean restart) {
        AstUtils.log("I", "applyManagedConfiguration: " + config.keySet());
        SharedPreferences prefs = PreferencesUtils.getPreferences(this);
        AppState.restrictions.legacyEdit = config.getBoolean("legacyEdit", false);
        AppState.restrictions.secondListHidden = config.getBoolean("secondListHidden", false);
        boolean changed = false;
        String token = config.getString("orgToken", "");
        if (token != null && !token.isEmpty() && !token.equals(prefs.getString("mdmAddToOrgToken", ""))) {
            Connection.msOrgToken = token;
            changed = true;
        }
        String address = config.getString("idServerAddress", "");
        if (address != null && !address.isEmpty() && !address.equals(prefs.getString("prefIdServerAddress", ""))) {
            prefs.edit().putString("prefIdServerAddress", address).putBoolean("prefOwnIdServer", true).apply();
            AppState.loadSettings();
            changed = true;
        }
        if (restart && changed) {
            messageHandler.sendEmptyMessage(289);
        }
    }

    // ---- permissions, services ----

    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
        }
        if (AstUtils.needsAccessibilityService(this)) {
            startAccessibilityService();
        }
    }

    /** The remote input needs the accessibility service: the user is asked to turn it on. */
    public void startAccessibilityService() {
        if (!AstUtils.needsAccessibilityService(this) || isFinishing()) {
            return;
        }
        AlertBuilder builder = new AlertBuilder(this);
        builder.setTitle(R.string.pref_needs_accessibility);
        builder.params.message = getString(R.string.accessibility_description);
        builder.setPositiveButton(R.string.main_open_settings, new app.remote.input.DialogClickListener(this, 0));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public void stopAccessibilityService() {
        if (AstAccesibilityServiceOdd.instance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AstAccesibilityServiceOdd.instance.disableSelf();
        }
    }

    public void startAstService() {
        Intent intent = new Intent(this, AstService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void stopAstService() {
        stopService(new Intent(this, AstService.class));
    }

    /** The cursor of the peer over the screen (needs the overlay permission). */
    public void startMouseService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            startService(new Intent(this, MouseService.class));
        } else {
            AstUtils.log("W", "No overlay permission, the cursor is not shown");
        }
    }

    // ---- screen capture ----

    /** The peer of the seance (-1: none to answer) opens the desktop: the user allows the capture. */
    public void requestScreenCapture(int seanceId) {
        captureSeanceId = seanceId;
        AstUtils.log("I", "requestScreenCapture(" + seanceId + ")");
        if (projectionManager == null) {
            refuseCapture();
            return;
        }
        try {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AstUtils.log("E", "requestScreenCapture: " + e.getMessage());
            refuseCapture();
        }
    }

    private void refuseCapture() {
        if (captureSeanceId >= 0) {
            AstUtils.sendCommandAnswer(DESKTOP_MODULE, captureSeanceId, getString(R.string.main_capture_refused), 2);
        }
        captureSeanceId = -1;
        AppState.desktopRequest = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            AstUtils.log("I", "Screen capture not allowed");
            refuseCapture();
            return;
        }
        projectionResultCode = resultCode;
        projectionData = data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the service goes into the foreground with the projection type first, then tells the receiver (0)
            Intent intent = new Intent(this, AstService.class);
            intent.setAction(AstService.ACTION_START_PROJECTION);
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            startForegroundService(intent);
        } else {
            startScreenCapture(resultCode, data);
        }
    }

    /** Captures the screen into the image reader and answers the peer that waits for it. */
    public void startScreenCapture(int resultCode, Intent data) {
        projectionResultCode = resultCode;
        projectionData = data;
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            refuseCapture();
            return;
        }
        mediaProjection.registerCallback(new ProjectionCallback(this), mainHandler);
        screenDensity = getResources().getDisplayMetrics().densityDpi;
        createVirtualDisplay();
        captureRunning = true;
        // while the screen is shared, this device's clipboard goes to the peers (ClipboardWatcher)
        AppState.screenShared = true;
        AstUtils.setClipboardSync(getApplicationContext(), true);
        startMouseService();
        new ActivityWorkerThread(this).start();
        if (captureSeanceId >= 0) {
            AstUtils.sendCommandAnswer(DESKTOP_MODULE, captureSeanceId, "", AppState.defaultPermissions.answerCode);
        }
        captureSeanceId = -1;
        AppState.desktopRequest = false;
        AstUtils.startVedThread("startScreenCapture");
    }

    /** The real size of the screen. */
    public void fillScreenSize(Point size) {
        getWindowManager().getDefaultDisplay().getRealSize(size);
    }

    /** A virtual display of the screen's size that draws into a new image reader (ScreenFrameListener). */
    public void createVirtualDisplay() {
        if (mediaProjection == null) {
            return;
        }
        Point size = new Point();
        fillScreenSize(size);
        captureWidth = size.x;
        captureHeight = size.y;
        AppState.displaySize.x = size.x;
        AppState.displaySize.y = size.y;
        ImageReader oldReader = imageReader;
        imageReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ScreenFrameListener(this), mainHandler);
        AstUtils.log("Screen", "createVirtualDisplay " + captureWidth + "x" + captureHeight + ", dpi " + screenDensity);
        if (virtualDisplay != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // from API 33 one projection makes one virtual display: it takes the new size and surface
            virtualDisplay.resize(captureWidth, captureHeight, screenDensity);
            virtualDisplay.setSurface(imageReader.getSurface());
        } else {
            virtualDisplay = mediaProjection.createVirtualDisplay("AstScreen", captureWidth, captureHeight, screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, mainHandler);
        }
        if (oldReader != null) {
            oldReader.setOnImageAvailableListener(null, null);
            oldReader.close();
        }
    }

    public void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
    }

    /** Stops the capture; at shutdown (all) the peers are told and the service ends. */
    public void releaseResources(boolean all) {
        AstUtils.log("I", "releaseResources(" + all + ")");
        captureRunning = false;
        AppState.screenShared = false;
        releaseVirtualDisplay();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        AstUtils.stopVedThread("releaseResources");
        if (all) {
            Connection.notifyDetachAll();
            stopAstService();
        }
    }
}
