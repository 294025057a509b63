package ru.sylenix.assistant;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.chat.TaskDispatcher;
import app.connections.ConnectionsAdapter;
import app.core.AccountData;
import app.core.Connection;
import app.core.LicenseFlags;
import app.core.PasswordRules;
import app.core.PositionCache;
import app.core.SeancePermissions;
import app.core.ServerFlags;
import app.core.ServerRules;
import app.core.UpdateInfo;
import prefs.PreferencesUtils;
import ru.sylenix.assistant.classes.AstPoint;

/**
 * Global state of the app (static members only): service status, the account, the ID server
 * and password settings, the server settings and the screen capture state.
 */
public final class AppState {

    // --- service status ---
    // Status of the service as NetworkStatus numbers it (MainActivityHandler 207 repaints from it)
    public static int state;
    // Registration with the ID server succeeded ("canWork")
    public static boolean registered;
    public static boolean pinEnabled;
    public static boolean noHashCalc;
    // ANDROID_ID + brand + model, sent as the ident of this device
    public static String identData = "";
    public static int retryCount;
    public static String lastError = "";
    public static String osVersion = Build.VERSION.RELEASE;
    public static String deviceModel = Build.MODEL;
    // The ID server: mPassword = address, mSetType = port, mState = ID port
    public static final ServerRules idServer = new ServerRules(80, Connection.msMirrorAddress[0], "", 80);
    public static boolean isAndroidGo;
    public static String logDir = "";
    public static String userLogFile = "";
    public static String screenshotDir = "";
    public static boolean debugMode;

    // --- login, account, identity ---
    public static boolean sessionActive;
    public static final AccountData account = new AccountData();
    // This device's ID as the ID server gave it
    public static String deviceId = "";
    // The temporary access password
    public static String lastKey = "";
    public static final PositionCache licenseInfo = new PositionCache();
    public static final ServerFlags serverFlags = new ServerFlags();
    public static boolean mLoginStorePassword;
    public static boolean mSessionOnServer;
    public static int hideLoginStorePassw;
    public static int authMode;
    public static boolean autoAuthenticated;
    public static final LoginStore store = new LoginStore();
    public static boolean screenShared;
    public static boolean remoteDesktopShown;

    // --- server settings, password rules, licence flags ---
    // The password rules in force (mSetType 2 = fixed password: mPassword/mExtra its hashes)
    public static final ServerRules mPasswordRules = new ServerRules(0, "", "", 0);
    public static final PasswordRules mTmpRules = new PasswordRules();
    // mExtra = log server address, mSetType = log kind
    public static final ServerRules mLogRules = new ServerRules(0, "", "", 0);
    public static boolean mb_authorized;
    public static boolean mb_frozenSoonAfterRestart;
    public static boolean mb_isLogEnabled;
    public static boolean mb_rulesSent;
    /** Connections are taken unless this device's password rules from the ID server say otherwise (func 57, stopServer). */
    public static boolean mb_shouldStopServer = true;
    public static boolean mb_defaultSettings;
    public static int mnDynPassLifeTime;
    public static int mnLogsLifeTime;
    public static String msExtraSetting = "";
    public static String lastServerMessage = "";
    public static boolean reconnectPending;
    public static int reconnectCounter;
    public static final LicenseFlags flags = new LicenseFlags();
    public static final UpdateInfo mUpdateInfo = new UpdateInfo();
    public static int mAuthTimeout = 30000;
    public static int mDevman1000Value;
    public static int mDropSessionWarningMin = 5;
    // days the logs are kept
    public static int mLogsLifeTime = 7;
    // largest support attachment, bytes
    public static int mMaxFileSize = 10 * 1024 * 1024;
    public static boolean mb_needApps;
    public static boolean mb_onlyForLicense;
    public static boolean mb_needLicense;
    public static boolean mb_shouldStopReContinue;
    // made once the app context is known (see loadSettings)
    public static ConnectionsAdapter connectionsAdapter = new ConnectionsAdapter(AstUtils.appContext);
    public static String secKey = "";
    public static boolean localSettingsAllowed = true;
    public static TaskDispatcher channelDispatcher;
    public static TaskDispatcher fileManDispatcher;
    public static TaskDispatcher sysInfoDispatcher;
    // Rules for an incoming connection when the ID server does not give them
    public static final SeancePermissions defaultPermissions = new SeancePermissions();
    public static boolean rejectLegacy;

    // --- screen capture, remote input ---
    public static long captureThreadId;
    public static long screenWatcherThreadId;
    public static final Point displaySize = new Point();
    // size of the captured image: padded width x, height y, row padding in pixels
    public static final AstPoint imageSize = new AstPoint();
    public static byte[] buffer = new byte[0];
    public static boolean busy;
    public static boolean recording;
    public static boolean desktopRequest;
    public static boolean userPresent;
    public static final AtomicBoolean stopSignal = new AtomicBoolean(false);
    public static int navigationMode = 1;
    public static boolean vibrateKeyboard;

