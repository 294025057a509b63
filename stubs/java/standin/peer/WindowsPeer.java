// Stand-in for a Windows computer with the remote-support client, the peer of a connection (not served here): plain Java, loopback only.
package standin.peer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.sylenix.assistant.classes.AstCrpParam;
import ru.sylenix.assistant.classes.AstCrpShareItem;
import standin.natives.AstCrpBackend;
import standin.natives.AstRctBackend;
import standin.natives.Frame;

/**
 * Registers at the ID-server stand-in like the app does (PROTOCOL.md, {@link Frame}), answers a controller's
 * connection as a Windows client of build {@link #VERSION} would (version 46 → 45, permissions 50 → 51 with
 * the desktop, power management and system information allowed, password 52 → 53), the module start requests
 * (40 → 41: desktop, power and system information are started, other modules refused), records every power
 * command it receives (does not carry it out) and answers the system-information request from this machine's
 * real system information. Its desktop has two screens ({@link #SCREENS}): while a controller has it on (rct
 * 1003 "49") it sends their layout (1011) and the image of the chosen one (1010, chosen by 1003 "1012"), and it
 * records the mouse (1001), key (1002) and clipboard (1005) input it receives. As a controller
 * ({@link #connectTo}) it asks a device in (46, 50, 52 with the device's password), opens its desktop (40, then
 * 49 on), keeps the last screen it receives and sends mouse, keys and clipboard to it.
 * Encryption: the keys of {@link AstCrpBackend}, derived as the app derives them; rct data as {@link AstRctBackend} packs it.
 * Usage: {@code java -cp target/classes standin.peer.WindowsPeer <server port> [password]}.
 */
public final class WindowsPeer {
    public static final int VERSION = 20025;
    static final String FS = "\u0002";
    static final String POWER = "{7042F718-5811-4979-AA1B-4E235546418A}";
    static final String SYSINFO = "{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}";
    static final String DESKTOP = "{F886827F-12E8-4D32-9D0A-4C273C3C4289}";
    /** The screens of the desktop: left, top, width, height. */
    public static final int[][] SCREENS = {{0, 0, 640, 400}, {640, 0, 480, 360}};

    /** A power command as it arrived. */
    public static final class PowerCommand {
        public final String from;
        public final int command;
        public final boolean force;
        public final String mac;
        public final int port;

        PowerCommand(String from, int command, boolean force, String mac, int port) {
            this.from = from;
            this.command = command;
            this.force = force;
            this.mac = mac;
            this.port = port;
        }

        @Override
        public String toString() {
            return "power command " + command + (force ? " (force)" : "") + (mac.isEmpty() ? "" : ", MAC " + mac + ", port " + port)
                    + " from " + from;
        }
    }

    public final String id;
    public final String password;
    public final List<PowerCommand> powerCommands = Collections.synchronizedList(new ArrayList<>());
    /** How many times a controller asked for the system information, and the last answer (HTML). */
    public volatile int sysInfoRequests;
    public volatile String lastSysInfo = "";
    /** The desktop: on for a controller, the screen sent (0 = all side by side, 1.. one), the input received. */
    public volatile boolean desktopOn;
    public volatile int selected;
    /** {uMsg, wParam, x, y} of each mouse event, {uMsg, vk, flags, char} of each key, the clipboard texts. */
    public final List<int[]> mouse = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final List<int[]> keys = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final List<String> clipboard = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** As a controller: the device, its password, whether it let this computer in, its last screen (RGBA rows). */
    public volatile String device = "";
    volatile String devicePassword = "";
    public volatile boolean connected;
    public volatile int[] screen;
    public volatile byte[] screenRgba;
    final Socket socket;
    final DataOutputStream out;
    final String computerName;
    /** Controller ID → the authorisation date this computer gave it (the salt of its password). */
    final Map<String, String> authDates = new ConcurrentHashMap<>();

    WindowsPeer(Socket socket, DataOutputStream out, String id, String password) {
        this.socket = socket;
        this.out = out;
        this.id = id;
        this.password = password;
        computerName = hostName().toUpperCase();
    }

    /** Registers at the server on 127.0.0.1:port with this access password ("" = six random digits). */
    public static WindowsPeer start(int port, String password) throws IOException {
        return start(port, "windows-peer" + FS + hostName(), password);
    }

