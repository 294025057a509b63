package ru.sylenix.assistant;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import globals.AppState;
import globals.ConnectionConfig;
import globals.ConnectionState;
import ru.sylenix.assistant.DesktopState;
import prefs.PreferencesUtils;

import java.net.IDN;

public final class PrepareForWorkRunnable implements Runnable {
    public boolean useHttps;
    public final AstService service;
    public int hashMode;

    public PrepareForWorkRunnable(AstService service) {
        this.service = service;
        useHttps = false;
        hashMode = 0;
    }

    @Override
    public final void run() {
        String[] idServerUrls = ConnectionState.idServerUrls;
        if (AppState.noHashCalc) {
            hashMode = 2;
        }
        else if (AstUtils.isIdServerUrl(ConnectionConfig.defaults.text)) {
            hashMode = 2;
        }
        else {
            hashMode = 0;
        }

        AstUtils.log("", "PrepareForWorkRunnable start");
        AstClient.SetProperty(266, "0");

        String versionValue = "4.9-" + AppState.lock.version + "";
        final AstService svc = service;
        versionValue += DesktopState.dataDir + "";
        if (!AppState.lastMessage.isEmpty()) {
            AstUtils.log("", "Found external/managed token, device will be automatic added to organization");
            versionValue += "" + AppState.lastMessage;
        }

        AstClient.SetProperty(267, versionValue);
        if (DesktopState.errorText.isEmpty()) {
            String sid = Settings.Secure.getString(AstUtils.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            String brand, model;
            brand = Build.BRAND;
            model = Build.MODEL;
            DesktopState.errorText = sid + "" + brand + "" + model + "";
        }

        String identStr = DesktopState.errorText;
        AstUtils.log("", "IdentData: " + identStr);
        AstUtils.log("", "VersionInfo: " + versionValue);
        AstClient.SetProperty(263, new String[]{identStr});
        String addrStr = ConnectionConfig.defaults.text;
        boolean mainIdServer = addrStr.toUpperCase().contains(".service-host.example".toUpperCase());

        if (!useHttps) {
            useHttps = addrStr.toUpperCase().startsWith("HTTPS:");
        }

        if (mainIdServer) {
            ConnectionState.counter = 0;
            ConnectionState.counter = 1;
            addrStr = idServerUrls[0];

            if (addrStr.toUpperCase().startsWith("HTTP://") && useHttps) {
                addrStr = "https://" + addrStr.substring(7);
            }

            if (useHttps && !addrStr.toUpperCase().startsWith("HTTPS://")) {
                addrStr = "https://" + addrStr;
            }
        }

        AstClient.SetProperty(268, String.valueOf(hashMode));
        AstUtils.log("", ConnectionState.getConnectionInfo(svc.getApplicationContext(), false));
        AstUtils.log("", "Hash calc mode = " + hashMode);
        int sessId;
        int sessIdx = 0;

        while (true) {
            AstUtils.log("", "CONNECT to " + addrStr);
            if (!addrStr.isEmpty()) {
                AppState.pinEnabled = false;
                addrStr = IDN.toASCII(addrStr);

                if (addrStr.toUpperCase().startsWith("HTTP://")) {
                    addrStr = addrStr.substring(7);
                }

                AstClient.SetProperty(257, addrStr);
                AstUtils.log("", "AstClient.SetProperty(JPR_IDSRV_URL, idAddr), idAddr = " + addrStr);
                DesktopState.retryCount = 0;
                final int port = ConnectionConfig.defaults.rowIndex;
                AstUtils.log("", "idSrvPortListTryInit with port " + port);

                // first slot takes the predefined port, last slot the configured one
                if (AstUtils.isIdServerUrl(addrStr)) {
                    int idx;

                    if (AstUtils.isHttpsIdServerUrl(addrStr)) {
                        ConnectionState.sessionIds = new int[2];

                        for (idx = 0; idx < 1; ++idx) {
                            ConnectionState.sessionIds[idx] = ConnectionState.httpsPorts[idx];
                        }
                    }
                    else {
                        ConnectionState.sessionIds = new int[2];

                        for (idx = 0; idx < 1; ++idx) {
                            ConnectionState.sessionIds[idx] = ConnectionState.httpPorts[idx];
                        }
                    }
                }
                else {
                    ConnectionState.sessionIds = new int[1];
                }

                int[] sesId = ConnectionState.sessionIds;
                sesId[sesId.length - 1] = port;

                while (true) {
                    if (svc.stopped) {
                        break;
                    }

                    ++DesktopState.retryCount;
                    AstUtils.log("", "" + DesktopState.retryCount + ", ID server " + addrStr);
                    AstClient.SetProperty(258, new String[]{String.valueOf(ConnectionConfig.defaults.iconSize)});
                    AstUtils.log("", "AstClient.SetProperty(JPR_IDSRV_PORT, idPort), idPort = " + ConnectionConfig.defaults.iconSize);
                    AstClient.SetProperty(261, "");
                    AppState.pinEnabled = false;
                    AstUtils.log("", "call AstClient.SetProperty(JPR_REG_IN_SYSTEM)");
                    int ret = AstClient.SetProperty(514);
                    if (ret != 0) {
                        AstUtils.log("", "Registration failed, regInSystem = " + ret);
                    }

                    AppState.ownServer = ret == 0;
                    AstUtils.log("", "GlobalStuff.canWork = " + AppState.ownServer);

                    if (AppState.ownServer || svc.stopped) {
                        break;
                    }

                    // consume the next remaining port entry; stop when none is left
                    sessId = 0;
                    for (sessIdx = 0; sessIdx < ConnectionState.sessionIds.length - 1; ++sessIdx) {
                        sessId = ConnectionState.sessionIds[sessIdx];
                        if (sessId != 0) {
                            ConnectionState.sessionIds[sessIdx] = 0;
                            break;
                        }
                    }

                    if (sessId != 0) {
                        continue;
                    }
                    break;
                }
            }
            else {
                AppState.ownServer = false;
            }

            if (!mainIdServer)
                break;

            if (ConnectionState.counter < 2) {
                ConnectionState.counter++;
                addrStr = idServerUrls[ConnectionState.counter - 1];
            }
            else {
                addrStr = "";
            }

            if (addrStr != null && !addrStr.isEmpty() && addrStr.toUpperCase().startsWith("HTTP://") && useHttps) {
                addrStr = "https://" + addrStr.substring(7);
            }

            if (addrStr != null && !addrStr.isEmpty() && useHttps && !addrStr.toUpperCase().startsWith("HTTPS://")) {
                addrStr = "https://" + addrStr;
            }

            if (AppState.ownServer || addrStr == null || addrStr.isEmpty())
                break;

            if (hashMode != 2) {
                AstUtils.log("", "Hash calc mode = 1");
                AstClient.SetProperty(268, String.valueOf(1));
            }
        }

        if (!AppState.ownServer) {
            if (svc.needsIdent) {
                DesktopState.errorText = "";
            }

            if (addrStr == null || addrStr.isEmpty()) {
                AstUtils.log("", "Registration failed, empty ID server address");
            }
            else {
                AstUtils.log("", "Registration failed, no connection with server");
            }
        }
        else {
            svc.needsIdent = false;
            SharedPreferences prefs = PreferencesUtils.getPrefs(svc.getApplicationContext());
            SharedPreferences.Editor ed = prefs.edit();

            if (!AppState.lastMessage.isEmpty()) {
                ed.putString("addToOrgToken", AppState.lastMessage);
                ed.putString("mdmAddToOrgToken", AppState.lastMessage);
                AstUtils.log("", "Store invite key " + AppState.lastMessage + "");
            }

            AppState.lastMessage = "";
            DesktopState.lastError = "";
            ed.apply();
        }

        if (!AppState.ownServer) {
            AstService.setCurrentViewerId(1);
            Message message = MainActivity.uiHandler.obtainMessage(207);
            MainActivity.uiHandler.sendMessage(message);
        }

        AstUtils.log("", "PrepareForWorkRunnable end");
    }
}