    // --- UI bits ---
    public static String infoText = "";
    public static boolean mainButtonsVisible = true;
    public static final Restrictions restrictions = new Restrictions();
    public static long dialogTimeoutMs = 30000L;

    // --- request GUIDs (answers are matched against them) ---
    public static String loginRequestId = "";
    public static String secondPasswordLoginRequestId = "";
    public static String feedbackRequestId = "";
    public static String deviceSaveRequestId = "";
    public static String deviceGroupsRequestId = "";
    public static String sessionCheckRequestId = "";
    public static String securityModeRequestId = "";
    public static String guidSlot15 = "";
    public static String deviceCardRequestId = "";
    public static String inviteAcceptRequestId = "";
    public static String inviteDeclineRequestId = "";
    public static String deviceAddRequestId = "";
    public static String domainsRequestId = "";
    public static String tokenRequestId = "";
    public static String deviceRequestId = "";
    public static String groupRequestId = "";
    public static String mDoGetPasswordRulesguuid = "";
    public static String mDoGetActionsguuid = "";
    public static String mDoGetLicenseInfoUserguuid = "";
    public static String mStartLoggingguuid = "";
    public static String mGetSysSettingsGuid = "";
    public static String mLastGetSysSettingsGuid = "";
    public static String mDoLogoffguuid = "";
    public static String mDoGetLicenseInfoAguuid = "";
    public static String mDoGetLicenseInfoguuid = "";

    /** Managed-configuration restrictions of the device screens. */
    public static final class Restrictions {
        public boolean legacyEdit;
        public boolean secondListHidden;
    }

    /** The device book of the signed-in account (emptied on logoff). */
    public static final class LoginStore {
        public boolean isReady;
        // GUID of the request that fills it (ID server function 19)
        public String requestId = "";
        public final ArrayList entries = new ArrayList();
        public final ArrayList history = new ArrayList();
    }

    public static void setState(int value) {
        AstUtils.log("", "setState " + state + " -> " + value);
        state = value;
    }

    /** Reads the prefs-backed globals from the app's settings. */
    public static void loadSettings() {
        Context context = AstUtils.appContext;
        if (context == null) {
            return;
        }
        if (connectionsAdapter.context == null) {
            connectionsAdapter = new ConnectionsAdapter(context);
        }
        SharedPreferences prefs = PreferencesUtils.getPreferences(context);
        noHashCalc = prefs.getBoolean("prefNoHashCalc", false);

        idServer.mPassword = Connection.msMirrorAddress[0];
        idServer.mSetType = 80;
        idServer.mState = 80;
        String address = prefs.getString("prefIdServerAddress", "").trim();
        if (prefs.getBoolean("prefOwnIdServer", false) && !address.isEmpty()) {
            int colon = address.lastIndexOf(':');
            if (colon > 0 && colon > address.indexOf("//") + 1) {
                try {
                    int port = Integer.parseInt(address.substring(colon + 1).trim());
                    idServer.mSetType = port;
                    idServer.mState = port;
                    address = address.substring(0, colon);
                } catch (NumberFormatException e) {
                    AstUtils.log("", "Bad ID server port in " + address);
                }
            }
            idServer.mPassword = address;
        }

        try {
            mPasswordRules.mSetType = Integer.parseInt(prefs.getString("dynPassKind", "0"));
        } catch (NumberFormatException e) {
            mPasswordRules.mSetType = 0;
        }
        mPasswordRules.mPassword = prefs.getString("fixPass", "");
        mPasswordRules.mExtra = prefs.getString("fixPass1251", "");
        try {
            mnDynPassLifeTime = Integer.parseInt(prefs.getString("passLifeTime", "0"));
        } catch (NumberFormatException e) {
            mnDynPassLifeTime = 0;
        }
        try {
            mnLogsLifeTime = Integer.parseInt(prefs.getString("logsLifeTime", "0"));
        } catch (NumberFormatException e) {
            mnLogsLifeTime = 0;
        }

        try {
            navigationMode = Integer.parseInt(prefs.getString("navigationMode", "1"));
        } catch (NumberFormatException e) {
            navigationMode = 1;
        }
        vibrateKeyboard = prefs.getBoolean("pref_rmtdVibrate", false);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        isAndroidGo = am != null && am.isLowRamDevice();
        logDir = context.getFilesDir().getAbsolutePath() + "/log";
        userLogFile = context.getFilesDir().getAbsolutePath() + "/userlog.txt";
        screenshotDir = context.getFilesDir().getAbsolutePath() + "/screenshot/";
    }
}