    /** The same as the computer of ident (the server keeps one ID for each ident). */
    public static WindowsPeer start(int port, String ident, String password) throws IOException {
        if (password == null || password.isEmpty()) {
            password = String.format("%06d", new SecureRandom().nextInt(1000000));
        }
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setTcpNoDelay(true);
        DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        new Frame("", "", ident, 514, 0, 0L, 0L, (ident + "\u0003" + VERSION + "\u0003" + "0").getBytes(StandardCharsets.UTF_8)).write(o);
        Frame reply = Frame.read(in);
        if (reply.tagA != 514 || reply.tagB != 0) {
            s.close();
            throw new IOException("registration refused: " + reply);
        }
        WindowsPeer peer = new WindowsPeer(s, o, new String(reply.data, StandardCharsets.UTF_8), password);
        Thread reader = new Thread(() -> peer.readLoop(in), "windows-peer");
        reader.setDaemon(true);
        reader.start();
        return peer;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        WindowsPeer peer = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("WindowsPeer registered as " + peer.id + ", password " + peer.password);
        Thread.currentThread().join();
    }

    void readLoop(DataInputStream in) {
        try {
            while (true) {
                Frame f = Frame.read(in);
                try {
                    handle(f);
                } catch (RuntimeException e) {
                    System.out.println("WindowsPeer: " + f + ": " + e);
                }
            }
        } catch (IOException e) {
            // the server ended the connection
        }
    }

    void handle(Frame f) throws IOException {
        String data = f.tagD == 1 ? new String(crypt(f.from, f.data, false), StandardCharsets.UTF_8)
                : new String(f.data, StandardCharsets.UTF_8);
        switch (f.tagA) {
            case 1: // this computer's link to a device stands: it asks for the device's version
                if (f.tagB == 1) {
                    send(f.from, "", 46, 0, 0, json("IsVirtual", false, "Data", ""), false);
                }
                break;
            case 45: // the device's version: this computer asks to be let in
                send(f.from, "", 50, 0, 0, json("e_info", "", "Access_Token", "", "Refresh_Token", "", "UserName", "admin",
                        "UserId", 0, "OrgId", 0, "OrgName", "", "ExchangeSidesFor", false, "RemoteComputerName", computerName,
                        "RemoteComputerDescr", "", "InitiatedByMe", true, "AssistantInstalled", true,
                        "RemoteOSUserName", System.getProperty("user.name", ""), "Remote_USER_LOGGED_ON", true, "ExtraInfo", ""), false);
                break;
            case 51: // the device's permissions: the password, salted with its authorisation date
                send(f.from, "", 52, 0, 0, json("e_info", "", "data", "1" + FS + md5(md5(devicePassword) + field(data, "AuthDate"))), false);
                break;
            case 53:
                connected = "true".equals(field(data, "ok"));
                break;
            case 41: // the device started its desktop: it goes on
                if (DESKTOP.equals(f.guid) && f.tagB != 2) {
                    send(f.from, "49", 1003, 1, 0, new byte[0], false);
                }
                break;
            case 1010:
                screenRgba = AstRctBackend.inflate(f.data, f.tagB * (int) f.tagC * 4);
                screen = new int[]{f.tagB, (int) f.tagC, (int) f.tagD};
                break;
            case 1003: // a controller's desktop command: on / off (49), the screen to send (1012)
                if (f.guid.equals("49") || f.guid.equals("1012")) {
                    desktopOn = f.guid.equals("1012") || f.tagB == 1;
                    selected = f.guid.equals("1012") ? f.tagB : selected;
                    if (desktopOn && f.guid.equals("49")) {
                        StringBuilder layout = new StringBuilder();
                        for (int[] s : SCREENS) {
                            layout.append(layout.length() > 0 ? "#" : "").append(s[0]).append('|').append(s[1]).append('|').append(s[2]).append('|').append(s[3]);
                        }
                        send(f.from, "1011", 1003, SCREENS.length, 0, layout.toString().getBytes(StandardCharsets.UTF_8), false);
                    }
                    if (desktopOn) {
                        sendScreen(f.from);
                    }
                }
                break;
            case 1001:
            case 1002:
                (f.tagA == 1001 ? mouse : keys).add(AstRctBackend.ints(f.data));
                break;
            case 1005:
                clipboard.add(new String(AstRctBackend.clipboardText(f.data), StandardCharsets.UTF_16LE));
                break;
            case 46: // the controller asks for the OS version: Windows 10, 64 bit, client build VERSION
                send(f.from, "", 45, 10, System.getProperty("os.arch", "").contains("64") ? 1 : 0, f.data, false);
                String base = Frame.bareId(f.from) + FS + Frame.bareId(id);
                keys(f.from, base + FS + "2", base + FS + "1");
                break;
            case 50: { // permissions: everything but the files, a password is needed
                String authDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                authDates.put(f.from, authDate);
                String extra = String.join(FS, Collections.nCopies(12, "0"));
                send(f.from, "", 51, 0, 0, json("e_info", "", "CanAccess", true, "PassNeeded", true, "CertificateAllow", false,
                        "AuthDate", authDate, "DeviceLink", 0, "DesktopManagement", 0, "FileExchange", 2, "RegistryEdit", 2,
                        "EnvironmentManagement", 2, "TaskManagement", 2, "CMDLine", 2, "PowerManagement", 0,
                        "ApplicationExecuting", 2, "DeviceGetInfo", 0, "Print", 2, "aMessage", "", "CanExchangeSides", false,
                        "WinAuthAllow", false, "RemoteComputerName", computerName, "RemoteComputerDescr", computerName,
                        "AssistantInstalled", true, "RemoteOSUserName", System.getProperty("user.name", ""),
                        "Remote_USER_LOGGED_ON", true, "CanElevateFileMan", false, "CanUseSystemAccount", false,
                        "DenyLockControls", false, "DenyWinLockOnDisconnect", false, "CanUseClipboard", true, "ExtraInfo", extra), false);
                // from now on the keys made from the controller's description
                String key = field(data, "RemoteComputerDescr");
                keys(f.from, key + FS + "2", key + FS + "1");
                break;
            }
            case 52: { // the password, salted with the authorisation date
                String expected = "1" + FS + md5(md5(password.getBytes(Charset.forName("windows-1251")))
                        + authDates.getOrDefault(f.from, ""));
                boolean ok = expected.equals(field(data, "data"));
                send(f.from, "", 53, 0, 0, json("e_info", "", "ok", ok), false);
                break;
            }
            case 40: { // module start: the desktop, power and system information run here, the other modules do not
                boolean served = DESKTOP.equals(f.guid) || POWER.equals(f.guid) || SYSINFO.equals(f.guid);
                send(f.from, f.guid, 41, served ? 0 : 2, 0, json("TextMessage", served ? "" : "Модуль не поддерживается"), false);
                break;
            }
            case 44:
                if (POWER.equals(f.guid) && "POWERCOMMAND".equals(field(data, "Command"))) {
                    PowerCommand command = new PowerCommand(f.from, Integer.parseInt(field(data, "PowerCommand")),
                            "true".equals(field(data, "Force")), field(data, "mac"), Integer.parseInt(field(data, "WOLPort")));
                    powerCommands.add(command);
                    System.out.println("WindowsPeer: " + command + " (recorded, not carried out)");
                } else if (SYSINFO.equals(f.guid) && "SYSINFOQ".equalsIgnoreCase(field(data, "Command"))) {
                    String html = systemInformation();
                    lastSysInfo = html;
                    sysInfoRequests++;
                    send(f.from, SYSINFO, 44, 0, 0, json("Command", "SYSINFO", "e_info", "", "info", html), true);
                }
                break;
            default:
                break;
        }
    }

