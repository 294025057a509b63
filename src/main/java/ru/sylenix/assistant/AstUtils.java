package ru.sylenix.assistant;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.action.CodeAction;
import app.core.Seance;
import app.core.WinAction;
import ru.sylenix.assistant.classes.AstCrpParam;
import ru.sylenix.assistant.classes.AstCrpShareItem;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TsmAuthData;
import ru.sylenix.assistant.messages.TsmRunModuleAnswer;

/**
 * Static helpers of the whole app: logging, resources, strings and bytes, the wrappers of the
 * native transport (ID-server functions, packets to a peer, encryption), messages to the screens,
 * and small Android helpers.
 */
public final class AstUtils {
    /** Separator between the records of a request or an answer. */
    public static final String RECORD_SEP = "\u0003";
    /** Separator between a key and its value, and between the fields of one value. */
    public static final String FIELD_SEP = "\u0002";

    /** The application context; set by the application at start. */
    public static Context appContext;
    public static boolean clipboardListenerEnabled = false;
    public static ClipboardManager clipboardManager;
    public static String lastClipboardText = "";
    public static int screenInset = 0;

    /**
     * Handlers of the screens and services that take messages, by id: 0 and 1 the main screen
     * (MainActivity.messageHandler), 2 devices list, 3 file manager, 4 remote desktop, 5 settings,
     * 7 device card, 8 sign-in, 10 MouseService, 11 licence screen, 12 connections list. Each sets
     * its slot when created and clears it when destroyed.
     */
    public static final Handler[] handlers = new Handler[13];

    private static final Object logLock = new Object();
    private static final SecureRandom random = new SecureRandom();
    private static boolean vedStarted = false;

    private AstUtils() {
    }

    // ---- logging ----

    public static void log(String tag, String msg) {
        if (msg == null) {
            msg = "null";
        }
        int priority;
        switch (tag == null ? "" : tag) {
            case "E":
                priority = Log.ERROR;
                break;
            case "W":
                priority = Log.WARN;
                break;
            case "D":
                priority = Log.DEBUG;
                break;
            default:
                priority = Log.INFO;
        }
        String androidTag = tag == null || tag.isEmpty() ? "AstCln" : "AstCln/" + tag;
        Log.println(priority, androidTag, msg);
        String dir = AppState.logDir;
        if (dir == null || dir.isEmpty()) {
            return;
        }
        Date now = new Date();
        String fileName = dir + "/AstCln" + new SimpleDateFormat("yyMMdd", Locale.US).format(now) + "_"
                + android.os.Process.myPid() + ".log";
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " "
                + (tag == null || tag.isEmpty() ? "" : "[" + tag + "] ") + msg + "\n";
        appendToFile(fileName, line);
    }

    public static void logException(String tag, String msg, Exception e) {
        log(tag, msg);
        Log.w("AstCln", msg, e);
    }

    /** A line of the user log (the events of the connections): time, peer ID, text. */
    public static void writeUserLog(String hwid, String text) {
        log("U", hwid + ": " + text);
        String fileName = AppState.userLogFile;
        if (fileName == null || fileName.isEmpty()) {
            return;
        }
        String line = new SimpleDateFormat("HH:mm ", Locale.US).format(new Date()) + hwid + ": " + text + "\n";
        appendToFile(fileName, line);
    }

