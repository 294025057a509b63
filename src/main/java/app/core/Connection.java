package app.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.action.CodeAction;
import app.chat.TaskDispatcher;
import app.connections.ConnectionEntry;
import app.log.LogDatabase;
import app.log.LogSender;
import ru.sylenix.assistant.NetworkHub;
import prefs.PreferencesUtils;
import app.result.HashDiff;
import app.text.Texts;
import app.timer.DropConnectionByTimeTask;
import app.util.Logger;

import ru.sylenix.assistant.AstClient;
import ru.sylenix.assistant.AppState;
import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.LoginActivity;
import ru.sylenix.assistant.MainActivity;
import ru.sylenix.assistant.MouseService;
import ru.sylenix.assistant.RemoteDesktopActivity;
import ru.sylenix.assistant.messages.TsmAuthAnswer;
import ru.sylenix.assistant.messages.TsmConnectPermissions;
import ru.sylenix.assistant.R;

public abstract class Connection
{
   public static int[] miValues;
   public static String msLicenseInfo = "";
   public static boolean mbFixedConfig;
   public static String msIdServerAddress = "";
   public static int miIdServerPort;
   public static boolean mbCalcHash = true;
   public static boolean mbCalcHashSet;
   public static String msOrgToken = "";
   public static Toast mp_toast;
   public static final String[] msMirrorAddress = {"http://id.remote-help.example",
           "http://id.remote-help.example"};
   public static int miMirrorIndex = 0;
   public static final int[] miHttpPorts = {80};
   public static final int[] miHttpsPorts = {443};