    /** As a controller: links to the device and asks it in with its password (see the class). */
    public void connectTo(String deviceId, String password) throws IOException {
        device = deviceId;
        devicePassword = password;
        send(deviceId, "", 1, 0, 0, new byte[0], false);
    }

    /** As a controller: asks the device to start its desktop module; once it has, the desktop goes on. */
    public void openDesktop() throws IOException {
        send(device, DESKTOP, 40, 0, 0, new byte[1], false);
    }

    /** As a controller: mouse (1001) or key (1002) input to the device, four ints as astrct sends them. */
    public void sendInput(int tagA, int a, int b, int c, int d) throws IOException {
        send(device, "", tagA, a, b, AstRctBackend.packInts(a, b, c, d), false);
    }

    /** This computer's clipboard text to the device (UTF-16LE, then an empty checksum). */
    public void sendClipboard(String text) throws IOException {
        send(device, "", 1005, 1, 0, AstRctBackend.clipboard(text.getBytes(StandardCharsets.UTF_16LE), new byte[0]), false);
    }

    /** The pixel (RGB) of screen s (1-based) at (x, y) of that screen. */
    public static int pixel(int s, int x, int y) {
        return s == 1 ? 0xC00000 | (x & 0xFF) << 8 | (y & 0xFF) : 0x200000 | (y & 0xFF) << 8 | (x & 0xFF);
    }

