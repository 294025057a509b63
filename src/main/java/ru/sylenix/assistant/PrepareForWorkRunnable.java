package ru.sylenix.assistant;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import app.core.Connection;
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
        String[] idServerUrls = Connection.msMirrorAddress;
        if (AppState.noHashCalc) {
            hashMode = 2;
        }
        else if (AstUtils.isIdServerUrl(AppState.idServer.mPassword)) {
            hashMode = 2;
        }
        else {
            hashMode = 0;
        }

        AstUtils.log("", "PrepareForWorkRunnable start");
        AstClient.SetProperty(266, "0");

        String versionValue = "4.9-" + AppState.account.version + "\u0002";
        versionValue += AppState.osVersion + "\u0002";
        if (!Connection.msOrgToken.isEmpty()) {
            AstUtils.log("", "Found external/managed token, device will be automatic added to organization");
            versionValue += "\u0002" + Connection.msOrgToken;
        }

        AstClient.SetProperty(267, versionValue);
        if (AppState.identData.isEmpty()) {
            String sid = Settings.Secure.getString(AstUtils.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            AppState.identData = sid + "\u0002" + Build.BRAND + "\u0002" + Build.MODEL + "\u0002";
        }

        String identStr = AppState.identData;
        AstUtils.log("", "IdentData: " + identStr);
        AstUtils.log("", "VersionInfo: " + versionValue);
        AstClient.SetProperty(263, new String[]{identStr});
        String addrStr = AppState.idServer.mPassword;
        boolean mainIdServer = addrStr.toUpperCase().contains(".service-host.example".toUpperCase());

        if (!useHttps) {
            useHttps = addrStr.toUpperCase().startsWith("HTTPS:");
        }

        if (mainIdServer) {
            Connection.miMirrorIndex = 0;
            Connection.miMirrorIndex = 1;
            addrStr = idServerUrls[0];

            if (addrStr.toUpperCase().startsWith("HTTP://") && useHttps) {
                addrStr = "https://" + addrStr.substring(7);
            }

            if (useHttps && !addrStr.toUpperCase().startsWith("HTTPS://")) {
                addrStr = "https://" + addrStr;
            }
        }

        AstClient.SetProperty(268, String.valueOf(hashMode));
        AstUtils.log("", Connection.getConnectionInfo(service.getApplicationContext(), false));
        AstUtils.log("", "Hash calc mode = " + hashMode);
        int nextPort;
        int portIdx = 0;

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
                AppState.retryCount = 0;
                final int port = AppState.idServer.mSetType;
                // the first try goes to the configured port, each retry to the next entry of the list
                AppState.idServer.mState = port;
                AstUtils.log("", "idSrvPortListTryInit with port " + port);

                // first slot takes the predefined port, last slot the configured one
                if (AstUtils.isIdServerUrl(addrStr)) {
                    int idx;

                    if (AstUtils.isHttpsIdServerUrl(addrStr)) {
                        Connection.miValues = new int[2];

                        for (idx = 0; idx < 1; ++idx) {
                            Connection.miValues[idx] = Connection.miHttpsPorts[idx];
                        }
                    }
                    else {
                        Connection.miValues = new int[2];

                        for (idx = 0; idx < 1; ++idx) {
                            Connection.miValues[idx] = Connection.miHttpPorts[idx];
                        }
                    }
                }
                else {
                    Connection.miValues = new int[1];
                }

                int[] ports = Connection.miValues;
                ports[ports.length - 1] = port;

                while (true) {
                    if (service.stopped) {
                        break;
                    }

                    ++AppState.retryCount;
                    AstUtils.log("", "" + AppState.retryCount + ", ID server " + addrStr);
                    AstClient.SetProperty(258, new String[]{String.valueOf(AppState.idServer.mState)});
                    AstUtils.log("", "AstClient.SetProperty(JPR_IDSRV_PORT, idPort), idPort = " + AppState.idServer.mState);
                    AstClient.SetProperty(261, "");
                    AppState.pinEnabled = false;
                    AstUtils.log("", "call AstClient.SetProperty(JPR_REG_IN_SYSTEM)");
                    int ret = AstClient.SetProperty(514);
                    if (ret != 0) {
                        AstUtils.log("", "Registration failed, regInSystem = " + ret);
                    }

                    AppState.registered = ret == 0;
                    AstUtils.log("", "GlobalStuff.canWork = " + AppState.registered);

                    if (AppState.registered || service.stopped) {
                        break;
                    }

                    // consume the next remaining port entry; stop when none is left
                    nextPort = 0;
                    for (portIdx = 0; portIdx < Connection.miValues.length - 1; ++portIdx) {
                        nextPort = Connection.miValues[portIdx];
                        if (nextPort != 0) {
                            Connection.miValues[portIdx] = 0;
                            break;
                        }
                    }

                    if (nextPort != 0) {
                        AppState.idServer.mState = nextPort;
                        continue;
                    }
                    break;
                }
            }
            else {
                AppState.registered = false;
            }

            if (!mainIdServer)
                break;

            if (Connection.miMirrorIndex < 2) {
                Connection.miMirrorIndex++;
                addrStr = idServerUrls[Connection.miMirrorIndex - 1];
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

            if (AppState.registered || addrStr == null || addrStr.isEmpty())
                break;

            if (hashMode != 2) {
                AstUtils.log("", "Hash calc mode = 1");
                AstClient.SetProperty(268, String.valueOf(1));
            }
        }

        if (!AppState.registered) {
            if (service.needsIdent) {
                AppState.identData = "";
            }

            if (addrStr == null || addrStr.isEmpty()) {
                AstUtils.log("", "Registration failed, empty ID server address");
            }
            else {
                AstUtils.log("", "Registration failed, no connection with server");
            }
        }
        else {
            service.needsIdent = false;
            SharedPreferences prefs = PreferencesUtils.getPreferences(service.getApplicationContext());
            SharedPreferences.Editor ed = prefs.edit();

            if (!Connection.msOrgToken.isEmpty()) {
                ed.putString("addToOrgToken", Connection.msOrgToken);
                ed.putString("mdmAddToOrgToken", Connection.msOrgToken);
                AstUtils.log("", "Store invite key " + Connection.msOrgToken + "");
            }

            Connection.msOrgToken = "";
            AppState.lastError = "";
            ed.apply();
        }

        if (!AppState.registered) {
            AppState.setState(1);
            Message message = MainActivity.messageHandler.obtainMessage(207);
            MainActivity.messageHandler.sendMessage(message);
        }

        AstUtils.log("", "PrepareForWorkRunnable end");
    }
}