   public static void handleLicenseInfo(String a_LicenseInfo, int a_iResCode,
           String a_sResMessage, boolean a_bStartServices) {
      String l_sError;
      l_sError = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      if (l_sError.isEmpty()) {
         parseLicenseInfo(a_LicenseInfo, true);
      }
      if (!l_sError.isEmpty()) {
         AstUtils.log("", AstUtils.getResString(2131820831) + l_sError);
      }
      if (!a_bStartServices) {
         doGetSysSettings();
      }
   }
   public static void onGetLicenseStatus(String a_LicenseStatus, int a_csIDLoc, String a_sResMessage,
           int a_iResCode) {
      String l_Error;
      Logger.logInfo(
              new StringBuilder("<< onGetLicenseStatus, csId = ").append(a_csIDLoc).append(", resCode = ").append(a_iResCode).append(
                      ", resMessage = "),
              a_sResMessage, "");
      if (a_csIDLoc < 0) {
         Logger.logWarn("onGetLicenseStatus called with negative iSeanceId: ", a_LicenseStatus, "");
         return;
      }
      l_Error = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      if (l_Error.isEmpty()) {
         AppState.setState(6);
         String l_LicenseStr = AstUtils.appContext.getResources().getString(2131820938);
         String l_hwid = (String) AstService.seances.get(a_csIDLoc).pair.hwid;
         if (0 == AstClient.linkToCln(l_hwid, l_LicenseStr)) {
            AstUtils.log("", "" + l_hwid + "\") called");
         } else {
            l_Error = "AstClient.linkToCln error!";
         }
      }
      if (!l_Error.isEmpty()) {
         doConnectionFailed((String) AstService.seances.get(a_csIDLoc).pair.hwid, l_Error);
      }
   }
   public static void sendConnectPermissions(int csPosition) {
      TsmConnectPermissions l_AnswConnectPerms = new TsmConnectPermissions();
      Seance l_seance = AstService.seances.get(csPosition);
      l_seance.sessionId = "";
      l_seance.msent = AppState.mb_authorized;
      String l_passSideDescr = AppState.account.computerName;
      l_AnswConnectPerms.AuthDate = l_seance.authDate;
      l_AnswConnectPerms.PassNeeded = !l_seance.mwaiting
              && (AppState.mPasswordRules.mSetType != 2 || !AppState.mPasswordRules.mPassword.isEmpty());
      l_AnswConnectPerms.RemoteComputerName = l_passSideDescr;
      l_AnswConnectPerms.RemoteComputerDescr = l_passSideDescr;
      l_AnswConnectPerms.WinAuthAllow = false;
      l_AnswConnectPerms.CertificateAllow = false;
      l_AnswConnectPerms.CanAccess = l_seance.state.mRemoteDesktop != 2;
      l_AnswConnectPerms.DeviceLink = l_seance.state.mRemoteDesktop;
      l_AnswConnectPerms.DesktopManagement = l_seance.state.mFullControl;
      l_AnswConnectPerms.FileExchange = l_seance.state.mFileTransfer;
      l_AnswConnectPerms.DeviceGetInfo = l_seance.state.mInfo;
      l_AnswConnectPerms.RegistryEdit = 2;
      l_AnswConnectPerms.EnvironmentManagement = 2;
      l_AnswConnectPerms.TaskManagement = 2;
      l_AnswConnectPerms.CMDLine = 2;
      l_AnswConnectPerms.PowerManagement = 2;
      l_AnswConnectPerms.ApplicationExecuting = 2;
      l_AnswConnectPerms.Print = 2;
      l_AnswConnectPerms.Remote_USER_LOGGED_ON = true;
      l_AnswConnectPerms.AssistantInstalled = false;
      l_AnswConnectPerms.CanExchangeSides = false;

      if (AstUtils.isNewBuild(l_seance.clientBuild)) {
         l_AnswConnectPerms.ExtraInfo = AstUtils.buildExtraInfo(csPosition);
      }
      Logger.logInfo(new StringBuilder("Calling OnGetLoggingRulesForDevice: smConnectPermissions to "), (String) AstService.seances.get(csPosition).pair.hwid, "");
      AstUtils.sendQuasaVex((String) l_seance.pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
      if (!l_AnswConnectPerms.PassNeeded && !l_AnswConnectPerms.CertificateAllow) {
         onConnectionEstablished(csPosition);
      }

   }
   public static void onGetLoggingRulesForDevice(String a_LoggingRules,
           int a_nResCode, String a_sResMessage, boolean a_bStartServices) {
      String l_sError;
      String[] l_LoggingRulesItems;
      l_sError = getErrorMessage(a_sResMessage, a_nResCode, "onGetLoggingRulesForDevice", true);
      if (l_sError.isEmpty()) {
         l_LoggingRulesItems = a_LoggingRules.split("\u0003");
         boolean l_bRemoteDesktop;
         if (l_LoggingRulesItems.length > 47) {
            int l_iRemoteDesktop = -1;
            try {
               l_iRemoteDesktop = Integer.parseInt(AstUtils.splitAndGet(2, l_LoggingRulesItems[41], "\u0002"));
            } catch (NumberFormatException e) {
            }
            l_bRemoteDesktop = l_iRemoteDesktop != -1;
         } else {
            l_bRemoteDesktop = false;
         }
         if (l_bRemoteDesktop) {
            String iDeviceFrozen = AstUtils.splitAndGet(2, l_LoggingRulesItems[45], "\u0002");
            int l_iDeviceFrozen = 0;
            try {
               l_iDeviceFrozen = Integer.parseInt(iDeviceFrozen);
            } catch (NumberFormatException e) {
            }
            AppState.mb_authorized = l_iDeviceFrozen == 1;
            String iFrozenState = AstUtils.splitAndGet(2, l_LoggingRulesItems[46], "\u0002");
            AppState.mb_frozenSoonAfterRestart = iFrozenState.equals("1");
            if (!AppState.serverFlags.forceLogging) {
                String iIsLogEnabled = AstUtils.splitAndGet(2, l_LoggingRulesItems[47], "\u0002");
                AppState.mb_isLogEnabled = iIsLogEnabled.equals("1");
            } else {
                AppState.mb_isLogEnabled = true;
            }
         } else {
            AppState.mb_authorized = false;
            AppState.mb_frozenSoonAfterRestart = false;
            AppState.mb_isLogEnabled = false;
         }
      }

      if (!l_sError.isEmpty()) {
         AstUtils.log("", "Не удалось получить настройки протоколирования ".concat(l_sError));
      }

      if (AppState.flags.mLogging || AppState.mb_isLogEnabled) {
         StringBuilder sb_LoggingRules = new StringBuilder("Initialize log session on ");
         ServerRules l_LogRules = AppState.mLogRules;
         Logger.logInfo(sb_LoggingRules, l_LogRules.mExtra, "");
         Context l_Context = AstUtils.appContext;
         String l_LogsServerAddress = l_LogRules.mExtra;
         try {
              if (NetworkHub.logDatabase != null
                      && NetworkHub.logSender != null && NetworkHub.logSender.serverUrl.equals(l_LogsServerAddress)) {
                  AstUtils.log("", "Skip log init, logAddr = " + l_LogsServerAddress +
                          ", logSender.logServer = " + NetworkHub.logSender.serverUrl);
              } else {
                 NetworkHub.logDatabase = new LogDatabase(l_Context);
                 NetworkHub.logSender = new LogSender(l_LogsServerAddress, NetworkHub.logDatabase);
                 AstUtils.log("", "Create log sender");
              }
         } catch (Exception e) {
             Log.w(e.getMessage(), e);
             AppState.flags.mLogging = false;
             AstUtils.log("", "Не удалось инициализировать модуль протоколирования");
         }
      }

      if (!a_bStartServices) {
         AstUtils.log("", ">>> DoGetPasswordRulesForDevice");
         AppState.mDoGetPasswordRulesguuid = AstUtils.generateGuid();
         AstUtils.callIdSrvFunc(57, "p1\u0002" + AppState.deviceId, AppState.mDoGetPasswordRulesguuid);
      }
   }
   public static void onGetPasswordRulesForDevice(int a_nResCode,
            String a_PasswordRules, String a_sResMessage) {
         String l_sError;
         String[] l_PasswordRulesItems;
         String l_sSetType, l_sDynPassLifeTime, l_Password, l_StopServer;

         int l_iSetType;
         int l_iDynPassLifeTime;
         int l_iParamsCount;

         AstUtils.log("", "*** onGetPasswordRulesForDevice not fully implemented!!!");
         l_sError = getErrorMessage(a_sResMessage, a_nResCode, "onGetPasswordRulesForDevice(): ", true);
         if (!l_sError.isEmpty()) {
            AppState.mTmpRules.mSetType = AppState.mPasswordRules.mSetType;
            AppState.mTmpRules.mDynPassLifeTime = AppState.mnDynPassLifeTime;
            AppState.mTmpRules.mPassword = AppState.mPasswordRules.mPassword;
            AppState.mTmpRules.mShouldStopServer = AppState.mb_shouldStopServer;
            AppState.mTmpRules.mLogsLifeTime = AppState.mnLogsLifeTime;
         } else {
            l_PasswordRulesItems = a_PasswordRules.split("\u0003");
            l_sSetType = AstUtils.splitAndGet(2, l_PasswordRulesItems[0], "\u0002");
            l_iSetType = 0;
            try {
               l_iSetType = Integer.parseInt(l_sSetType);
            } catch (NumberFormatException e) {
            }
            AppState.mTmpRules.mSetType = l_iSetType;
            switch (AppState.mTmpRules.mSetType) {
               case 0:  AppState.mTmpRules.mSetType = 0; break;
               case 1:  AppState.mTmpRules.mSetType = 1; break;
               case 2:  AppState.mTmpRules.mSetType = 3; break;
               default: AppState.mTmpRules.mSetType = 2; break;
            }
            l_sDynPassLifeTime = AstUtils.splitAndGet(2, l_PasswordRulesItems[1], "\u0002");
            l_iDynPassLifeTime = 0;
            try {
               l_iDynPassLifeTime = Integer.parseInt(l_sDynPassLifeTime);
            } catch (NumberFormatException e) {
            }
            AppState.mTmpRules.mDynPassLifeTime = l_iDynPassLifeTime;
            if (AppState.mTmpRules.mDynPassLifeTime < 0) {
                AppState.mTmpRules.mDynPassLifeTime = 0;
            }
            l_Password = AstUtils.splitAndGet(2, l_PasswordRulesItems[2], "\u0002");
            if (l_Password != null && !l_Password.isEmpty()) {
                AppState.mTmpRules.mPassword = AstUtils.md5Hex(l_Password);
                try {
                    AppState.mTmpRules.mPassword1251 = AstUtils.md5HexBytes(l_Password.getBytes("windows-1251"));
                } catch (UnsupportedEncodingException e) {
                   throw new RuntimeException(e);
                }
            } else {
                AppState.mTmpRules.mPassword = "";
                AppState.mTmpRules.mPassword1251 = "";
            }
            l_iParamsCount = l_PasswordRulesItems.length;
            if (l_iParamsCount > 6) {
                l_StopServer = AstUtils.splitAndGet(2, l_PasswordRulesItems[6], "\u0002");
                int l_iStopServer = AppState.mb_shouldStopServer ? 1 : 0;
                try {
                   l_iStopServer = Integer.parseInt(l_StopServer);
                } catch (NumberFormatException e) {
                }
                AppState.mTmpRules.mShouldStopServer = (1 == l_iStopServer);
            } else {
                AppState.mTmpRules.mShouldStopServer = AppState.mb_shouldStopServer;
            }
            if (l_iParamsCount > 7) {
                l_StopServer = AstUtils.splitAndGet(2, l_PasswordRulesItems[7], "\u0002");
                int l_iLogsLifeTime = AppState.mnLogsLifeTime;
                try {
                   l_iLogsLifeTime = Integer.parseInt(l_StopServer);
                } catch (NumberFormatException e) {
                }
                AppState.mTmpRules.mLogsLifeTime = l_iLogsLifeTime;
            } else {
                AppState.mTmpRules.mLogsLifeTime = AppState.mnLogsLifeTime;
            }
            SharedPreferences sharedPref = PreferencesUtils.getPreferences(AstUtils.appContext);
            if (l_iParamsCount > 9) {
                AppState.mTmpRules.mAddedToAutoStartup = AstUtils.splitAndGet(2, l_PasswordRulesItems[9], "\u0002").equals("1");
            } else {
                AppState.mTmpRules.mAddedToAutoStartup = sharedPref.getBoolean("pref_appAutoStart", false);
            }
            if (!AppState.mb_rulesSent) {
               SharedPreferences.Editor edit = sharedPref.edit();
               edit.putBoolean("pref_appAutoStart", AppState.mTmpRules.mAddedToAutoStartup);
               edit.apply();
            }
         }

         if (!AppState.mb_rulesSent) {
             saveSysSettings(true);
         }
         CodeAction l_UpdateRustDesk = new CodeAction(2);
         l_UpdateRustDesk.resultCode = 0;
         AstUtils.sendToHandler(0, l_UpdateRustDesk, 207, 0);
      }
   public static String checkDeviceAccess(int nPosition, int a_nAccess,
                                          String a_sAMessage, boolean a_bForPass) {
      TsmConnectPermissions l_AnswConnectPerms;
      Seance l_pSeance;
      app.remote.input.Peer l_Pair;
      boolean l_IfTimeout;
      int l_IH, l_IM, l_AllowTo, l_AllowFrom, l_TimeCur, l_CurHour, l_CurMin;
      Calendar l_pTimeCur;

      l_AnswConnectPerms = new TsmConnectPermissions();
      l_AnswConnectPerms.aMessage = "";
      l_AnswConnectPerms.AssistantInstalled = false;
      l_AnswConnectPerms.Remote_USER_LOGGED_ON = true;
      String l_DescrLoc = AppState.account.computerName;
      l_AnswConnectPerms.RemoteComputerDescr = l_DescrLoc;

      l_pSeance = AstService.seances.get(nPosition);

      if (!AppState.mb_shouldStopServer && !AppState.mb_onlyForLicense) {
         Logger.logInfo(new StringBuilder("Неконтролируемый доступ запрещен для "), (String) l_pSeance.pair.hwid, "");
         l_AnswConnectPerms.e_info = "";
         l_AnswConnectPerms.CanAccess = false;
         l_AnswConnectPerms.aMessage = AstUtils.getResString(R.string.unattended_denied);
         AstUtils.sendQuasaVex((String) l_pSeance.pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
         AstService.seances.delete(nPosition);
         return "";
      }

      switch (a_nAccess) {
         case 0:
            l_Pair = l_pSeance.pair;
            String l_AllowDays = l_pSeance.state.mAllowDays;
            if (null != l_AllowDays && !l_AllowDays.isEmpty()) /*is not null*/
            {
               Calendar cal = new GregorianCalendar();
               int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
               int idx = (8 - dayOfWeek) % 7;

               if (!l_pSeance.state.mAllowDays.isEmpty()) {
                  l_AnswConnectPerms.CanAccess = l_pSeance.state.mAllowDays.startsWith("1", 6 - idx);
               } else {
                  l_AnswConnectPerms.CanAccess = true;
               }

               if (!l_AnswConnectPerms.CanAccess) {
                  l_AnswConnectPerms.aMessage = AstUtils.getResString(R.string.access_denied_by_rules);
                  l_pSeance.state.mRemoteDesktop = 2;
               }
            }
            if (l_AnswConnectPerms.CanAccess) {
               String l_sAllowTime;

               l_sAllowTime = l_pSeance.state.mAllowFromTime;
               if (null != l_sAllowTime && l_sAllowTime.isEmpty()) {
                  l_pSeance.state.mAllowFromTime = "00:00";
               } else {
                  if (!l_pSeance.state.mAllowFromTime.contains(":")) {
                     l_pSeance.state.mAllowFromTime = Logger.appendAll(new StringBuilder(), l_pSeance.state.mAllowFromTime, ":00");
                  }
               }

               l_sAllowTime = l_pSeance.state.mAllowToTime;
               if (null != l_sAllowTime && l_sAllowTime.isEmpty()) {
                  l_pSeance.state.mAllowToTime = "00:00";
               } else {
                  if (!l_pSeance.state.mAllowToTime.contains(":")) {
                     l_pSeance.state.mAllowToTime = Logger.appendAll(new StringBuilder(), l_pSeance.state.mAllowToTime, ":00");
                  }
               }
               String hour = AstUtils.splitAndGet(1, l_pSeance.state.mAllowFromTime, ":");
               l_IH = 0;
               try {
                  l_IH = Integer.parseInt(hour);
               } catch (NumberFormatException e) {
               }
               String sMinute = AstUtils.splitAndGet(2, l_pSeance.state.mAllowFromTime, ":");
               l_IM = 0;
               try {
                  l_IM = Integer.parseInt(sMinute);
               } catch (NumberFormatException e) {
               }
               l_AllowFrom = l_IH * 60 + l_IM;
               hour = AstUtils.splitAndGet(1, l_pSeance.state.mAllowToTime, ":");
               l_IH = 0;
               try {
                  l_IH = Integer.parseInt(hour);
               } catch (NumberFormatException e) {
               }
               sMinute = AstUtils.splitAndGet(2, l_pSeance.state.mAllowToTime, ":");
               l_IM = 0;
               try {
                  l_IM = Integer.parseInt(sMinute);
               } catch (NumberFormatException e) {
               }
               l_AllowTo = l_IH * 60 + l_IM;

               l_pTimeCur = Calendar.getInstance();
               l_CurHour = l_pTimeCur.get(Calendar.HOUR_OF_DAY);
               l_CurMin = l_pTimeCur.get(Calendar.MINUTE);
               l_TimeCur = l_CurHour * 60 + l_CurMin;

               l_IfTimeout = false;
               if (l_TimeCur >= l_AllowFrom && l_TimeCur <= l_AllowTo || 0 == l_AllowFrom && 0 == l_AllowTo) {
                  l_IfTimeout = true;
               }
               l_AnswConnectPerms.CanAccess = l_IfTimeout;

               if (l_AnswConnectPerms.CanAccess) {
                  l_pSeance.state.mAllowFrom = l_AllowFrom;
                  l_pSeance.state.mAllowTo = l_AllowTo;
               } else {
                  String pTimeAllowLoc = AstUtils.getResString(R.string.access_time_only);
                  l_AnswConnectPerms.aMessage = String.format(pTimeAllowLoc, l_pSeance.state.mAllowFromTime, l_pSeance.state.mAllowToTime);
                  l_pSeance.state.mRemoteDesktop = 2;
               }
            }
            break;

         case 4:
            AstUtils.log("", "Доступ запрещен для " + (String) l_pSeance.pair.hwid
                    + ", версия клиента не поддерживается");
            l_AnswConnectPerms.e_info = "";
            l_AnswConnectPerms.CanAccess = false;
            l_AnswConnectPerms.aMessage = a_sAMessage;
            AstUtils.sendQuasaVex((String) l_pSeance.pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
            return "";

         case 3:
            Logger.logInfo(new StringBuilder("Доступ запрещен политикой безопасности для "), (String) l_pSeance.pair.hwid, "");
            l_AnswConnectPerms.e_info = "";
            l_AnswConnectPerms.CanAccess = false;
            l_AnswConnectPerms.aMessage = "Доступ запрещен политикой безопасности";
            AstUtils.sendQuasaVex((String) l_pSeance.pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
            return "";

         default:
            if (!a_sAMessage.isEmpty()) {
               return a_sAMessage;
            }
            return "Неизвестная ошибка";
      }

      if (l_pSeance.state.mRemoteDesktop != 2) /*not FORBIDDEN*/ {
         l_AnswConnectPerms.CanAccess = true;
         l_pSeance.mwaiting = a_bForPass;
         if (!a_bForPass && (AppState.mPasswordRules.mSetType != 2 || !AppState.mPasswordRules.mPassword.isEmpty())) {
            l_pSeance.authDate = AstUtils.formatDate(new Date(), "dd.MM.yyyy");
         } else {
            l_pSeance.authDate = "";
         }

         if (l_pSeance.state.mRemoteDesktop == 1) {
            SystemClock.sleep(1);
            AstUtils.sendDialogMsg(1, nPosition, 0, "", "", 298);
            return "";
         } else {
            applyAccessDecision(nPosition, true);
         }
      } else {
         if (l_AnswConnectPerms.aMessage.isEmpty()) {
            l_AnswConnectPerms.aMessage = "Доступ запрещен политикой безопасности";
         }
      }

      if (l_pSeance.state.mRemoteDesktop == 1) {
         l_pSeance.state.mRemoteDesktop = 2;
      }

      if (l_pSeance.state.mRemoteDesktop == 2) /*deny*/ {
         Logger.logInfo(new StringBuilder("Доступ запрещен для "), (String) l_Pair.hwid, "");

         l_AnswConnectPerms.CanAccess = false;
         AstUtils.sendQuasaVex((String) l_Pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
      }

         return "";
   }
   public static void onGetAccessRights(String a_Rights, int a_iResCode, String a_sResMessage, String a_sGuid) {
      int l_Item = -1;
      for (int nn = 0; nn < AstService.seances.items.size(); nn++) {
         Seance l_pSeance = AstService.seances.get(nn);
         if (!l_pSeance.removed && a_sGuid.equals(l_pSeance.accessRequest)) {
            l_Item = nn;
            break;
         }
      }
      if (0 > l_Item) {
         AstUtils.log("", "onGetAccessRights: no seance for " + a_sGuid);
         return;
      }
      String l_sError = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      if (!l_sError.isEmpty()) {
         AstUtils.log("", "onGetAccessRights: " + l_sError);
         checkDeviceAccess(l_Item, 3, "", false);
         return;
      }
      String[] l_Items = a_Rights.split("\u0003");
      SeancePermissions l_Rules = AstService.seances.get(l_Item).state;
      byte[] l_Modes = new byte[4];
      for (int nn = 0; nn < 4; nn++) {
         l_Modes[nn] = 2;
         if (l_Items.length > nn) {
            try {
               l_Modes[nn] = Byte.parseByte(AstUtils.splitAndGet(2, l_Items[nn], "\u0002"));
            } catch (NumberFormatException e) {
            }
         }
      }
      l_Rules.mRemoteDesktop = l_Modes[0];
      l_Rules.mFullControl = l_Modes[1];
      l_Rules.mFileTransfer = l_Modes[2];
      l_Rules.mInfo = l_Modes[3];
      l_Rules.mAllowDays = l_Items.length > 4 ? AstUtils.splitAndGet(2, l_Items[4], "\u0002") : "";
      l_Rules.mAllowFromTime = l_Items.length > 5 ? AstUtils.splitAndGet(2, l_Items[5], "\u0002") : "";
      l_Rules.mAllowToTime = l_Items.length > 6 ? AstUtils.splitAndGet(2, l_Items[6], "\u0002") : "";
      l_Rules.mDropByTime = l_Items.length > 7 && AstUtils.splitAndGet(2, l_Items[7], "\u0002").equals("1");
      // the device's own access rules (its settings, while they are in force) narrow what the server allows
      SharedPreferences l_Prefs = PreferencesUtils.getPreferences(AstUtils.appContext);
      if (!"0".equals(l_Prefs.getString("settingsType", "1"))) {
         if (!l_Prefs.getBoolean("prefAccessRulesFileMan", true)) l_Rules.mFileTransfer = 2;
         if (!l_Prefs.getBoolean("prefAccessRulesSysInfo", true)) l_Rules.mInfo = 2;
         l_Rules.chatAllowed = l_Prefs.getBoolean("prefAccessRulesChat", true);
      }
      checkDeviceAccess(l_Item, 0, "", false);
   }
   public static void applyAccessDecision(int nPosition, boolean a_bAllowed) {

      TsmConnectPermissions l_AnswConnectPerms = new TsmConnectPermissions();
      Seance l_pSeance;
      l_AnswConnectPerms.Remote_USER_LOGGED_ON = true;
      l_AnswConnectPerms.AssistantInstalled = false;
      l_AnswConnectPerms.CanAccess = a_bAllowed;
      l_AnswConnectPerms.RemoteComputerDescr = AppState.account.computerName;
      if (!a_bAllowed) {
         l_AnswConnectPerms.aMessage = "Пользователь отказал в доступе к устройству";
         AstService.seances.get(nPosition).state.mRemoteDesktop = 2;
      } else {
         AstUtils.log("", "Соединение разрешено");
      }

      if (a_bAllowed) {
         try {
            l_pSeance = AstService.seances.get(nPosition);
         } catch (Exception e) {
            l_AnswConnectPerms.CanAccess = false;
            l_pSeance = null;
         }
         if (null != l_pSeance) {
            AstUtils.log("", "Calling DoGetLoggingRulesForDevice, hwid = " + (String) l_pSeance.pair.hwid + ", userId = " + l_pSeance.userId);
            sendConnectPermissions(nPosition);
         }
      } else {
         Logger.logInfo(new StringBuilder("Access denied for "), (String) AstService.seances.get(nPosition).pair.hwid, "");

        l_AnswConnectPerms.CanAccess = false;
        AstUtils.sendQuasaVex((String) AstService.seances.get(nPosition).pair.hwid, l_AnswConnectPerms.toJsonByteArray(), 51, false);
      }

      if (!AstService.seances.get(nPosition).blocked && l_AnswConnectPerms.CanAccess) {
         int l_iClientBuild = (int) AstService.seances.get(nPosition).clientBuild;
         AstUtils.initCrypt4Connection((String) AstService.seances.get(nPosition).pair.hwid, l_iClientBuild, AstService.seances.get(nPosition).computerDescr, false);
      }
   }
   public static void onGetSysSettings(String a_SysSettings, int a_iResCode,
           String a_sResMessage, boolean a_bStartServices) {
      String l_sError;
      String l_sExtraSetting = "";

      AstUtils.log("", "onGetSysSettings() start");
      l_sError = getErrorMessage(a_sResMessage, a_iResCode, "", true);
      if (l_sError.isEmpty()) {
         String l_sLogServerItem = AstUtils.splitAndGet(1, a_SysSettings, "\u0003");
         ServerRules l_LogRules = AppState.mLogRules;
         l_LogRules.mExtra = AstUtils.splitAndGet(2, l_sLogServerItem, "\u0002");
         AstUtils.log("", "Logging server: " + AstUtils.splitAndGet(2, l_sLogServerItem, "\u0002"));
         String l_sLogServerKind = AstUtils.splitAndGet(2, AstUtils.splitAndGet(2, a_SysSettings, "\u0003"), "\u0002");
         int l_iLogServerKind;
         try {
            l_iLogServerKind = Integer.parseInt(l_sLogServerKind);
         } catch (NumberFormatException e) {
            l_iLogServerKind = 0;
         }
         l_LogRules.mSetType = l_iLogServerKind;
         AppState.mb_defaultSettings = AstUtils.splitAndGet(2, AstUtils.splitAndGet(8, a_SysSettings, "\u0003"), "\u0002").equals("0");
         if (!AppState.mb_defaultSettings) {
            AppState.mPasswordRules.mState = 0;
            AppState.mb_rulesSent = false;
            saveSysSettings(false);
         }
         String[] l_Items = a_SysSettings.split("\u0003");
         if (l_Items.length > 10) {
            AppState.serverFlags.flag10 = AstUtils.splitAndGet(2, l_Items[10], "\u0002").equals("1");
         }
         if (l_Items.length > 11) {
            l_sExtraSetting = AstUtils.splitAndGet(2, l_Items[11], "\u0002");
         }
         if (l_Items.length > 12) {
            AppState.serverFlags.forceLogging = AstUtils.splitAndGet(2, l_Items[12], "\u0002").equals("1");
         } else {
            AppState.serverFlags.forceLogging = false;
         }
         if (!l_sExtraSetting.equals(AppState.msExtraSetting)) {
            AppState.msExtraSetting = l_sExtraSetting;
            Logger.sendMessage(1, 407, 0);
         }
         int l_iCount = l_Items.length;
         int l_iNext = 14;
         if (l_iCount > 14 && BuildFlags.withUpdates) {
            AppState.mUpdateInfo.updateServer = AstUtils.splitAndGet(2, l_Items[14], "\u0002");
            l_iNext = 15;
         }
         if (l_Items.length > 15) {
            l_iNext = 16;
         }
         int l_iExtraStart = 17;
         if (l_Items.length > 16 && BuildFlags.withUpdates) {
            String l_sUpdateServer = AstUtils.splitAndGet(2, l_Items[16], "\u0002");
            if (!l_sUpdateServer.isEmpty()) {
               AppState.mUpdateInfo.updateServer = l_sUpdateServer;
            }
            l_iNext = 17;
         }
         if (l_Items.length > 17) {
            l_iNext = 18;
         }
         if (l_Items.length > 18) {
            l_iNext = 19;
         }
         if (l_Items.length > 16 && BuildFlags.withUpdates) {
            String l_sUpdateServer = AstUtils.splitAndGet(2, l_Items[16], "\u0002");
            if (!l_sUpdateServer.isEmpty()) {
               AppState.mUpdateInfo.updateServer = l_sUpdateServer;
            }
         } else {
            l_iExtraStart = l_iNext;
         }
         if (l_Items.length > 28) {
            AppState.serverFlags.domainEnabled = AstUtils.splitAndGet(2, l_Items[28], "\u0002").equals("1");
            l_iExtraStart = 29;
         } else {
            AppState.serverFlags.domainEnabled = false;
         }
         if (l_Items.length > 30) {
            AppState.serverFlags.flag30 = AstUtils.splitAndGet(2, l_Items[30], "\u0002").equals("1");
            l_iExtraStart = 31;
         } else {
            AppState.serverFlags.flag30 = false;
         }
         AppState.hideLoginStorePassw = 0;
         try {
            if (l_Items.length > l_iExtraStart) {
               // remaining items are "key/value" pairs of extra settings
               for (; l_iExtraStart < l_Items.length; l_iExtraStart++) {
                  String l_sKey = l_Items[l_iExtraStart].split("\u0002")[0].substring(1);
                  int l_iKey;
                  try {
                     l_iKey = Integer.parseInt(l_sKey);
                  } catch (NumberFormatException e) {
                     l_iKey = 0;
                  }
                  if (l_iKey >= 1000) {
                     String l_sValue = l_Items[l_iExtraStart].split("\u0002")[1];
                     String l_sKeyName;
                     switch (l_iKey) {
                        case 1033: {
                           int l_iTimeout;
                           try {
                              l_iTimeout = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                              l_iTimeout = 30;
                           }
                           AppState.mAuthTimeout = l_iTimeout * 1000;
                           l_sKeyName = "SC_AUTH_TIMEOUT";
                           break;
                        }
                        case 1042: {
                           l_sKeyName = "SC_DEVMAN_1000_VALUE";
                           int l_iValue = AppState.mDevman1000Value;
                           try {
                              l_iValue = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                           }
                           AppState.mDevman1000Value = l_iValue;
                           break;
                        }
                        case 1058: {
                           l_sKeyName = "SC_DROP_SESSION_WARNING_MIN";
                           int l_iValue = AppState.mDropSessionWarningMin;
                           try {
                              l_iValue = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                           }
                           AppState.mDropSessionWarningMin = l_iValue;
                           break;
                        }
                        case 1062: {
                           l_sKeyName = "SC_SUPPORT_MAX_FILE_SIZE";
                           int l_iValue = AppState.mMaxFileSize;
                           try {
                              l_iValue = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                           }
                           AppState.mMaxFileSize = l_iValue;
                           break;
                        }
                        case 1047: {
                           int l_iHide;
                           try {
                              l_iHide = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                              l_iHide = 0;
                           }
                           AppState.hideLoginStorePassw = l_iHide;
                           int l_iVisible;
                           if (l_iHide == 0 && AppState.mLoginStorePassword) {
                              l_iVisible = 0;
                           } else {
                              l_iVisible = 1;
                           }
                           WinAction l_WinMsg = new WinAction();
                           l_WinMsg.lParam = R.id.login_progress;
                           l_WinMsg.wParam = l_iVisible;
                           AstUtils.sendWinMsgToHandler(1, l_WinMsg, 409);
                           l_sKeyName = "SC_HIDE_LOGIN_STORE_PASSW";
                           break;
                        }
                        case 1048: {
                           l_sKeyName = "SC_SUPPORT_MAX_LOG_DAY";
                           int l_iValue = AppState.mLogsLifeTime;
                           try {
                              l_iValue = Integer.parseInt(l_sValue);
                           } catch (NumberFormatException e) {
                           }
                           AppState.mLogsLifeTime = l_iValue;
                           break;
                        }
                        default:
                           l_sKeyName = "";
                           break;
                     }
                     AstUtils.log("", "Extra key (" + l_sKeyName + " = " + l_iKey + ") = " + l_sValue);
                  }
               }
            }
         } catch (Exception e) {
            Logger.logError(e, new StringBuilder("onGetSysSettings(): "), "");
         }
      }
      if (BuildFlags.withUpdates) {
         UpdateInfo l_UpdateInfo = AppState.mUpdateInfo;
         if (l_UpdateInfo.updateServer.isEmpty()) {
            AstUtils.log("", "No update server provided");
         } else {
            Logger.logInfo(new StringBuilder("Update server: "), l_UpdateInfo.updateServer, "");
         }
      }
      if (!l_sError.isEmpty()) {
         AstUtils.log("", "onGetSysSettings(): ".concat(l_sError));
      }
      if (!a_bStartServices) {
         doGetLoggingRules();
      }
   }
   public static String parseLicenseInfo(String a_LicenseInfo, boolean a_ofConnector) {
      String[] l_LIItems;
      String l_Item;
      PositionCache l_pLicenseInfo;
      int l_iParamsCount;
      boolean l_ExchType5;

      l_LIItems = a_LicenseInfo.split("\u0003");
      l_pLicenseInfo = AppState.licenseInfo;
      if (!a_ofConnector) {
         l_pLicenseInfo = (PositionCache) AppState.account.licenseCache;
      }
      try {
         l_Item = AstUtils.splitAndGet(2, l_LIItems[0], "\u0002");
         int l_iValue = 0;
         try {
            l_iValue = Integer.parseInt(l_Item);
         } catch (NumberFormatException e) {
         }
         l_pLicenseInfo.savedX = l_iValue;

         l_Item = AstUtils.splitAndGet(2, l_LIItems[1], "\u0002");
         l_iValue = 0;
         try {
            l_iValue = Integer.parseInt(l_Item);
         } catch (NumberFormatException e) {
         }
         l_pLicenseInfo.savedY = l_iValue;

         l_iParamsCount = l_LIItems.length;
         if (l_iParamsCount > 4) {
            l_pLicenseInfo.licenseName = AstUtils.splitAndGet(2, l_LIItems[4], "\u0002");
         }
         if (l_iParamsCount > 5) {
            l_Item = AstUtils.splitAndGet(2, l_LIItems[5], "\u0002");
            l_iValue = 0;
            try {
               l_iValue = Integer.parseInt(l_Item);
            } catch (NumberFormatException e) {
            }
            l_pLicenseInfo.count = l_iValue;
         }

      } catch (Exception e) {
         AstUtils.logException("", "parseLicenseInfo: ".concat(a_LicenseInfo), e);
         return AstUtils.getResString(2131820830) + e.getLocalizedMessage();
      }
      AstUtils.log("", "parseLicenseInfo: id = " + l_pLicenseInfo.savedX);

      if (a_ofConnector) {
         if (!msLicenseInfo.equals(a_LicenseInfo)) {
            SharedPreferences.Editor sharedPreferencesEditor = PreferencesUtils.getPreferences(AstUtils.appContext).edit();
            String sLicenseNameLoc = (String) AppState.licenseInfo.licenseName;
            int licenseConnectionsCount = AppState.licenseInfo.count;

            String prefKey = a_ofConnector ? "pref_licName" : "pref_userLicName";
            sharedPreferencesEditor.putString(prefKey, sLicenseNameLoc);
            String prefKeyConnCount = a_ofConnector ? "pref_licConnCount" : "pref_userLicConnCount";
            sharedPreferencesEditor.putString(prefKeyConnCount, String.valueOf(licenseConnectionsCount));
            sharedPreferencesEditor.apply();
            AstUtils.sendToHandler(5, new CodeAction(2), 1110, 0);
            AstUtils.sendToHandler(11, new CodeAction(2), 284, 0);
         }
         msLicenseInfo = a_LicenseInfo;
         Logger.sendMessage(1, 1111, 0);
      }

      l_ExchType5 = false;
      l_pLicenseInfo = AppState.licenseInfo;
      if (0 == l_pLicenseInfo.savedY && 0 < l_pLicenseInfo.savedX) {
         l_ExchType5 = true;
      } else {
         l_pLicenseInfo = (PositionCache) AppState.account.licenseCache;
         if (0 == l_pLicenseInfo.savedY && 0 < l_pLicenseInfo.savedX) {
            l_ExchType5 = true;
         }
      }
      AstClient.SetProperty(16390, l_ExchType5 ? "1" : "0");
      return "";
   }
   public static String getErrorMessage(String a_sResMessage, int a_iResCode,
           String a_sResPrefix, boolean a_bLog) {
      String l_sError;
      if (a_iResCode == 0) {
         l_sError = "";
      } else {
         if (a_sResMessage.isEmpty()) {
            l_sError = Logger.errorText(a_iResCode, "Непредвиденная ошибка, код ");
         } else {
            l_sError = a_sResMessage;
         }
      }
      if (a_bLog) {
         if (!l_sError.isEmpty()) {
            AstUtils.log("", a_sResPrefix.concat(" ").concat(l_sError));
            AstUtils.sendStatusNotice(0, l_sError);
         }
      }
      return l_sError;
   }
   public static HashDiff checkAuthResult(int a_iResCode, String a_sResMessage) {
      HashDiff result = new HashDiff(2);
      boolean iSessionActive = false;
      String l_sError = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      result.error = l_sError;
      if (!l_sError.isEmpty()) {
         if (AppState.sessionActive && 2 == Math.abs(a_iResCode)) {
            iSessionActive = true;
         }
         if (iSessionActive) {
            doLogoff();
         }
         result.logoff = iSessionActive;
      } else {
         result.logoff = false;
      }
      return result;
   }
   public static void readFixedConfig(Context a_context) {
      BufferedReader reader = null;
      try {
         AssetManager assetManagerRef = a_context.getResources().getAssets();
         String[] files = assetManagerRef.list("");
         Objects.requireNonNull(files);
         List<String> filesList = Arrays.asList(files);

         mbFixedConfig = filesList.contains("assistant.acfg");
         if (!mbFixedConfig) {
            AstUtils.log("", "Fixed config not found");
            return;
         }

         reader = new BufferedReader(new InputStreamReader(a_context.getResources().getAssets().open("assistant.acfg"), StandardCharsets.UTF_8));
         String mLine;

         SharedPreferences sharedPrefs = a_context.getSharedPreferences(PreferencesUtils.getPreferencesName(a_context), Context.MODE_PRIVATE);
         String sAddToOrgToken = sharedPrefs.getString("addToOrgToken", "");
         SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

         while ((mLine = reader.readLine()) != null) {
            mLine = mLine.trim();

            if (mLine.toUpperCase().startsWith("NET.ID_ADDR")) {
               msIdServerAddress = mLine.substring("NET.ID_ADDR".length() + 1);
            }
            if (mLine.toUpperCase().startsWith("NET.ID_PORT")) {
               miIdServerPort = Integer.parseInt(mLine.substring("NET.ID_PORT".length() + 1));
            }
            if (mLine.toUpperCase().startsWith("MAIN.CALC_HASH")) {
               mbCalcHash = Integer.parseInt(mLine.substring("MAIN.CALC_HASH".length() + 1)) == 1;
               sharedPrefsEdit.putBoolean("prefNoHashCalc", !mbCalcHash);
               mbCalcHashSet = true;
            }
            if (mLine.toUpperCase().startsWith("DEVICEINFO.ORGTOKEN")) {
               msOrgToken = mLine.substring("DEVICEINFO.ORGTOKEN".length() + 1);
            }
            AstUtils.log("", "Parse fixed config: " + mLine);
         }

         if (!msIdServerAddress.isEmpty()) {
            sharedPrefsEdit.putString("prefIdServerAddress", msIdServerAddress + ":" + miIdServerPort);
            sharedPrefsEdit.putBoolean("prefOwnIdServer", true);
         }

         if (!msOrgToken.isEmpty() && sAddToOrgToken.equals(msOrgToken)) {
            msOrgToken = "";
         }
         sharedPrefsEdit.apply();
      } catch (Exception e) {
         mbFixedConfig = false;
         AstUtils.log("", "Error parse config: " + e.getMessage());
      } finally {
         if (reader != null) {
            try {
               reader.close();
            } catch (Exception e) {
               Logger.logError(e, new StringBuilder("Error close reader (parse config): "), "");
            }
         }
      }
   }
   public static Uri saveImageToGallery(RemoteDesktopActivity a_context, File sourceFile) {

      if (!sourceFile.exists()) {
         return null;
      }

      String displayName = sourceFile.getName();
      String mimeType = getMimeType(displayName);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         // API >= 29: MediaStore API with scoped storage
         ContentResolver resolver = a_context.getContentResolver();

         // Ищем уже существующий файл с таким именем
         Uri existingUri = null;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String selection = MediaStore.Images.Media.RELATIVE_PATH + "=? AND " +
                               MediaStore.Images.Media.DISPLAY_NAME + "=?";
            String[] args = new String[]{Environment.DIRECTORY_PICTURES + File.separator + "Assistant", displayName};
            try (Cursor cursor = a_context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    selection,
                    args,
                    null)) {
               if (cursor != null && cursor.moveToFirst()) {
                  long id = cursor.getLong(0);
                  existingUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
               }
            }
         }

         if (existingUri != null) {
            // Файл уже существует, перезаписываем его
            try (OutputStream outputStream = resolver.openOutputStream(existingUri);
                 FileInputStream inputStream = new FileInputStream(sourceFile)) {
               Cursor checkCursor = resolver.query(
                       existingUri,
                       new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                       null,
                       null,
                       null
               );
               if (checkCursor != null && checkCursor.moveToFirst()) {
                  String existingName = checkCursor.getString(0);
                  String existingPath = checkCursor.getString(1);
                  checkCursor.close();
                  // Удаляем существующую запись
                  resolver.delete(existingUri, null, null);

                  ContentValues values = new ContentValues();
                  values.put(MediaStore.Images.Media.DISPLAY_NAME, existingName);
                  values.put(MediaStore.Images.Media.RELATIVE_PATH, existingPath);
                  values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(existingName));

                  // Создаём новую запись с тем же именем и путём
                  Uri newUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                  if (newUri != null) {
                     try (OutputStream newOutputStream = resolver.openOutputStream(newUri);
                          FileInputStream newInputStream = new FileInputStream(sourceFile)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = newInputStream.read(buffer)) > 0) {
                           newOutputStream.write(buffer, 0, length);
                        }
                     }
                     return newUri;
                  }
               } else if (checkCursor != null) {
                  checkCursor.close();
               }
            } catch (IOException e) {
               return null;
            }
         } else {
            // Файл не существует, создаём новый
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "Assistant");

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
               try (OutputStream outputStream = resolver.openOutputStream(uri);
                    FileInputStream inputStream = new FileInputStream(sourceFile)) {
                  byte[] buffer = new byte[8192];
                  int length;
                  while ((length = inputStream.read(buffer)) > 0) {
                     outputStream.write(buffer, 0, length);
                  }
                  outputStream.flush();
                  return uri;
               } catch (IOException e) {
                  resolver.delete(uri, null, null);
                  return null;
               }
            }
         }
      } else {
         // API < 29: Прямой доступ к файлу
         File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
         File assistantDir = new File(picturesDir, "Assistant");

         if (!assistantDir.exists() && !assistantDir.mkdirs()) {
            return null;
         }

         File destFile = new File(assistantDir, displayName);

         // Если файл уже существует, проверяем размер
         if (destFile.exists()) {
            if (destFile.length() == sourceFile.length()) {
               // Файл уже есть и размер совпадает - не дублируем
               return Uri.fromFile(destFile);
            }

            // Размер отличается - создаём файл с уникальным именем
            String nameWithoutExt;
            String ext;
            int lastDot = displayName.lastIndexOf('.');
            if (lastDot > 0) {
               nameWithoutExt = displayName.substring(0, lastDot);
               ext = displayName.substring(lastDot);
            } else {
               nameWithoutExt = displayName;
               ext = "";
            }

            int counter = 1;
            destFile = new File(assistantDir, displayName);
            while (destFile.exists()) {
               String newName = nameWithoutExt + "(" + counter + ")" + ext;
               destFile = new File(assistantDir, newName);
               counter++;
            }
         }

         try (FileInputStream inputStream = new FileInputStream(sourceFile);
              FileOutputStream outputStream = new FileOutputStream(destFile)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
               outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            // Обновляем галерею, чтобы файл отобразился
            MediaScannerConnection.scanFile(
                    a_context,
                    new String[]{destFile.getAbsolutePath()},
                    null,
                    new MediaScanListener()
            );

            return Uri.fromFile(destFile);
         } catch (IOException e) {
            // Ошибка сохранения
            return null;
         }
      }

      return null;
   }
   public static void onConnectionEstablished(final int
        nSeancePosition) {

        Seance l_pSeance;
        String l_hwid;
        String l_BaseName;

        l_pSeance = AstService.seances.get(nSeancePosition);
        l_pSeance.connected = true;
        l_hwid = (String) l_pSeance.pair.hwid;
        Logger.logWarn("Установлено входящее соединение с ", l_hwid, "");
        if (null == AppState.channelDispatcher) {
            AppState.channelDispatcher = new TaskDispatcher("");
            AppState.channelDispatcher.start();
        }
        app.chat.ChatWorker.startFor(nSeancePosition);

        CodeAction codeAction = new CodeAction(2);
        codeAction.resultData = l_hwid;
        AstUtils.sendToHandler(1, codeAction, 293, 0);

        addServerLog(nSeancePosition);

        if (null != (String) AstService.seances.get(nSeancePosition).pair.displayName) {
            l_BaseName = (String) AstService.seances.get(nSeancePosition).pair.displayName
                    + " (" + l_hwid + ")";
        } else {
            l_BaseName = l_hwid;
        }
        String l_Warn = String.format(AstUtils.appContext.getResources().getString(R.string.peer_connected), l_BaseName);

        NetworkHub.logDatabase.logToServer(nSeancePosition,
                "C\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432",
                l_Warn, "", -1);
        AstUtils.sendStatusNotice(0, l_Warn);
        AstUtils.playNotificationSound();
        String l_RemoteName = l_pSeance.remoteComputerName;
        int l_iClientBuild = (int) l_pSeance.clientBuild;
        ConnectionEntry connectedSession = new ConnectionEntry(l_hwid, l_iClientBuild, l_RemoteName, true);
        AppState.connectionsAdapter.connections.add(connectedSession);
        AstUtils.sendToHandler(1, new CodeAction(2), 209, 0);

        if (AstService.seances.countByDirection(false) > 0) {
            if (null != AstService.seances.wakeLock) /*wake lock has been created*/ {
                if (!AstService.seances.wakeLock.isHeld()) /*does not hold*/ {
                    AstService.seances.wakeLock.acquire(3600000L);
                }
            }
        }

        AstUtils.sendSimpleResult(0);

        if (l_pSeance.state.mDropByTime) {
            SeanceList l_Seances = AstService.seances;
            if (null == l_Seances.listener || (null == l_Seances.listener.timer || null == l_Seances.listener.thread)) {
                DropConnectionByTimeTask listener = new DropConnectionByTimeTask(5);
                AstUtils.log("", "DropConnectionByTimeTask created ");
                l_Seances.listener = listener;
                if (null != listener.timer) {
                    listener.cancelTimer();
                }

                HandlerThread thread = new HandlerThread("DropConnectionThread");
                listener.thread = thread;
                thread.start();
                Looper looper = ((HandlerThread) listener.thread).getLooper();
                listener.handler = new Handler(looper);
                Timer timer = new Timer();
                listener.timer = timer;
                timer.schedule(new RefreshTask(listener, 0), 20000L, 20000L);
            }
        }
    }
   public static int isNonEmpty(String str) {
      return !str.isEmpty() ? 1 : 0;
   }
   public static boolean addDirToZip(final File rootPath, final File sourceDir, final ZipOutputStream zos, final byte[] buf) {
      File[] files = sourceDir.listFiles();
      if (files != null) {
         for (File file : files) {
            if (file.isDirectory()) {
               if (!addDirToZip(rootPath, file, zos, buf)) {
                  return false;
               }
            } else {
               long fileTime = System.currentTimeMillis() - AppState.mLogsLifeTime * 86400000L;
               if (file.lastModified() > fileTime) {
                  String relativePath = rootPath.toURI().relativize(file.toURI()).getPath();
                  try {
                     try (FileInputStream fis = new FileInputStream(file);
                          BufferedInputStream bis = new BufferedInputStream(fis)) {
                        ZipEntry entry = new ZipEntry(relativePath);
                        zos.putNextEntry(entry);
                        int count;
                        while ((count = bis.read(buf)) != -1) {
                           zos.write(buf, 0, count);
                        }
                        zos.closeEntry();
                        AstUtils.log("", "ZIP: add file: " + relativePath);
                     }
                  } catch (IOException e) {
                     AstUtils.log("", "ZIP: add file error " + file.getName() + ": " + e.getMessage());
                     return false;
                  }
               }
            }
         }
      }
      return true;
   }
   public static void saveSysSettings(boolean a_bSaveLN) {

      ServerRules l_Settings;
      SharedPreferences.Editor l_Editor;

      if (AppState.mb_rulesSent) {
         return;
      }

      l_Settings = AppState.mPasswordRules;
      l_Settings.mSetType = AppState.mTmpRules.mSetType;
      l_Settings.mPassword = AppState.mTmpRules.mPassword;
      l_Settings.mExtra = AppState.mTmpRules.mPassword1251;
      if (AppState.mnDynPassLifeTime != AppState.mTmpRules.mDynPassLifeTime) {
         AppState.mnDynPassLifeTime = AppState.mTmpRules.mDynPassLifeTime;
         Logger.sendMessage(1, 1117, 0);
      }

      if (a_bSaveLN) {
         AppState.lastKey = AstUtils.generateRandomPassword();
         Logger.sendMessage(1, 291, 0);
      }

      AppState.mnLogsLifeTime = AppState.mTmpRules.mLogsLifeTime;
      AppState.mb_shouldStopServer = AppState.mTmpRules.mShouldStopServer;
      AstUtils.log("", "saveSysSettings()");
      SystemClock.sleep(1);
      l_Editor = PreferencesUtils.getPreferences(AstUtils.appContext).edit();
      l_Editor.putString("passLifeTime", String.valueOf(AppState.mnDynPassLifeTime));
      l_Editor.putString("fixPass", l_Settings.mPassword);
      l_Editor.putString("fixPass1251", l_Settings.mExtra);
      l_Editor.putString("dynPassKind", String.valueOf(l_Settings.mSetType));
      l_Editor.putString("logsLifeTime", String.valueOf(AppState.mnLogsLifeTime));
      if (!AppState.mb_defaultSettings) {
         l_Editor.putString("settingsType", String.valueOf(0));
      } else if (AppState.mb_rulesSent) {
         l_Editor.putString("settingsType", String.valueOf(4));
      }
      l_Editor.apply();
   }
   public static boolean saveBitmapAsJpeg(File a_file, Bitmap a_image) {

      FileOutputStream l_FOS;
      boolean l_bCompressed;

      l_bCompressed = false;
      AstUtils.log("", "compressAndSaveImage():");
      try {
         l_FOS = new FileOutputStream(a_file);
         l_bCompressed = a_image.compress(Bitmap.CompressFormat.JPEG, 100, l_FOS);
         if (l_bCompressed) {
            AstUtils.log("", "Save screenshot " + a_file.getName());
         }
         l_FOS.close();
      } catch (IOException e) {
         AstUtils.log("", "Save screenshot failed: " + e.getMessage());
      }
      return l_bCompressed;
   }
   public static void detachAllSeances(boolean a_bDetachReader) {
      String l_hwid;

      if (null == AstService.seances || null == AstService.seances.items) {
         return;
      }
      for (int nn = 0; nn < AstService.seances.items.size(); nn++) {
         if (!AstService.seances.get(nn).removed) {
            l_hwid = (String) AstService.seances.get(nn).pair.hwid;
            detachClient(l_hwid, a_bDetachReader);
         }
      }
   }
   public static void detachClient(String a_sDeviceHashLoc, boolean a_bDetachReader) {
      AstUtils.sendQuasaVex(a_sDeviceHashLoc, new byte[1], 93, false);
      AstUtils.log("", "AstClient.SetProperty(AstClient.JPR_DETACH_CLIENT," + a_sDeviceHashLoc + ")");
      AstClient.SetProperty(770, a_sDeviceHashLoc);
      MouseService.sendKeyEvent(false, 0, 0, 1);

      if (!AstService.seances.hasDesktopOn()) {
         Logger.sendMessage(10, 3102, 0);
      }

      detachSeance(a_sDeviceHashLoc, a_bDetachReader);
      AstService.seances.fileManagerBusy = false;
      AstService.seances.desktopBusy = false;
   }
   public static void notifyDetachAll() {
      String l_hwid;
      if (null == AstService.seances || null == AstService.seances.items) {
         return;
      }
      for (int nn = 0; nn < AstService.seances.items.size(); nn++) {
         if (!AstService.seances.get(nn).removed) {
            l_hwid = (String) AstService.seances.get(nn).pair.hwid;
            AstUtils.sendQuasaVex(l_hwid, new byte[1], 93, false);
         }
      }
   }
   public static void onAuthCompleted(int k, String l_hwid) {

      Seance l_pSeance;

      AstUtils.log("", ">>> DoAuthCompleted, SeanceId = " + k + ", hwid = " + l_hwid);

      l_pSeance = AstService.seances.get(k);

      String l_RemoteName = l_pSeance.remoteComputerName;
      int l_iClientBuild = (int) l_pSeance.clientBuild;
      ConnectionEntry connectedSession = new ConnectionEntry(l_hwid, l_iClientBuild, l_RemoteName, false);
      AppState.connectionsAdapter.connections.add(connectedSession);
      AstUtils.sendToHandler(1, new CodeAction(2), 209, 0);

      if (null == AppState.channelDispatcher) {
         AppState.channelDispatcher = new TaskDispatcher("");
         AppState.channelDispatcher.start();
      }
      app.chat.ChatWorker.startFor(k);

      CodeAction codeAction = new CodeAction(2);
      codeAction.resultData = l_hwid;
      AstUtils.sendToHandler(1, codeAction, 293, 0);

      AppState.setState(9);
      AppState.setState(1);
      MainActivity.messageHandler.sendEmptyMessageDelayed(207, 200L);
      AstUtils.sendToHandler(1, new CodeAction(2), 405, 0);

      String sName = (String) l_pSeance.pair.displayName;
      if (null == sName) {
         sName = "";
      }

      CodeAction nameNotice = new CodeAction(2);
      nameNotice.resultMessage = l_hwid;
      nameNotice.textData = sName;
      AstUtils.sendToHandler(1, nameNotice, 1104, 0);

      AstUtils.sendDialogMsg(1, 0, k, l_hwid, "", 1108);

   }
   public static void doConnectionFailed(String l_hwid, String a_sFailReason) {
        Logger.logWarn("doConnectionFailed, hwid = ", l_hwid, "");
        AstUtils.sendDialogMsg(1, 0, 0, l_hwid, a_sFailReason, 302);
    }
   public static void doConnectionFailedServer(String l_hwid, String a_sFailReason) {
        Logger.logWarn("doConnectionFailedServer, hwid = ", l_hwid, "");
        AstUtils.sendDialogMsg(1, 0, 0, l_hwid, a_sFailReason, 303);
    }
   public static void doGetActions() {

      String l_request;
      AstUtils.log("", ">>> doGetActions()");
      l_request = "";
      AppState.flags.mDirectConnect = false;
      AppState.flags.mUnattendedAccess = false;
      AppState.flags.mUseForExternalLogin = false;
      AppState.flags.mCustomize = false;
      AppState.flags.mView = false;
      AppState.flags.mRemoteDesktop = false;
      AppState.flags.mTransferFiles = false;
      AppState.flags.mLogging = false;
      if (!AppState.deviceId.isEmpty()) {
         l_request = AstUtils.buildTaggedField(AppState.deviceId, 1, true);
         if (AppState.sessionActive) {
            StringBuilder builder = Texts.appendTo(l_request, "\u0003");
            AccountData info = AppState.account;
            builder.append(AstUtils.buildTaggedField(info.accessToken, 2, false));
            String refreshField = AstUtils.buildTaggedField(info.refreshToken, 3, true);
            l_request = builder.append(refreshField).toString();
         }
      }
      AppState.mDoGetActionsguuid = AstUtils.generateGuid();
      AstUtils.callIdSrvFunc(28, l_request, AppState.mDoGetActionsguuid);
   }
   public static void doGetLicenseInfoUser() {

      String s0;

      AstUtils.log("", ">>> DoGetLicenseInfoUser");

      if (!AppState.sessionActive) {
         AstUtils.log("", "doGetLicenseInfoUser - not logged on");
         return;
      }

      AppState.mDoGetLicenseInfoUserguuid = AstUtils.generateGuid();
      s0 = "";
      s0 = s0 + AppState.deviceId + "\u0003";
      AccountData info = AppState.account;
      s0 = s0 + (String) info.accessToken + "\u0003";
      s0 = s0 + (String) info.refreshToken;
      if (!AstUtils.callIdSrvFunc(79, s0, AppState.mDoGetLicenseInfoUserguuid)) {
         AstUtils.sendErrorRes(79);
      }
   }
   public static void doGetLoggingRules() {

      AstUtils.log("", "Calling DoGetLoggingRulesForDeviceA");
      if (AppState.deviceId.isEmpty()) {
         return;
      }

      AppState.mStartLoggingguuid = AstUtils.generateGuid();
      AstUtils.callIdSrvFunc(30, "p1\u0002" + AppState.deviceId,
              AppState.mStartLoggingguuid);
   }
   public static boolean doGetSomeDeviceInfo(String l_hwid, String l_Code) {
      String str0;
      String str1;

      AstUtils.log("", "doGetSomeDeviceInfo, hwid = \"" + l_hwid + "\"");
      String localActiveIdHash = AppState.deviceId;
      boolean isEquals = AstUtils.equalsIgnoreSpaces(l_hwid, localActiveIdHash);
      if (isEquals) /*same device*/ {
         str0 = "";
      } else {
         AccountData info = AppState.account;
         str0 = Logger.appendAll(new StringBuilder("p1\u0002").append(info.accessToken).append("\u0003"), info.refreshToken, "\u0003");
      }

      str1 = str0 + "\u0003" + l_hwid + "\u0003" + AppState.deviceId;
      return AstUtils.callIdSrvFunc(35, str1, l_Code);
   }
   public static void doGetSysSettings() {
        String l_request;

        AstUtils.log("", ">>> DoGetSysSettings");

        l_request = "";
        if (!AppState.deviceId.isEmpty()) {
            l_request = "p1\u0002" + AppState.deviceId;
        }

        AppState.mGetSysSettingsGuid = AstUtils.generateGuid();
        AstUtils.callIdSrvFunc(39, l_request, AppState.mGetSysSettingsGuid);
    }
   public static void doGetSysSettingsAgain() {

      if (AppState.deviceId.isEmpty()) {
         return;
      }
      AppState.mLastGetSysSettingsGuid = AstUtils.generateGuid();
      AstUtils.callIdSrvFunc(39, "p1\u0002" + AppState.deviceId,
              AppState.mLastGetSysSettingsGuid);
   }
   public static void requestAccountInfo() {
      doGetLicenseInfoUser();
      doGetActions();
   }
   public static void requestDevices() {
      if (!AppState.sessionActive) {
         return;
      }
      AccountData info = AppState.account;
      AppState.store.isReady = false;
      AppState.store.requestId = AstUtils.generateGuid();
      String l_request = AstUtils.buildTaggedField(info.accessToken, 1, false)
              + AstUtils.buildTaggedField(info.refreshToken, 2, false) + AstUtils.buildTaggedField("0", 3, true);
      if (!AstUtils.callIdSrvFunc(19, l_request, AppState.store.requestId)) {
         AstUtils.sendErrorRes(19);
      }
   }
   public static void onGetDevices(String a_Devices, int a_iResCode, String a_sResMessage) {
      String l_Error = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      if (!l_Error.isEmpty()) {
         AstUtils.log("", "onGetDevices: " + l_Error);
         return;
      }
      AppState.store.entries.clear();
      for (String l_Record : a_Devices.split("\u0003")) {
         if (AstUtils.splitAndGet(1, l_Record, "\u0002").equals("4")) {
            AppState.store.entries.add(AstUtils.splitAndGet(4, l_Record, "\u0002"));
         }
      }
      AppState.store.isReady = true;
   }
   public static void doGetUserInfo(String a_pRequest) {
      String l_request;
      String l_Code;

      l_request = a_pRequest.isEmpty() ? "" : "\u0003".concat(a_pRequest);
      l_Code = AstUtils.generateGuid();
      AstUtils.callIdSrvFunc(43, "p1\u0002" + AppState.deviceId + l_request, l_Code);
   }
   public static void doLogoff() {

      AstUtils.log("", "Logoff, doLogoff(true) called");
      if (AppState.sessionActive) {
         AccountData info = AppState.account;
         if (!info.accessToken.isEmpty() && AppState.mSessionOnServer) {
            AppState.mDoLogoffguuid = AstUtils.generateGuid();
            String s0 = "p1\u0002" + info.accessToken + "\u0003" + info.refreshToken + "\u0003" + AppState.deviceId;
            boolean l_bCalled = AstUtils.callIdSrvFunc(42, s0, AppState.mDoLogoffguuid);
            if (!l_bCalled) {
               AstUtils.sendErrorRes(42);
            }
         }
      }
      AccountData info = AppState.account;
      ((PositionCache) info.licenseCache).savedX = 0;

      AppState.sessionActive = false;
      info.accessToken = "";
      info.refreshToken = "";
      info.accountType = 0;
      info.accountCode = "";
      info.accountLevel = 0;
      doGetActions();
      CodeAction codeAction = new CodeAction(2);
      codeAction.resultCode = 0;
      AstUtils.sendToHandler(0, codeAction, 1113, 0);
      LoginActivity.lockedOut = (false);
   }
   public static void detachSeance(String a_sHwid, boolean a_bDetachReader) {
      int l_Item = AstService.seances.indexOfActive(a_sHwid);

      if (0 > l_Item) /*not found among active seances*/ {
         l_Item = AstService.seances.indexOfIncoming(a_sHwid);
         if (0 <= l_Item) {
            AstService.seances.delete(l_Item);
            return;
         }
      } else {
         AppState.connectionsAdapter.removeConnection(a_sHwid);
         AstUtils.sendToHandler(1, new CodeAction(2), 400, 0);

         LogDatabase.sendPendingLogs(l_Item);
         if (!AstService.seances.get(l_Item).removed) {
            Logger.logWarn("Завершено соединение с ", a_sHwid, "");
            NetworkHub.logDatabase.logToServer(l_Item,
                    "C\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432",
                    Texts.concat("Завершено соединение с ", a_sHwid), "", -1);
            AstService.seances.delete(l_Item);

            if (!AstService.seances.hasDesktopOn()) {
               Logger.sendMessage(10, 3102, 0);
            }
            if (!a_bDetachReader) {
               AppState.mb_shouldStopReContinue = true;
               if (null != AstService.seances.get(l_Item).fileManagerThread) {
                  AstService.seances.get(l_Item).fileManagerThread.interrupt();
                  AstService.seances.get(l_Item).fileManagerThread = null;
               }
               AppState.mb_shouldStopReContinue = false;
               AstUtils.interruptReaderIfIdle();
            }
         }
      }
   }
   public static File createScreenshotFile(String a_hashLoc) {
      SimpleDateFormat dateFormat;
      String l_picturesDirLoc;
      String sDate, sFileName;
      File l_dir;

      dateFormat = new SimpleDateFormat("");
      l_picturesDirLoc = Logger.appendAll(new StringBuilder().append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)), File.separator, "Assistant");
      l_dir = new File(l_picturesDirLoc);
      if (!l_dir.mkdirs() && !l_dir.isDirectory()) {
         AstUtils.log("", "Directory for screenshot not created");
      }
      sDate = dateFormat.format(new Date());
      sFileName = sDate + a_hashLoc + ".jpeg";
      return new File(l_dir, sFileName);
   }
   public static long getExternalFreeSpace(boolean bShouldUseBlocks) {
        File l_StorageDirLoc;
        File[] l_fileList;
        String l_Drive = "";
        long rc = 0;
        long blockSize, availableBlocks, totalBlocks;

        l_StorageDirLoc = new File("/storage");
        if (l_StorageDirLoc.exists()) {
            l_fileList = l_StorageDirLoc.listFiles();
            if (null == l_fileList) {
                return 0;
            }
            for (File storage : l_fileList) {
                if (storage.exists()) {
                    try {
                        if (Environment.isExternalStorageRemovable(storage)) {
                            l_Drive = storage.getAbsolutePath();
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("TAG", e.toString());
                    }
                }
            }
        }
        if (!l_Drive.isEmpty()) {
            File file = new File(l_Drive);
            if (file.exists()) {
                if (bShouldUseBlocks) {
                    StatFs l_stat = new StatFs(file.getPath());
                    blockSize = l_stat.getBlockSizeLong();
                    availableBlocks = l_stat.getFreeBlocksLong();
                }else{
                    StatFs l_stat = new StatFs(file.getPath());
                    blockSize = l_stat.getBlockSizeLong();
                    totalBlocks = l_stat.getBlockCountLong();
                    availableBlocks = totalBlocks;
                }
                rc = availableBlocks * blockSize;
            }
        }
        return rc;
    }
   public static String getMimeType(String fileName) {
      String extension = "";
      int lastDotIndex = fileName.lastIndexOf('.');
      if (lastDotIndex > 0) {
         extension = fileName.substring(lastDotIndex + 1).toLowerCase();
      }
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String type = mime.getMimeTypeFromExtension(extension);
      return type != null ? type : "image/jpeg";
   }
   public static String getConnectionInfo(Context context, boolean getOnly) {
      NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if (netInfo == null || !netInfo.isConnected()) {
         return AstUtils.getResString(R.string.no_network);
      }

      StringBuilder response = Texts.startBuilder(!getOnly ? "Connection info: " : "");

      int netType;
      int netSubtype;

      String sNetInfo;
      String strRes;

      NetworkInfo nameInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

      if (null != nameInfo && nameInfo.isConnected()) {
         sNetInfo = nameInfo.getTypeName() + " " + nameInfo.getSubtypeName();
      } else {
         sNetInfo = "";
      }

      strRes = response.append(sNetInfo.trim()).toString();

      NetworkInfo typeInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

      if (typeInfo != null && typeInfo.isConnected()) {
         netType = typeInfo.getType();
         netSubtype = typeInfo.getSubtype();
         if (netType == ConnectivityManager.TYPE_WIFI) {
            return Texts.concat(strRes, " (fast)");
         } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            switch (netSubtype) {
               case TelephonyManager.NETWORK_TYPE_UMTS:
               case TelephonyManager.NETWORK_TYPE_HSDPA:
               case TelephonyManager.NETWORK_TYPE_HSUPA:
               case TelephonyManager.NETWORK_TYPE_HSPA:
               case TelephonyManager.NETWORK_TYPE_EVDO_0:
               case TelephonyManager.NETWORK_TYPE_EVDO_A:
               case TelephonyManager.NETWORK_TYPE_EVDO_B:
               case TelephonyManager.NETWORK_TYPE_EHRPD:
               case TelephonyManager.NETWORK_TYPE_HSPAP:
               case 13/*NETWORK_TYPE_LTE*/: {
                  return Texts.concat(strRes, " (fast)");
               }
               default:
                  break;
            }
         }
      }

      return Texts.concat(strRes, " (slow)");
   }
   public static void addServerLog(int a_nPosition) {

      Seance l_pSeance;
      l_pSeance = AstService.seances.get(a_nPosition);
      if (AppState.mb_isLogEnabled || AppState.flags.mLogging && l_pSeance.msent) {
         if (l_pSeance.sessionId.isEmpty()) {
            String l_hwid;
            l_pSeance.sessionId = AstUtils.generateGuid();
            Date l_pDate = new Date(System.currentTimeMillis());
            l_hwid = (String) l_pSeance.pair.hwid;
            LogDatabase l_LogDatabase = NetworkHub.logDatabase;
            String l_SessionId = l_pSeance.sessionId;
            AstUtils.log("", "Add server log, sessionId = " + l_SessionId);
            String l_sError = l_LogDatabase.insertTask(0, l_SessionId,
                      l_pDate, l_hwid, AppState.deviceId, l_pSeance.userId, AppState.account.accountType,
                      "", "", "", 0);
            if (!l_sError.isEmpty()) {
               AstUtils.log("", "Не удалось создать сессию протоколирования: ".concat(l_sError));
               l_pSeance.sessionId = "";
            }
         }
      }
   }
   public static void onAuthAnswer(String a_sHwid, byte[] l_MsgBytes) {
      int l_Item;
      String l_Warn;
      TsmAuthAnswer l_pAuthAnswer;
      Logger.logWarn("<<< onAuthAnswer, hwid = ", a_sHwid, "");

      l_Item = AstService.seances.indexOfPending(a_sHwid, true);
      if (0 > l_Item) {
         AstUtils.log("", "Connection with " + a_sHwid + " not found");
         return;
      }

      AstUtils.sendWinMsgToHandler(1, new WinAction(), 405);
      l_pAuthAnswer = (TsmAuthAnswer) new TsmAuthAnswer().fromJsonString(new String(l_MsgBytes));
      if (l_pAuthAnswer.ok) {
         AstUtils.log("", "Authorization on " + a_sHwid + " sucessfully completed");
         AstService.seances.get(l_Item).paused = false;
         AstService.seances.get(l_Item).connected = true;
         onAuthCompleted(l_Item, a_sHwid);

      } else {
         if (null == l_pAuthAnswer.e_info) {
            l_pAuthAnswer.e_info = "";
         }

         if (!l_pAuthAnswer.e_info.isEmpty()) {
            l_Warn = Logger.appendAll(new StringBuilder(" ("), l_pAuthAnswer.e_info, ")");
         } else {
            l_Warn = "";
         }
         AstUtils.log("", "Authorization on " + a_sHwid + " failed" + l_Warn);
         AstService.seances.get(l_Item).msinfo = "";
         AstService.seances.get(l_Item).pair.password = "";

         AstService.seances.get(l_Item).authAttempts++;
         if (AstService.seances.get(l_Item).authAttempts >= 3) {
            String msgFailed = AstUtils.getResString(R.string.auth_attempts_over);
            AstUtils.sendStatusNotice(0, msgFailed);
            onConnectionFailed(a_sHwid, "", true, false);
            AstService.seances.delete(l_Item);
         } else {
            String msgFailed = l_pAuthAnswer.e_info;
            if (null != msgFailed && !msgFailed.isEmpty()) {
               AstUtils.sendStatusError(0, l_pAuthAnswer.e_info);
            } else {
               AstUtils.sendStatusError(0, AstUtils.getResString(R.string.wrong_password));
            }

            WinAction l_WinMsg = new WinAction();
            l_WinMsg.wParam = l_Item;
            AstUtils.sendWinMsgToHandler(1, l_WinMsg, 406);
         }
      }
   }
   public static void onConnectionFailed(String l_hwid, String a_Msg,
           boolean a_bDetachReader, boolean a_bForceToast) {
      String l_Warn;
      int nSeanceId;
      Logger.logWarn("onConnectionFailed, hwid = ", l_hwid, "");

      if (a_bDetachReader) {
         Logger.logWarn("detachOneSeance, hwid = ", l_hwid, "");
         AstUtils.sendQuasaVex(l_hwid, new byte[1], 93, false);
         AstUtils.log("", "AstClient.SetProperty(AstClient.JPR_DETACH_CLIENT, " + l_hwid + ")");
         AstClient.SetProperty(770, l_hwid);

         int nSeanceLoc = AstService.seances.indexOfEstablished(l_hwid, true);
         AstUtils.log("", "Connection with " + l_hwid + " terminated (byMe = true)");
         if (0 > nSeanceLoc) {
            int nSeanceIdLoc = AstService.seances.indexOfPending(l_hwid, true);
            if (-1 < nSeanceIdLoc) {
               AstService.seances.delete(nSeanceIdLoc);
               AppState.setState(1);
            }
         } else {
            AstService.seances.delete(nSeanceLoc);
         }
         Logger.sendMessage(1, 405, 0);

         AstService.seances.fileManagerBusy = false;
         AstService.seances.desktopBusy = false;

         if (0 <= AstService.seances.indexOfEstablished(l_hwid, true)) {
            detachSeance(l_hwid, false);
         }
      }

      nSeanceId = AstService.seances.indexOfPending(l_hwid, false);
      if (-1 < nSeanceId) {
         AstService.seances.delete(nSeanceId);
      }

      AppState.setState(8);
      if (a_Msg.startsWith("")) {
         l_Warn = a_Msg.replace("", "");
         l_Warn = String.format(l_Warn, l_hwid);
      } else {
         l_Warn = String.format(AstUtils.getResString(R.string.connect_failed), l_hwid, a_Msg);
      }
      if (a_bForceToast) {
         AstUtils.sendStatusError(0, l_Warn);
      }
      AstUtils.log("", l_Warn.replace("\n", " "));

      AppState.setState(1);
      MainActivity.messageHandler.sendEmptyMessageDelayed(207, 1000L);

   }
   public static void onGetActions(String a_Actions, int a_iResCode,
           String a_sResMessage, boolean a_bStartServices) {

      String l_sError;
      String l_ActionList;
      String[] l_ActionsItems;
      String[] lt_items;

      l_sError = getErrorMessage(a_sResMessage, a_iResCode, "", false);
      AstUtils.log("", "<<< onGetActions(): " + a_Actions);
      if (l_sError.isEmpty()) {
         l_ActionsItems = a_Actions.split("\u0003");
         if (l_ActionsItems.length > 1) {
            l_ActionList = l_ActionsItems[1];
            lt_items = l_ActionList.split("\u0002");

            for (String l_sAction : lt_items) {
               int l_iAction = -1;
               try {
                  l_iAction = Integer.parseInt(l_sAction);
               } catch (NumberFormatException e) {
               }
               switch (l_iAction) {
                  case 1:
                     AppState.flags.mDirectConnect = true;
                     break;
                  case 2:
                     AppState.flags.mUseForExternalLogin = true;
                     break;
                  case 3:
                     AppState.flags.mCustomize = true;
                     break;
                  case 8:
                     AppState.flags.mRemoteDesktop = true;
                     break;
                  case 10:
                     AppState.flags.mTransferFiles = true;
                     break;
                  case 14:
                     AppState.flags.mLogging = true;
                     break;
                  case 16:
                     AppState.flags.mUnattendedAccess = true;
                     break;
                  case 19:
                     AppState.flags.mView = true;
                     break;
                  default:
                     break;
               }
            }
         }
      } else {
         AstUtils.log("", "Не удалось получить права доступа: ".concat(l_sError));
      }

      if (!a_bStartServices) {
         if (AppState.mb_needLicense) {
            AppState.mb_needLicense = false;
            AstUtils.log("", "Calling DoGetLicenseInfoA");
            AppState.mDoGetLicenseInfoAguuid = AstUtils.generateGuid();
            AstUtils.callIdSrvFunc(44, "p1\u0002" + AppState.deviceId, AppState.mDoGetLicenseInfoAguuid);

         } else if (!AppState.mb_needApps) {
            AstUtils.log("", "Calling DoGetLicenseInfo");
            AppState.mDoGetLicenseInfoguuid = AstUtils.generateGuid();
            AstUtils.callIdSrvFunc(44, "p1\u0002" + AppState.deviceId, AppState.mDoGetLicenseInfoguuid);
         }
      }

      Logger.sendMessage(1, 1111, 0);

   }
   public static void onGetDeviceStatus(String l_DeviceState,
            int a_seanceID, String a_sResMessage,
            int a_iResCode) {
         String l_Error;
         String[] l_Items;

         AstUtils.log("", "<< onGetDeviceStatus");
         l_Error = "";
         if (0 == a_iResCode) {
            l_Items = l_DeviceState.split("\u0003");
            String l_sValue = AstUtils.splitAndGet(2, l_Items[1], "\u0002");
            int l_Value = -100;
            try {
               l_Value = Integer.parseInt(l_sValue);
            } catch (NumberFormatException e) {
            }
            switch (l_Value) {
               case 0:  l_Error = AstUtils.appContext.getResources().getString(R.string.device_status_unknown); break;
               case 1:  l_Error = AstUtils.appContext.getResources().getString(R.string.device_status_offline); break;
               default: break;
            }
         } else {
            l_Error = getErrorMessage(a_sResMessage, a_iResCode, "", false);
         }
         if (!l_Error.isEmpty()) {
            doConnectionFailed((String) AstService.seances.get(a_seanceID).pair.hwid, l_Error);
         } else {
            Seance l_pSeance = AstService.seances.get(a_seanceID);

            /* log an event */
            if (AppState.sessionActive && 0 == l_pSeance.pair.kind) {
               l_pSeance.deviceInfoRequest = AstUtils.generateGuid();
               AstUtils.log("", ">> doGetSomeDeviceInfo");
               doGetSomeDeviceInfo((String) AstService.seances.get(a_seanceID).pair.hwid, l_pSeance.deviceInfoRequest);
            }

            /* attempt to initiate connection*/
            AstService.seances.get(a_seanceID).startRequest = AstUtils.generateGuid();

            boolean startConnectionRes = AstUtils.callIdSrvFunc(11, "p1\u0002" + AppState.deviceId + "\u0003" + (String) AstService.seances.get(a_seanceID).pair.hwid,
                    AstService.seances.get(a_seanceID).startRequest);

            if (!startConnectionRes) {
               onConnectionFailed((String) AstService.seances.get(a_seanceID).pair.hwid, "Error ID-srv call", true, true);
            }
         }
   }

}
