package ru.sylenix.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;
import java.util.Timer;

import app.action.CodeAction;
import app.chat.TaskDispatcher;
import app.core.Connection;
import app.core.Seance;
import app.core.SeanceList;
import app.quasavex.QuasaVexThread;
import app.result.HashDiff;
import app.util.Logger;
import prefs.PreferencesUtils;
import ru.sylenix.assistant.classes.SendRecvDataTags;

/**
 * The service that keeps this device registered with the ID server: it runs the registration
 * (PrepareForWorkRunnable, retried by RegistrationTimerTask), the receive loop (QuasaVexThread),
 * the worker of the incoming seances, the maintenance timers, and hands the answers of the ID
 * server to their consumers (handleServiceData).
 */
public final class AstService extends Service {
    /** Started by the main screen when the user allowed the screen capture (extras resultCode, data). */
    public static final String ACTION_START_PROJECTION = "ru.sylenix.assistant.ACTION_START_PROJECTION";
    public static final String ACTION_MEDIA_PROJECTION_STARTED = "ru.sylenix.assistant.ACTION_MEDIA_PROJECTION_STARTED";
    public static final String CHANNEL_ID = "assistant";
    public static final int NOTIFICATION_ID = 1;
    // a failed registration is tried again after this time
    public static final long REGISTRATION_RETRY_MS = 30000L;
    public static final long TOKENS_PERIOD_MS = 600000L;

    public static AstService instance;
    /** The seances with the peers; an index is a seance id. */
    public static final SeanceList seances = new SeanceList();
    public static final Logic logic = new Logic();

    public volatile boolean stopped;
    public volatile boolean terminated;
    public boolean needsIdent = true;
    public volatile boolean stopRegistration;
    public Timer registrationTryTimer;
    public Timer registrationWaitTimer;
    public Thread registrationThread;
    public Thread receiveThread;
    /** Hands the module packets of the incoming seances to their workers; runs while there are some. */
    public Thread workerThread;
    public Timer maintenanceTimer;
    public Timer passLifetimeTimer;
    public String hwid = "";
    public boolean started;
    // the GUID of the account actions request of the start (its answer goes on with the licence)
    public static String startActionsGuid = "";