    /** The selected screen (0: all of them side by side) as a 1010 frame of Deflate-packed RGBA rows. */
    void sendScreen(String to) throws IOException {
        int width = 0;
        int height = 0;
        for (int[] s : SCREENS) {
            width = Math.max(width, s[0] + s[2]);
            height = Math.max(height, s[1] + s[3]);
        }
        if (selected > 0) {
            width = SCREENS[selected - 1][2];
            height = SCREENS[selected - 1][3];
        }
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < SCREENS.length; i++) {
            if (selected != 0 && selected != i + 1) {
                continue;
            }
            int left = selected == 0 ? SCREENS[i][0] : 0;
            int top = selected == 0 ? SCREENS[i][1] : 0;
            for (int y = 0; y < SCREENS[i][3]; y++) {
                for (int x = 0; x < SCREENS[i][2]; x++) {
                    int p = pixel(i + 1, x, y);
                    int at = ((top + y) * width + left + x) * 4;
                    rgba[at] = (byte) (p >> 16);
                    rgba[at + 1] = (byte) (p >> 8);
                    rgba[at + 2] = (byte) p;
                    rgba[at + 3] = (byte) 0xFF;
                }
            }
        }
        send(to, "", 1010, width, height, AstRctBackend.deflate(rgba, rgba.length), false);
    }

    /** This machine's system information as an HTML table. */
    static String systemInformation() {
        StringBuilder html = new StringBuilder("<html><body><table>");
        row(html, "Компьютер", hostName());
        row(html, "Пользователь", System.getProperty("user.name", ""));
        row(html, "Операционная система", System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""));
        row(html, "Архитектура", System.getProperty("os.arch", ""));
        row(html, "Процессоры", String.valueOf(Runtime.getRuntime().availableProcessors()));
        java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean memory = (com.sun.management.OperatingSystemMXBean) os;
            row(html, "Память, всего", memory.getTotalMemorySize() / (1024 * 1024) + " МБ");
            row(html, "Память, свободно", memory.getFreeMemorySize() / (1024 * 1024) + " МБ");
        }
        row(html, "Загрузка системы", String.format("%.2f", os.getSystemLoadAverage()));
        for (File root : File.listRoots()) {
            row(html, "Диск " + root.getPath(), root.getUsableSpace() / (1024 * 1024) + " из "
                    + root.getTotalSpace() / (1024 * 1024) + " МБ свободно");
        }
        row(html, "Время", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
        return html.append("</table></body></html>").toString();
    }

    static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    static void row(StringBuilder html, String name, String value) {
        html.append("<tr><td>").append(name).append("</td><td>")
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td></tr>");
    }

    void send(String to, String guid, int tagA, int tagB, long tagC, byte[] data, boolean encrypt) throws IOException {
        long tagD = tagA == 45 || tagA == 46 ? VERSION : encrypt ? 1 : 0;
        Frame f = new Frame(id, to, guid, tagA, tagB, tagC, tagD, encrypt ? crypt(to, data, true) : data);
        synchronized (out) {
            f.write(out);
        }
    }

    static void keys(String hwid, String encKey, String decKey) {
        AstCrpShareItem item = new AstCrpShareItem();
        item.Hwid = hwid;
        item.EncKey = encKey;
        item.DecKey = decKey;
        item.EcryptAlgorithm = 2;
        item.DecryptAlgorithm = 2;
        AstCrpBackend.AddKeys(item);
    }

    static byte[] crypt(String hwid, byte[] data, boolean encrypt) {
        AstCrpParam param = new AstCrpParam();
        param.Hwid = hwid;
        param.InBuf = data;
        int res = encrypt ? AstCrpBackend.Encrypt(param) : AstCrpBackend.Decrypt(param);
        return res == 0 ? param.OutBuf : new byte[0];
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A flat JSON object of name/value pairs (strings, numbers, booleans). */
    static byte[] json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote((String) pairs[i])).append(':');
            sb.append(pairs[i + 1] instanceof String ? quote((String) pairs[i + 1]) : String.valueOf(pairs[i + 1]));
        }
        return sb.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** The value of a top-level field of a flat JSON object ("" when absent or null). */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return "";
        }
        if (m.group(2) == null) {
            return m.group(1).equals("null") ? "" : m.group(1);
        }
        StringBuilder sb = new StringBuilder();
        String s = m.group(2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
        }
        return sb.toString();
    }
}