    private static void appendToFile(String fileName, String line) {
        synchronized (logLock) {
            File file = new File(fileName);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return;
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                writer.write(line);
            } catch (IOException e) {
                Log.w("AstCln", "log file: " + e.getMessage());
            }
        }
    }

    // ---- resources and strings ----

    public static String getResString(int resId) {
        if (appContext == null) {
            return "";
        }
        try {
            return appContext.getString(resId);
        } catch (RuntimeException e) {
            Log.w("AstCln", "no string " + resId);
            return "";
        }
    }

    /** The index1-th (from 1) part of s cut at sep; "" when there is none. */
    public static String splitAndGet(int index1, String s, String sep) {
        if (s == null || index1 < 1) {
            return "";
        }
        if (sep == null || sep.isEmpty()) {
            return index1 == 1 ? s : "";
        }
        int start = 0;
        for (int i = 1; i < index1; i++) {
            int pos = s.indexOf(sep, start);
            if (pos < 0) {
                return "";
            }
            start = pos + sep.length();
        }
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** One record of a request: "p" + tag + key separator + value, with the record separator unless last. */
    public static String buildTaggedField(String value, int tag, boolean last) {
        return "p" + tag + FIELD_SEP + (value == null ? "" : value) + (last ? "" : RECORD_SEP);
    }

    /** The records that start an authorised request: the two session tokens of the account. */
    public static String getAuthPayload() {
        return buildTaggedField(AppState.account.accessToken, 1, false)
                + buildTaggedField(AppState.account.refreshToken, 2, true);
    }

    /**
     * The authorisation data sent to a peer (TsmAuthData.data): the kind ("1" password hash, "2"
     * Windows credentials) and the value, salted with the peer's authorisation date.
     */
    public static String buildSessionKey(String key, String salt, boolean credentials) {
        if (credentials) {
            return "2" + FIELD_SEP + key;
        }
        return "1" + FIELD_SEP + md5Hex(key + (salt == null ? "" : salt));
    }

    /** The extra fields of the connect messages about this device, separated by the field separator. */
    public static String buildExtraInfo(int seanceIndex) {
        String[] fields = new String[12];
        Arrays.fill(fields, "0");
        // 3: elevated rights, 11: Wayland session, 12: the remote desktop starts by itself
        boolean autoStart = appContext != null
                && prefs.PreferencesUtils.getPreferences(appContext).getBoolean("autoStartRemoteDesktop", false);
        fields[11] = autoStart ? "1" : "0";
        log("", "buildExtraInfo for Seances[" + seanceIndex + "]");
        return String.join(FIELD_SEP, fields);
    }

    public static String formatDate(Date d, String pattern) {
        if (d == null || pattern == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }

    public static String formatFileSize(long size) {
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return size + " " + units[0];
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /** The digits of s in groups of three, as device IDs are written: "123456789" -> "123 456 789". */
    public static String formatGroupedDigits(String s) {
        StringBuilder sb = new StringBuilder();
        int digits = 0;
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % 3 == 0) {
                    sb.append(' ');
                }
                sb.append(c);
                digits++;
            }
        }
        return sb.toString();
    }

    /**
     * False when s holds control characters (among them the separators of the server requests);
     * with showMessage the user is told so.
     */
    public static boolean checkForbiddenChars(String s, boolean showMessage) {
        for (char c : s.toCharArray()) {
            if (c < ' ' && c != '\n' && c != '\r' && c != '\t') {
                if (showMessage) {
                    sendStatusError(0, "Текст содержит недопустимые символы");
                }
                return false;
            }
        }
        return true;
    }

    /** Two device IDs are the same when they are equal without their spaces. */
    public static boolean equalsIgnoreSpaces(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.replace(" ", "").equals(b.replace(" ", ""));
    }

    /** Whether the file name matches the mask (wildcards * and ?, several masks separated by ; or ,). */
    public static boolean matchesPattern(String name, String mask) {
        if (mask == null || mask.trim().isEmpty()) {
            return true;
        }
        for (String part : mask.split("[;,]")) {
            String m = part.trim();
            if (m.isEmpty()) {
                continue;
            }
            if (m.equals("*") || m.equals("*.*")) {
                return true;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : m.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            if (java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE
                    | java.util.regex.Pattern.UNICODE_CASE).matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    /** The "Command" field of a JSON packet, "" when there is none. */
    public static String parseCommand(byte[] payload) {
        try {
            return new ObjectMapper().readTree(new String(payload, StandardCharsets.UTF_8)).path("Command").asText("");
        } catch (IOException e) {
            return "";
        }
    }

    /** Whether the address is one of the product's own ID servers. */
    public static boolean isIdServerUrl(String addr) {
        if (addr == null) {
            return false;
        }
        String a = addr.toLowerCase(Locale.ROOT);
        return a.contains("remote-help.example") || a.contains(".service-host.example");
    }

    public static boolean isHttpsIdServerUrl(String addr) {
        return isIdServerUrl(addr) && addr.toLowerCase(Locale.ROOT).startsWith("https:");
    }

    // ---- paths, files, bytes ----

    public static String ensureTrailingSeparator(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    public static String ensureTrailingSlash(String path, boolean network) {
        String sep = network ? "\\" : "/";
        return path.endsWith(sep) ? path : path + sep;
    }

    public static String stripTrailingSlash(String path) {
        while (path.endsWith("/") || path.endsWith("\\")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /** A path of this device: back slashes turned into slashes, doubled slashes made single. */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        return p;
    }

    /** Deletes everything inside the folder, keeping the folder. */
    public static void clearDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child.getPath());
            }
            if (!child.delete()) {
                log("W", "clearDirectory: can't delete " + child);
            }
        }
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static byte[] readFileBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            log("E", "readFileBytes " + path + ": " + e.getMessage());
            return new byte[0];
        }
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Bytes as the unsigned numbers of the JSON byte arrays. */
    public static int[] toUnsignedIntArray(byte[] bytes) {
        int[] result = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i] & 0xFF;
        }
        return result;
    }

    public static byte[] intArrayToBytes(int[] data) {
        if (data == null) {
            return new byte[0];
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) data[i];
        }
        return result;
    }

    /** Up to four bytes read as a little-endian number. */
    public static int bytesToIntLE(byte[] bytes) {
        int result = 0;
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    public static byte[] md5Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5HexBytes(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5Bytes(data)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String md5Hex(String s) {
        return md5HexBytes((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    public static String generateGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
    }

    /** A new temporary access password: six digits. */
    public static String generateRandomPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    // ---- the ID server and the peers ----

    /** This device's ID as the ID server gave it, "" before registration. */
    public static String getDeviceId() {
        String id = AstClient.GetProperty(262);
        return id == null ? "" : id;
    }

    /** Calls function func of the ID server; the answer comes to the receive loop (tagA 96). */
    public static boolean callIdSrvFunc(int func, String data, String requestGuid) {
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = 96;
        tags.tagB = func;
        tags.taskSessionId = requestGuid;
        tags.data = (data == null ? "" : data).getBytes(StandardCharsets.UTF_8);
        tags.cbFull = tags.data.length;
        int res = AstClient.sendData("", requestGuid, tags);
        if (res != 0) {
            log("E", "callIdSrvFunc(" + func + ") failed, res = " + res);
        }
        return res == 0;
    }

    /** Answers function func locally with a failure, as the server would, when the call could not be sent. */
    public static void sendErrorRes(int func) {
        log("E", "ID server function " + func + " not sent");
        SendRecvDataTags srd = new SendRecvDataTags();
        srd.from = "";
        srd.tagA = 96;
        srd.tagB = func;
        srd.tagC = -1L;
        srd.taskSessionId = "";
        srd.data = ("Нет связи с сервером" + "\u0004").getBytes(StandardCharsets.UTF_8);
        srd.cbFull = srd.data.length;
        if (AstService.instance != null) {
            AstService.handleServiceData(AstService.instance, srd);
        }
    }

    /** Sends a packet of kind cmd to the peer, encrypted with the keys of that peer when asked. */
    public static boolean sendQuasaVex(String hwid, byte[] data, int cmd, boolean encrypt) {
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = cmd;
        tags.taskSessionId = "";
        tags.data = data;
        if (encrypt) {
            byte[] encrypted = encryptData(hwid, data);
            if (encrypted == null) {
                return false;
            }
            tags.data = encrypted;
            tags.tagD = 1L;
        }
        tags.cbFull = tags.data.length;
        int res = AstClient.sendData(hwid, "", tags);
        if (res != 0) {
            log("E", "sendQuasaVex(" + cmd + ") to " + hwid + " failed, res = " + res);
        }
        return res == 0;
    }

    /**
     * Sends a packet of a module channel (channelGuid) to the peer, encrypted; the peer's receive loop
     * hands it to the worker of that channel.
     */
    public static boolean sendEncryptedTags(String hwid, String channelGuid, SendRecvDataTags tags) {
        byte[] encrypted = encryptData(hwid, tags.data);
        if (encrypted == null) {
            return false;
        }
        tags.tagA = 44;
        tags.tagD = 1L;
        tags.taskSessionId = channelGuid;
        tags.data = encrypted;
        tags.cbFull = encrypted.length;
        int res = AstClient.sendData(hwid, channelGuid, tags);
        if (res != 0) {
            log("E", "sendEncryptedTags to " + hwid + " failed, res = " + res);
        }
        return res == 0;
    }

    /** Asks the peer to start the module moduleGuid in the given mode (answer: tagA 41). */
    public static void sendTaskCommand(String hwid, String moduleGuid, byte mode) {
        log("", "sendTaskCommand " + moduleGuid + " to " + hwid + ", mode = " + mode);
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = 40;
        tags.tagB = mode;
        tags.taskSessionId = moduleGuid;
        tags.data = new byte[1];
        tags.cbFull = 1;
        AstClient.sendData(hwid, moduleGuid, tags);
    }

    /** Answers the peer of the seance whether module moduleGuid was started (code) with a message. */
    public static void sendCommandAnswer(String moduleGuid, int seanceIndex, String message, int code) {
        Seance seance = AstService.seances.get(seanceIndex);
        if (seance == null) {
            return;
        }
        TsmRunModuleAnswer answer = new TsmRunModuleAnswer();
        answer.TextMessage = message;
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = 41;
        tags.tagB = code;
        tags.taskSessionId = moduleGuid;
        tags.data = answer.toJsonByteArray();
        tags.cbFull = tags.data.length;
        log("", "sendCommandAnswer " + moduleGuid + ", code = " + code + ", " + message);
        AstClient.sendData((String) seance.pair.hwid, moduleGuid, tags);
    }

    /** Sends the authorisation data to the peer of the seance (answer: tagA 53). */
    public static void sendPass2Remote(int seanceIndex, String data) {
        Seance seance = AstService.seances.get(seanceIndex);
        if (seance == null) {
            return;
        }
        TsmAuthData auth = new TsmAuthData();
        auth.e_info = "";
        auth.data = data;
        sendQuasaVex((String) seance.pair.hwid, auth.toJsonByteArray(), 52, isNewProtocolV2((int) seance.clientBuild));
    }

    /**
     * Sets the keys of the connection with hwid from the key string both ends know; the side that
     * asked for the connection (initiator) encrypts with the key the other side decrypts with.
     */
    public static void initCrypt4Connection(String hwid, int version, String key, boolean initiator) {
        String k = key == null ? "" : key;
        addKeys(hwid, k + FIELD_SEP + "1", k + FIELD_SEP + "2", initiator, isNewProtocolV2(version) ? 2 : 1);
        log("", "initCrypt4Connection for " + hwid + ", version " + version);
    }

    /** Sets the first keys of the connection of the seance, made from the IDs of both ends. */
    public static void initCrypt4ConnectionAES(int seanceIndex, boolean initiator) {
        Seance seance = AstService.seances.get(seanceIndex);
        if (seance == null) {
            return;
        }
        String peer = ((String) seance.pair.hwid).replace(" ", "");
        String own = getDeviceId().replace(" ", "");
        String base = initiator ? own + FIELD_SEP + peer : peer + FIELD_SEP + own;
        addKeys((String) seance.pair.hwid, base + FIELD_SEP + "1", base + FIELD_SEP + "2", initiator, 2);
        log("", "initCrypt4ConnectionAES for Seances[" + seanceIndex + "]");
    }

    private static void addKeys(String hwid, String initiatorKey, String otherKey, boolean initiator, int algorithm) {
        AstCrpShareItem item = new AstCrpShareItem();
        item.Hwid = hwid;
        item.EncKey = initiator ? initiatorKey : otherKey;
        item.DecKey = initiator ? otherKey : initiatorKey;
        item.EcryptAlgorithm = algorithm;
        item.DecryptAlgorithm = algorithm;
        AstCrp.AddKeys(item);
    }

    private static byte[] encryptData(String hwid, byte[] data) {
        AstCrpParam param = new AstCrpParam();
        param.Hwid = hwid;
        param.InBuf = data;
        int res = AstCrp.Encrypt(param);
        if (res != 0) {
            log("E", "Encrypt for " + hwid + " failed, res = " + res);
            return null;
        }
        return param.OutBuf;
    }

    public static byte[] decryptData(String hwid, byte[] data) {
        AstCrpParam param = new AstCrpParam();
        param.Hwid = hwid;
        param.InBuf = data;
        int res = AstCrp.Decrypt(param);
        if (res != 0) {
            log("E", "Decrypt from " + hwid + " failed, res = " + res);
            return new byte[0];
        }
        return param.OutBuf;
    }

    public static void startVedThread(String reason) {
        log("", "startVedThread: " + reason);
        if (!vedStarted) {
            vedStarted = true;
            AstRct.vedThreadStart();
        }
    }

    public static void stopVedThread(String reason) {
        log("", "stopVedThread: " + reason);
        if (vedStarted) {
            vedStarted = false;
            AstRct.vedThreadStop();
        }
    }

    /** Ends the reader of incoming connections when no incoming seance is left. */
    public static void interruptReaderIfIdle() {
        AstService service = AstService.instance;
        if (service == null || AstService.seances.incomingCount() > 0) {
            return;
        }
        Thread reader = service.workerThread;
        if (reader != null) {
            log("", "interrupt reader, no incoming connections");
            reader.interrupt();
            service.workerThread = null;
        }
    }

    /** Tells the main screen that the seances changed (code: the result of the last step). */
    public static void sendSimpleResult(int code) {
        CodeAction action = new CodeAction(2);
        action.resultCode = code;
        sendToHandler(1, action, 400, 0);
    }

    // ---- messages to the screens ----

    public static void sendToHandler(int target, Object action, int what, int delayMs) {
        Handler handler = target >= 0 && target < handlers.length ? handlers[target] : null;
        if (handler == null) {
            log("D", "sendToHandler: no handler " + target + " for message " + what);
            return;
        }
        Message msg = handler.obtainMessage(what);
        if (action instanceof CodeAction) {
            CodeAction ca = (CodeAction) action;
            Bundle data = msg.getData();
            data.putInt("wParam", ca.wParam);
            data.putInt("resultCode", ca.resultCode);
            data.putString("resultData", ca.resultData);
            data.putString("resultMessage", ca.resultMessage);
            data.putString("textData", ca.textData);
        }
        handler.sendMessageDelayed(msg, delayMs);
    }

    public static void sendWinMsgToHandler(int target, WinAction winMsg, int what) {
        Handler handler = target >= 0 && target < handlers.length ? handlers[target] : null;
        if (handler == null) {
            log("D", "sendWinMsgToHandler: no handler " + target + " for message " + what);
            return;
        }
        Message msg = handler.obtainMessage(what);
        msg.getData().putLong("lParam", winMsg.lParam);
        msg.getData().putLong("wParam", winMsg.wParam);
        handler.sendMessage(msg);
    }

    public static void sendDialogMsg(int target, int wParam, int resultCode, String resultData, String resultMessage, int what) {
        CodeAction action = new CodeAction(2);
        action.wParam = wParam;
        action.resultCode = resultCode;
        action.resultData = resultData;
        action.resultMessage = resultMessage;
        sendToHandler(target, action, what, 0);
    }

    /** A notice to the user (toast of the main screen, kind 0). */
    public static void sendStatusNotice(int toastLength, String text) {
        sendStatusText(toastLength, text, 0);
    }

    /** A warning or an error to the user (toast of the main screen, kind 1). */
    public static void sendStatusError(int toastLength, String text) {
        sendStatusText(toastLength, text, 1);
    }

    private static void sendStatusText(int toastLength, String text, int kind) {
        log("", text);
        CodeAction action = new CodeAction(2);
        action.wParam = toastLength;
        action.resultCode = kind;
        action.resultMessage = text;
        sendToHandler(1, action, 287, 0);
    }

    public static void sendResNotice(int resId) {
        sendStatusNotice(0, getResString(resId));
    }

    public static void sendResError(int resId) {
        sendStatusError(0, getResString(resId));
    }

    // ---- Android helpers ----

    /** Title of the screen's action bar, and its home button as "up". */
    public static void applyWindowStyle(Activity a, int titleRes, boolean homeAsUp) {
        a.setTitle(titleRes);
        ActionBar bar = a.getActionBar();
        if (bar != null) {
            bar.setTitle(titleRes);
            bar.setDisplayHomeAsUpEnabled(homeAsUp);
            bar.setHomeButtonEnabled(homeAsUp);
        }
    }

    public static int getColorFromActivity(Context c, int colorRes) {
        return c.getColor(colorRes);
    }

    public static int getAppVersionCode(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppVersionName(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec securePrefsKey(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest = md5Bytes(((id == null ? "" : id) + c.getPackageName()).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    /** A value kept encrypted in the app's private preferences; def when there is none. */
    public static String getSecurePref(Context c, String key, String def) {
        String stored = c.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return def;
        }
        try {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, securePrefsKey(c), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log("E", "getSecurePref " + key + ": " + e.getMessage());
            return def;
        }
    }

    public static void saveEncryptedPref(Context c, String key, String value) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, securePrefsKey(c), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            String stored = Base64.encodeToString(concatBytes(iv, body), Base64.NO_WRAP);
            SharedPreferences.Editor editor = c.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(key, stored);
            editor.apply();
        } catch (Exception e) {
            log("E", "saveEncryptedPref " + key + ": " + e.getMessage());
        }
    }

    public static Intent createShareIntent(String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Connects to the chosen device: closes the screen it was chosen on and hands the ID to the
     * main screen, which connects to it (message 2100).
     */
    public static void finishWithResult(Context screen, String hwid) {
        if (screen instanceof Activity) {
            ((Activity) screen).finish();
        }
        CodeAction action = new CodeAction(2);
        action.resultData = hwid;
        sendToHandler(1, action, 2100, 0);
    }

    public static void startRemoteControl(DevicesActivity activity, Object deviceResult) {
        finishWithResult(activity, (String) deviceResult);
    }

    /** Redraws the button after its state was set. */
    public static void refreshButton(android.view.View button) {
        button.refreshDrawableState();
        button.invalidate();
    }

    public static void resetListViewState(ListView list) {
        list.clearChoices();
        list.setSelection(0);
    }

    public static void setImage(ImageView view, Drawable d) {
        view.setImageDrawable(d);
    }

    public static boolean isAccessibilityServiceEnabled(Context c) {
        if (c == null) {
            return false;
        }
        String enabled = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return enabled != null && enabled.contains(c.getPackageName() + "/")
                && enabled.contains(AstAccesibilityServiceOdd.class.getSimpleName());
    }

    public static boolean needsAccessibilityService(Context c) {
        return !isAccessibilityServiceEnabled(c);
    }

    public static void playNotificationSound() {
        if (appContext == null) {
            return;
        }
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            log("W", "playNotificationSound: " + e.getMessage());
        }
    }

    /** Removes the "desktop shown" notifications of the seances whose desktop is off (seanceIndex -1: all). */
    public static void updateDesktopNotification(Context c, int seanceIndex) {
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (int i = 0; i < AstService.seances.items.size(); i++) {
            if (seanceIndex != -1 && i != seanceIndex) {
                continue;
            }
            Seance seance = AstService.seances.get(i);
            if (seance != null && !seance.desktopOn) {
                try {
                    manager.cancel(10000 + Integer.parseInt(((String) seance.pair.hwid).replace(" ", "")));
                } catch (NumberFormatException e) {
                    log("W", "updateDesktopNotification: " + e.getMessage());
                }
            }
        }
    }

    public static void copyToClipboard(Context c, String text) {
        ClipboardManager manager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager == null) {
            return;
        }
        lastClipboardText = text;
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Turns the sending of this device's clipboard to the peers on or off. */
    public static void setClipboardSync(Context c, boolean enabled) {
        clipboardListenerEnabled = enabled;
        if (enabled && clipboardManager == null) {
            clipboardManager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.addPrimaryClipChangedListener(new ClipboardWatcher());
            }
        }
    }

    /** Tells the remote-control channel whether the Android buttons are shown (show -1: as the settings say). */
    public static void sendShowAndroidButtons(Context c, int show) {
        if (show < 0) {
            show = prefs.PreferencesUtils.getPreferences(c).getBoolean("pref_rmtdShowAndroidButtons", false) ? 1 : 0;
        }
        AstRct.callAction(1031, String.valueOf(show));
    }

    /** Presses or releases the special key of the remote-control channel. */
    public static void sendSpecialKey(boolean pressed) {
        AstRct.callAction(1032, pressed ? "1" : "0");
    }

    // ---- remote client versions ----
    // The build number of the peer's client tells its line: Windows 1..99 and 10000..29999
    // (legacy 1000..2999), Mac 100..999, Linux 3000..3999 and 300000..399999, Android 4000..4999.

    /** Windows line. */
    public static boolean isWindowsBuild(long v) {
        return v < 100 || (v >= 1000 && v < 3000) || (v >= 10000 && v < 30000);
    }

    /** Build number starting with 3 (Mac 3xx, Linux). */
    public static boolean startsWithThree(long v) {
        return String.valueOf(v).startsWith("3");
    }

    /** Linux, four-digit line. */
    public static boolean startsWithThreeInt(int v) {
        return v >= 3000 && v < 4000;
    }

    /** Android. */
    public static boolean isAndroidBuild(int v) {
        return v >= 4000 && v < 5000;
    }

    /** Linux (four-digit line) or Android: slash paths, UTF-8 passwords. */
    public static boolean startsWithThreeOrFour(int v) {
        return v >= 3000 && v < 5000;
    }

    /** Sends ExtraInfo in the connect messages. */
    public static boolean isNewBuild(long v) {
        return (v >= 20000 && v < 30000) || (v >= 3040 && v < 4000) || (v >= 4010 && v < 5000) || v >= 300000;
    }

    /** Takes the first keys made from the IDs (AES2) and encrypted connect messages. */
    public static boolean isNewProtocolV2(int v) {
        return (v >= 20020 && v < 30000) || (v >= 3040 && v < 4000) || (v >= 4010 && v < 5000) || v >= 300000;
    }

    /** Wide (Unicode) file names in the file manager. */
    public static boolean isProtocolV3(int v) {
        return v >= 17 && !isLegacyBuild(v);
    }

    /** Compressed file fragments. */
    public static boolean isProtocolV4(int v) {
        return (v >= 20000 && v < 30000) || startsWithThreeInt(v) || isLiteBuild(v) || isAndroidBuild(v) || isMacBuild(v);
    }

    /** Sends CanUseClipboard. */
    public static boolean isNewProtocol(int v) {
        return (v >= 20000 && v < 30000) || (v >= 3040 && v < 4000) || isAndroidBuild(v) || v >= 300000;
    }

    /** Sends DenyLockControls. */
    public static boolean isLegacyPlatform(int v) {
        return v >= 20000 && v < 30000;
    }

    /** The old two-digit Windows line (its AssistantInstalled field counts from build 35). */
    public static boolean isLegacyClient(int v) {
        return v < 100;
    }

    /** The first builds (under 7): no remote desktop and no chat. */
    public static boolean isLegacyRange(int v) {
        return v > 0 && v < 7;
    }

    public static boolean isVersionLineFourDigit(int v) {
        return v >= 1000 && v < 10000;
    }

    public static boolean isVersionLineFiveDigit(int v) {
        return v >= 10000 && v < 100000;
    }

    public static boolean isVersionLineSixDigit(int v) {
        return v >= 100000 && v < 1000000;
    }

    public static boolean isLegacyBuild(int v) {
        return v >= 1000 && v < 3000;
    }

    public static boolean isLiteBuild(int v) {
        return v >= 300000 && v < 400000;
    }

    public static boolean isMacBuild(int v) {
        return v >= 100 && v < 1000;
    }

    public static boolean isNonWindowsBuild(int v) {
        return !isWindowsBuild(v);
    }
}