    /** State of the connections as other screens ask for it. */
    public static final class Logic {
        /** Some connection (incoming or outgoing) is there. */
        public boolean isOnline() {
            return seances.countByDirection(true) + seances.countByDirection(false) > 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AstUtils.log("", "AstService.onCreate()");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null && seances.wakeLock == null) {
            seances.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "assistant:seances");
            seances.wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START_PROJECTION.equals(intent.getAction())) {
            // the capture may start only while this service is in the foreground with the projection type
            goForeground(true);
            Intent started = new Intent(ACTION_MEDIA_PROJECTION_STARTED);
            started.setPackage(getPackageName());
            started.putExtra("resultCode", intent.getIntExtra("resultCode", 0));
            started.putExtra("data", (Intent) intent.getParcelableExtra("data"));
            sendBroadcast(started);
            return START_NOT_STICKY;
        }
        goForeground(false);
        if (!started) {
            started = true;
            AstUtils.log("", "AstService.onStartCommand(): start");
            AppState.loadSettings();
            terminated = false;
            stopped = false;
            final QuasaVexThread loop = new QuasaVexThread(this);
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loop.run();
                    } catch (LinkageError e) {
                        AstUtils.log("E", "Receive loop stopped, native library astclient not loaded: " + e);
                    }
                }
            }, "QuasaVexThread");
            receiveThread.start();
            AppState.setState(3);
            Logger.sendMessage(1, 207, 0);
            startRegistration();
            maintenanceTimer = new Timer();
            maintenanceTimer.schedule(new MaintenanceTimerTask(0), TOKENS_PERIOD_MS, TOKENS_PERIOD_MS);
            startPassLifetimeTimer();
        }
        // the main screen starts the service; without it there is nobody to show the state
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AstUtils.log("", "AstService.onDestroy()");
        stopped = true;
        terminated = true;
        stopRegistration = true;
        cancelTimer(registrationTryTimer);
        cancelTimer(registrationWaitTimer);
        cancelTimer(maintenanceTimer);
        cancelTimer(passLifetimeTimer);
        Connection.detachAllSeances(true);
        if (registrationThread != null) {
            registrationThread.interrupt();
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
        }
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
        if (seances.wakeLock != null && seances.wakeLock.isHeld()) {
            seances.wakeLock.release();
        }
        AppState.registered = false;
        AppState.setState(0);
        started = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Keeps the service in the foreground (with the projection type once the user allowed the capture). */
    public void goForeground(boolean projection) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if (projection) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                }
                startForeground(NOTIFICATION_ID, builder.build(), type);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
        } catch (RuntimeException e) {
            AstUtils.log("W", "startForeground: " + e.getMessage());
        }
    }

    // ---- registration ----

    /** Registers this device with the ID server in the registration thread. */
    public void startRegistration() {
        AstUtils.log("", "startRegistration()");
        stopRegistration = false;
        final PrepareForWorkRunnable work = new PrepareForWorkRunnable(this);
        registrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (LinkageError e) {
                    // without the native library this device stays offline (and tries again later)
                    AstUtils.log("E", "Registration failed, native library astclient not loaded: " + e);
                    AppState.registered = false;
                    AppState.setState(1);
                }
                if (!stopRegistration && !stopped) {
                    finishRegistration();
                }
            }
        }, "RegistrationThread");
        registrationThread.start();
    }

    /** The registration has ended (or was given up): a failed one is tried again later. */
    public void finishRegistration() {
        AstUtils.log("", "finishRegistration(), registered = " + AppState.registered);
        cancelTimer(registrationWaitTimer);
        registrationWaitTimer = null;
        if (stopped) {
            return;
        }
        if (!AppState.registered) {
            Logger.sendMessage(1, 207, 0);
            cancelTimer(registrationTryTimer);
            registrationTryTimer = new Timer();
            registrationTryTimer.schedule(new RegistrationTimerTask(this, 0), REGISTRATION_RETRY_MS);
        }
    }

    /** tagA 0: this device is registered and the ID server knows it. */
    public void onCentralServerConnected() {
        AstUtils.log("", "onCentralServerConnected()");
        AppState.registered = true;
        AppState.deviceId = AstUtils.getDeviceId();
        AppState.setState(1);
        AstUtils.sendToHandler(1, new CodeAction(2), 290, 0);
        AstUtils.sendToHandler(1, new CodeAction(2), 207, 0);
        app.core.WinAction connect = new app.core.WinAction();
        connect.lParam = R.id.connect_button;
        connect.wParam = 1;
        AstUtils.sendWinMsgToHandler(1, connect, 409);
        // account actions, then licence, system settings, logging and password rules (each answer asks for the next)
        Connection.doGetActions();
        startActionsGuid = AppState.mDoGetActionsguuid;
        if (!AppState.sessionActive && "1".equals(AstUtils.getSecurePref(this, "loginAutoLogin", "0"))) {
            AstUtils.sendToHandler(1, new CodeAction(2), 2101, 500);
        }
    }

    /** tagA 2: the peer hwid has gone (it closed the connection or lost the server). */
    public void onClientDisconnected(String hwid) {
        AstUtils.log("", "onClientDisconnected(" + hwid + ")");
        if (seances.indexOfPending(hwid, true) >= 0) {
            Connection.onConnectionFailed(hwid, AstUtils.getResString(R.string.device_not_online), false, true);
            return;
        }
        int outgoing = seances.indexOfEstablished(hwid, true);
        Connection.detachSeance(hwid, false);
        if (outgoing >= 0) {
            AstUtils.sendStatusNotice(0, String.format(getString(R.string.connection_closed), hwid));
            AstUtils.sendToHandler(1, new CodeAction(2), 405, 0);
        }
    }

    /** Starts the worker of the incoming seances (the module packets of their channels). */
    public void startWorkerThread() {
        AstUtils.log("", "startWorkerThread()");
        workerThread = new TaskDispatcher("incoming");
        workerThread.start();
    }

    /** (Re)starts the timer that makes a new access password when its lifetime (minutes) is over. */
    public void startPassLifetimeTimer() {
        cancelTimer(passLifetimeTimer);
        passLifetimeTimer = null;
        int minutes = AppState.mnDynPassLifeTime;
        if (minutes > 0) {
            AstUtils.log("", "Password lifetime " + minutes + " min");
            passLifetimeTimer = new Timer();
            passLifetimeTimer.schedule(new MaintenanceTimerTask(3), minutes * 60000L, minutes * 60000L);
        }
    }

    public Seance getSeance(int index) {
        return seances.get(index);
    }

    /** The authorisation of the seance requestCode was not answered in time: the seance goes. */
    public void cancelRequest(int requestCode) {
        AstUtils.log("", "cancelRequest(" + requestCode + ")");
        seances.delete(requestCode);
    }

    /** A peer has the desktop of this device open. */
    public boolean isCapturing() {
        return seances.hasDesktopOn();
    }

    /** The peer whose remote-desktop settings are being edited. */
    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    // ---- answers of the ID server ----

    /**
     * tagA 96: the answer of ID-server function tagB (resultCode tagC, request GUID taskSessionId,
     * data "resultMessage \u0004 resultData"), handed to its consumer. Screens take their answers as
     * message what = function number in their handler slot (AstUtils.handlers): 2 devices list,
     * 7 device card, 8 sign-in, 11 licence; the main screen (slot 1) the ones of MainActivityHandler.
     */
    public static void handleServiceData(AstService service, SendRecvDataTags srd) {
        int func = srd.tagB;
        int resultCode = (int) srd.tagC;
        String guid = srd.taskSessionId == null ? "" : srd.taskSessionId;
        String text = srd.data == null ? "" : new String(srd.data, StandardCharsets.UTF_8);
        int sep = text.indexOf('\u0004');
        String resultMessage = sep < 0 ? text : text.substring(0, sep);
        String resultData = sep < 0 ? "" : text.substring(sep + 1);
        AstUtils.log("", "<<< ID server answer " + func + ", resultCode = " + resultCode + ", guid = " + guid);
        int index;
        switch (func) {
            case 1:
            case 2:
                // the sign-in screen asked, or the automatic sign-in of the main screen
                if (AstUtils.handlers[8] != null) {
                    AstUtils.sendDialogMsg(8, 0, resultCode, resultData, resultMessage, func);
                } else {
                    AstUtils.sendDialogMsg(1, 0, resultCode, resultData, resultMessage, 2102);
                }
                break;
            case 10:
                AstUtils.sendDialogMsg(guid.equals(AppState.guidSlot15) ? 11 : 8, 0, resultCode, resultData, resultMessage, func);
                break;
            case 34:
            case 122:
                AstUtils.sendDialogMsg(8, 0, resultCode, resultData, resultMessage, func);
                break;
            case 18:
            case 24:
            case 54:
                AstUtils.sendDialogMsg(2, 0, resultCode, resultData, resultMessage, func);
                break;
            case 19:
                if (!guid.isEmpty() && guid.equals(AppState.store.requestId)) {
                    Connection.onGetDevices(resultData, resultCode, resultMessage);
                } else {
                    AstUtils.sendDialogMsg(2, 0, resultCode, resultData, resultMessage, func);
                }
                break;
            case 23:
            case 26:
            case 53:
                AstUtils.sendDialogMsg(7, 0, resultCode, resultData, resultMessage, func);
                break;
            case 35:
                index = findSeance(guid, 35);
                if (index < 0) {
                    AstUtils.sendDialogMsg(7, 0, resultCode, resultData, resultMessage, func);
                } else if (resultCode == 0) {
                    // the device card of the peer being connected: its name from the book
                    Seance seance = seances.get(index);
                    String name = AstUtils.splitAndGet(2, AstUtils.splitAndGet(3, resultData, "\u0003"), "\u0002");
                    if (((String) seance.pair.displayName).isEmpty() && !name.isEmpty()) {
                        seance.pair.displayName = name;
                    }
                }
                break;
            case 21:
                index = findSeance(guid, 21);
                if (index >= 0) {
                    AstUtils.sendDialogMsg(1, index, resultCode, resultData, resultMessage, 219);
                } else if ((index = findSeance(guid, -21)) >= 0) {
                    AstUtils.sendDialogMsg(1, index, resultCode, resultData, resultMessage, 480);
                }
                break;
            case 11:
                index = findSeance(guid, 11);
                if (index >= 0) {
                    AstUtils.sendDialogMsg(1, index, resultCode, resultData, resultMessage, 217);
                }
                break;
            case 29:
                Connection.onGetAccessRights(resultData, resultCode, resultMessage, guid);
                break;
            case 28:
                Connection.onGetActions(resultData, resultCode, resultMessage,
                        guid.isEmpty() || !guid.equals(startActionsGuid));
                if (guid.equals(startActionsGuid)) {
                    startActionsGuid = "";
                }
                break;
            case 44:
                Connection.handleLicenseInfo(resultData, resultCode, resultMessage, false);
                break;
            case 79: {
                HashDiff check = Connection.checkAuthResult(resultCode, resultMessage);
                if (check.error.isEmpty()) {
                    Connection.parseLicenseInfo(resultData, false);
                } else {
                    AstUtils.log("", "doGetLicenseInfoUser: " + check.error);
                }
                AstUtils.sendToHandler(11, new CodeAction(2), 284, 0);
                break;
            }
            case 39:
                // wParam 0: the settings of the start (the rules follow), 1: asked again after a push
                AstUtils.sendDialogMsg(1, !guid.isEmpty() && guid.equals(AppState.mLastGetSysSettingsGuid) ? 1 : 0,
                        resultCode, resultData, resultMessage, 222);
                break;
            case 30:
                Connection.onGetLoggingRulesForDevice(resultData, resultCode, resultMessage, false);
                break;
            case 57:
                Connection.onGetPasswordRulesForDevice(resultCode, resultData, resultMessage);
                if (instance != null) {
                    instance.startPassLifetimeTimer();
                }
                break;
            case 40: {
                HashDiff check = Connection.checkAuthResult(resultCode, resultMessage);
                if (check.error.isEmpty()) {
                    String[] items = resultData.split("\u0003");
                    AppState.account.accessToken = AstUtils.splitAndGet(2, items[0], "\u0002");
                    if (items.length > 1) {
                        AppState.account.refreshToken = AstUtils.splitAndGet(2, items[1], "\u0002");
                    }
                    AstUtils.log("", "New tokens received");
                } else {
                    AstUtils.log("", "doGetNewTokens: " + check.error);
                }
                break;
            }
            case 42:
                AstUtils.log("", "Logoff: " + Connection.getErrorMessage(resultMessage, resultCode, "", false));
                break;
            case 43:
                onGetUserInfo(resultData, resultCode, resultMessage);
                break;
            case 45:
            case 46:
                if (resultCode != 0) {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                }
                break;
            default:
                AstUtils.log("", "ID server answer " + func + " not handled");
                break;
        }
    }

    /**
     * The seance whose request of func has this GUID: 21 device status (prefix), -21 the device
     * status of the connect button (connectRequest), 11 start of the connection (suffix), 35 the
     * device card (address).
     */
    private static int findSeance(String guid, int func) {
        if (guid.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < seances.items.size(); i++) {
            Seance seance = seances.get(i);
            if (seance == null || seance.removed) {
                continue;
            }
            String slot;
            switch (func) {
                case 21:
                    slot = seance.statusRequest;
                    break;
                case -21:
                    slot = seance.connectRequest;
                    break;
                case 11:
                    slot = seance.startRequest;
                    break;
                default:
                    slot = seance.deviceInfoRequest;
                    break;
            }
            if (guid.equals(slot)) {
                return i;
            }
        }
        return -1;
    }

    /** Func 43: the settings of a settings code (key, value per record) become this app's settings. */
    private static void onGetUserInfo(String data, int resultCode, String resultMessage) {
        String error = Connection.getErrorMessage(resultMessage, resultCode, "", false);
        if (!error.isEmpty()) {
            AstUtils.sendStatusError(0, error);
            return;
        }
        SharedPreferences prefs = PreferencesUtils.getPreferences(AstUtils.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        String oldAddress = prefs.getString("prefIdServerAddress", "");
        for (String record : data.split("\u0003")) {
            String key = AstUtils.splitAndGet(1, record, "\u0002");
            String value = AstUtils.splitAndGet(2, record, "\u0002");
            if (key.isEmpty()) {
                continue;
            }
            AstUtils.log("", "Setting from the server: " + key);
            if (key.equals("fixPass")) {
                editor.putString("fixPass", value.isEmpty() ? "" : AstUtils.md5Hex(value));
                editor.putString("fixPass1251", value.isEmpty() ? "" : AstUtils.md5HexBytes(value.getBytes(java.nio.charset.Charset.forName("windows-1251"))));
            } else if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, value.equals("true"));
            } else {
                editor.putString(key, value);
            }
            if (key.equals("prefIdServerAddress")) {
                editor.putBoolean("prefOwnIdServer", true);
            }
        }
        editor.commit();
        AppState.loadSettings();
        if (instance != null) {
            instance.startPassLifetimeTimer();
        }
        AstUtils.sendToHandler(5, new CodeAction(2), 1110, 0);
        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.settings_applied));
        if (!oldAddress.equals(prefs.getString("prefIdServerAddress", ""))) {
            AstUtils.sendToHandler(1, new CodeAction(2), 289, 0);
        }
    }

    /** tagA 125: a push of the ID server (tagB pakCode, taskSessionId push id) for the main screen. */
    public static void handleServiceMessage(AstService service, SendRecvDataTags srd, String hwid) {
        AstUtils.log("", "<<< push " + srd.tagB + ", id = " + srd.taskSessionId);
        Handler handler = AstUtils.handlers[1];
        if (handler == null) {
            AstUtils.log("", "handleServiceMessage: no main screen");
            return;
        }
        Message msg = handler.obtainMessage(324);
        Bundle data = msg.getData();
        data.putInt("pakCode", srd.tagB);
        data.putString("pushId", srd.taskSessionId == null ? "" : srd.taskSessionId);
        data.putString("pushData", srd.data == null ? "" : new String(srd.data, StandardCharsets.UTF_8));
        handler.sendMessage(msg);
    }
}
