package ru.sylenix.assistant;

import app.core.AccountData;
import app.core.Connection;
import auth.AuthInfo;

/** What the answers of the ID server start: the next step of a connection, the signed-in account. */
public final class AstCallbacks {
    private AstCallbacks() {
    }

    /**
     * The peer of the seance is known and online (the device status asked by the connect button,
     * MainActivityHandler 480): the connection goes on as after the device status of the old
     * method (device card, start of the connection, then the link).
     */
    public static void onConnectToDevice(int seanceId, int resultCode, String resultData, String resultMessage, boolean oldMethod) {
        AstUtils.log("", "onConnectToDevice(" + seanceId + "), old method = " + oldMethod);
        if (AstService.seances.get(seanceId) == null) {
            return;
        }
        Connection.onGetDeviceStatus(resultData, seanceId, resultMessage, resultCode);
    }

    /**
     * A sign-in answer (functions 1, 2, 34: p1 access token, p2 refresh token, p3 display name,
     * p4 userId, p5 account type, p6 account code, p7 account level, p8 login) becomes the account.
     */
    public static void onLogin(String resultData, AuthInfo info) {
        String[] items = resultData == null ? new String[0] : resultData.split("\u0003");
        info.accessToken = field(items, 0);
        info.refreshToken = field(items, 1);
        info.userName = field(items, 2);
        info.userId = number(field(items, 3));
        info.accountType = number(field(items, 4));
        info.accountCode = field(items, 5);
        info.accountLevel = number(field(items, 6));
        info.login = field(items, 7);

        AccountData account = AppState.account;
        account.accessToken = info.accessToken;
        account.refreshToken = info.refreshToken;
        account.userName = info.userName.isEmpty() ? info.login : info.userName;
        account.userId = info.userId;
        account.accountType = info.accountType;
        account.accountCode = info.accountCode;
        account.accountLevel = info.accountLevel;
        AppState.sessionActive = true;
        AppState.mSessionOnServer = true;
        AstUtils.log("", "Signed in as " + info.login + ", userId = " + info.userId);
    }

    private static String field(String[] items, int index) {
        return items.length > index ? AstUtils.splitAndGet(2, items[index], "\u0002") : "";
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
