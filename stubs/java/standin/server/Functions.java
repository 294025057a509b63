// Stand-in for the ID server's functions (not served here): answers AstUtils.callIdSrvFunc from the data file.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.natives.Frame;

/**
 * The ID-server functions (tagA 96, tagB = func) in the formats of PROTOCOL.md "Function formats".
 * Licence functions never grant anything: 44/79 answer "no licence", 10 refuses, 43 knows only settings codes.
 */
final class Functions {
    static final String RS = "\u0003";
    static final String FS = "\u0002";

    final IdServer server;
    final ServerData data;

    Functions(IdServer server) {
        this.server = server;
        this.data = server.data;
    }

    /** A request: records {@code pN\u0002value} (or bare values) in order. */
    static final class Req {
        final List<String> values = new ArrayList<>();
        final Map<Integer, String> byPos = new HashMap<>();

        Req(String text) {
            int next = 1;
            for (String record : text.split(RS, -1)) {
                if (record.isEmpty()) {
                    // an empty field still takes its position
                    next++;
                    continue;
                }
                int sep = record.indexOf(FS);
                int pos = next;
                String value = record;
                if (sep >= 0) {
                    String key = record.substring(0, sep);
                    value = record.substring(sep + 1);
                    if (key.matches("p\\d+")) {
                        pos = Integer.parseInt(key.substring(1));
                    }
                }
                byPos.put(pos, value);
                values.add(value);
                next = pos + 1;
            }
        }

        String p(int n) {
            String v = byPos.get(n);
            return v == null ? "" : v;
        }

        int pInt(int n, int fallback) {
            try {
                return Integer.parseInt(p(n).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Answer {
        int code;
        String message = "";
        String data = "";

        Answer(int code, String message, String data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }

    static Answer ok(String data) {
        return new Answer(0, "", data);
    }

    static Answer fail(int code, String message) {
        return new Answer(code, message, "");
    }

    /** Records p1.. of the values. */
    static String rec(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(RS);
            }
            sb.append('p').append(i + 1).append(FS).append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    /** One list item: its fields joined by \u0002. */
    static String row(Object... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(FS);
            }
            sb.append(fields[i] == null ? "" : fields[i]);
        }
        return sb.toString();
    }

    void call(IdServer.Client c, Frame f) {
        int func = f.tagB;
        Answer a;
        try {
            a = answer(func, new Req(new String(f.data, StandardCharsets.UTF_8)), c);
        } catch (RuntimeException e) {
            a = fail(1, "Ошибка сервера: " + e);
        }
        byte[] body = (a.message + "\u0004" + a.data).getBytes(StandardCharsets.UTF_8);
        c.send(new Frame("", c.id, f.guid, 96, func, a.code, 0L, body));
    }

    Answer answer(int func, Req r, IdServer.Client c) {
        synchronized (data) {
            switch (func) {
                case 1: return login(r.p(1), r.p(2), null, domain(r.p(4)));
                case 2: return login(r.p(1), r.p(2), r.p(3), "");
                case 34: return session(r);
                case 122: return domains();
                case 40: return newTokens(r);
                case 42: return ok("");
                case 10: return fail(1, "Операция отклонена сервером");
                case 43: return settingsCode(r);
                case 44:
                case 79: return new Answer(0, "Лицензия отсутствует", rec("0", "1", "", "", "", "0"));
                case 28: return actions(r, c);
                case 39: return sysSettings(c);
                case 30: return loggingRules(c);
                case 57: return passwordRules(c);
                case 21: return deviceStatus(r);
                case 11: return startConnection(r, c);
                case 29: return rights(r, c);
                case 35: return deviceCard(r);
                case 26: return accountSettings(r);
                case 23: return saveDevice(r, false);
                case 53: return saveDevice(r, true);
                case 19: return folder(r);
                case 24: return groups(r, false);
                case 54: return groups(r, true);
                case 18: return feedback(r);
                case 45: return invitation(r, c, true);
                case 46: return invitation(r, c, false);
                case 55: return pushConfirmed(r);
                default: return fail(1, "Функция " + func + " не поддерживается");
            }
        }
    }

    // ---- accounts ----

    /** The domain a sign-in names (p4): its position in the list of func 122 (0 = none) or its name. */
    String domain(String p4) {
        List<ServerData.Rec> all = data.all("domain");
        try {
            int i = Integer.parseInt(p4.trim());
            return i > 0 && i <= all.size() ? all.get(i - 1).get("name") : "";
        } catch (NumberFormatException e) {
            return p4.trim();
        }
    }

    Answer login(String login, String password, String second, String domain) {
        ServerData.Rec acc = null;
        for (ServerData.Rec a : data.all("account")) {
            if (a.get("login").equalsIgnoreCase(login.trim())) {
                acc = a;
            }
        }
        if (acc == null || !acc.get("password").equals(password) || !(domain.isEmpty() || domain.equalsIgnoreCase(acc.get("domain")))) {
            return fail(3, "Неверный логин или пароль");
        }
        if (!acc.get("password2").isEmpty()) {
            if (second == null) {
                return fail(4, "Введите второй пароль");
            }
            if (!acc.get("password2").equals(second.trim())) {
                return fail(5, "Неверный второй пароль");
            }
        }
        return ok(loginRecord(acc));
    }

    static String loginRecord(ServerData.Rec acc) {
        return rec(acc.get("accessToken"), acc.get("refreshToken"), acc.get("name"), acc.get("userId"),
                acc.get("type"), acc.get("code"), acc.get("level"), acc.get("login"));
    }

    /** The account whose session token is among the values, or null. */
    ServerData.Rec account(Req r) {
        for (ServerData.Rec a : data.all("account")) {
            for (String v : r.values) {
                if (!v.isEmpty() && (v.equals(a.get("accessToken")) || v.equals(a.get("refreshToken")))) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The values without the tokens of that account. */
    static List<String> rest(Req r, ServerData.Rec acc) {
        List<String> result = new ArrayList<>();
        for (String v : r.values) {
            if (acc == null || !(v.equals(acc.get("accessToken")) || v.equals(acc.get("refreshToken")))) {
                result.add(v);
            }
        }
        return result;
    }

    static Answer expired() {
        return fail(2, "Сеанс пользователя завершён, войдите снова");
    }

    Answer session(Req r) {
        ServerData.Rec acc = account(r);
        return acc == null ? expired() : ok(loginRecord(acc));
    }

    Answer domains() {
        List<String> rows = new ArrayList<>();
        for (ServerData.Rec d : data.all("domain")) {
            rows.add(row(d.get("name")));
        }
        return ok(String.join(RS, rows));
    }

    Answer newTokens(Req r) {
        ServerData.Rec acc = account(r);
        return acc == null ? expired() : ok(rec(acc.get("accessToken"), acc.get("refreshToken")));
    }

    Answer settingsCode(Req r) {
        for (String v : r.values) {
            ServerData.Rec code = data.find("settingscode", "code", v.trim());
            if (code != null && !v.trim().isEmpty()) {
                List<String> rows = new ArrayList<>();
                for (Map.Entry<String, String> e : code.fields.entrySet()) {
                    if (!e.getKey().equals("code")) {
                        rows.add(row(e.getKey(), e.getValue()));
                    }
                }
                return ok(String.join(RS, rows));
            }
        }
        return fail(1, "Код не найден");
    }

    // ---- this device ----

    Answer actions(Req r, IdServer.Client c) {
        ServerData.Rec acc = account(r);
        String list = acc != null && !acc.get("actions").isEmpty() ? acc.get("actions")
                : recOrEmpty(data.forDevice("actions", c.id)).get("list");
        // two records: the account type, then the action numbers (Connection.onGetActions splits them by FS)
        return ok("p1" + FS + (acc != null ? acc.get("type") : "") + RS + list.replace(",", FS));
    }

    static ServerData.Rec recOrEmpty(ServerData.Rec r) {
        return r != null ? r : new ServerData.Rec("none");
    }

    Answer sysSettings(IdServer.Client c) {
        ServerData.Rec s = recOrEmpty(data.forDevice("sys", c.id));
        List<Object> v = new ArrayList<>();
        v.add(s.get("logServer"));
        v.add(s.get("logKind").isEmpty() ? "0" : s.get("logKind"));
        for (int i = 3; i <= 7; i++) {
            v.add("");
        }
        v.add(s.get("settings").isEmpty() ? "0" : s.get("settings"));
        v.add("");
        v.add("");
        v.add(s.get("flag10").isEmpty() ? "0" : s.get("flag10"));
        v.add(s.get("message"));
        v.add(s.get("forceLogging").isEmpty() ? "0" : s.get("forceLogging"));
        if (!s.get("domains").isEmpty()) {
            while (v.size() < 29) {
                v.add("");
            }
            v.set(28, s.get("domains"));
        }
        StringBuilder extras = new StringBuilder();
        for (Map.Entry<String, String> e : s.fields.entrySet()) {
            if (e.getKey().matches("x\\d+")) {
                extras.append(RS).append('p').append(e.getKey().substring(1)).append(FS).append(e.getValue());
            }
        }
        if (extras.length() > 0) {
            while (v.size() < 31) {
                v.add("");
            }
        }
        return ok(rec(v.toArray()) + extras);
    }

    /** Func 30: off (the device ID alone), or on: 48 records, p42 "1" (rules given), p46/p47 "0", p48 "1" (log the sessions). */
    Answer loggingRules(IdServer.Client c) {
        if (!recOrEmpty(data.forDevice("logging", c.id)).get("enabled").equals("1")) {
            return ok(rec(c.id));
        }
        Object[] v = new Object[48];
        Arrays.fill(v, "");
        v[0] = c.id;
        v[41] = "1";
        v[45] = "0";
        v[46] = "0";
        v[47] = "1";
        return ok(rec(v));
    }

    /** Func 57: the rules an administrator gave this device (its own rules record); a device with none is refused and keeps its own settings. */
    Answer passwordRules(IdServer.Client c) {
        ServerData.Rec s = data.find("rules", "device", c.id);
        if (s == null) {
            return fail(1, "Для устройства не заданы правила паролей");
        }
        return ok(rec(s.get("setType"), s.get("lifeTime"), s.get("password"), "", "", "",
                s.get("stopServer"), s.get("logDays"), "", s.get("autoStart")));
    }

    static boolean isDeviceId(String v) {
        return Frame.bareId(v).matches("\\d{9}");
    }

    static String formatId(String v) {
        String b = Frame.bareId(v);
        return b.length() == 9 ? b.substring(0, 3) + " " + b.substring(3, 6) + " " + b.substring(6) : v.trim();
    }

    /** 0 unknown ID, 1 registered but offline, 2 online. */
    int status(String id) {
        if (server.isOnline(id)) {
            return 2;
        }
        return data.find("device", "id", id) != null ? 1 : 0;
    }

    Answer deviceStatus(Req r) {
        String target = "";
        for (String v : r.values) {
            if (isDeviceId(v)) {
                target = v;
                break;
            }
        }
        return ok(rec(target, status(target)));
    }

    Answer startConnection(Req r, IdServer.Client c) {
        String target = isDeviceId(r.p(2)) ? r.p(2) : "";
        if (target.isEmpty()) {
            for (String v : r.values) {
                if (isDeviceId(v) && !Frame.bareId(v).equals(Frame.bareId(c.id))) {
                    target = v;
                }
            }
        }
        switch (status(target)) {
            case 2:
                return ok(rec(target));
            case 1:
                return fail(1, "Устройство " + formatId(target) + " не в сети");
            default:
                return fail(1, "Устройство " + formatId(target) + " не найдено");
        }
    }

    Answer rights(Req r, IdServer.Client c) {
        ServerData.Rec acc = account(r);
        boolean owner = acc != null && ownEntry(acc, c.id) != null;
        if (!owner) {
            return ok(rec("1", "0", "0", "0", "1111111", "00:00", "00:00", "0"));
        }
        ServerData.Rec s = recOrEmpty(data.forDevice("access", c.id));
        return ok(rec(or(s.get("desktop"), "0"), or(s.get("control"), "0"), or(s.get("files"), "0"),
                or(s.get("info"), "0"), or(s.get("days"), "1111111"), or(s.get("from"), "00:00"),
                or(s.get("to"), "00:00"), or(s.get("dropByTime"), "0")));
    }

    static String or(String v, String fallback) {
        return v.isEmpty() ? fallback : v;
    }

    // ---- the account's device book ----

    ServerData.Rec ownEntry(ServerData.Rec acc, String deviceId) {
        for (ServerData.Rec b : data.all("book")) {
            if (b.get("owner").equals(acc.get("login")) && ServerData.same(b.get("device"), deviceId, "device")) {
                return b;
            }
        }
        return null;
    }

    ServerData.Rec entry(ServerData.Rec acc, int entryId) {
        for (ServerData.Rec b : data.all("book")) {
            if (b.getInt("entry", -1) == entryId && (acc == null || b.get("owner").equals(acc.get("login")))) {
                return b;
            }
        }
        return null;
    }

    ServerData.Rec group(ServerData.Rec acc, int id) {
        for (ServerData.Rec g : data.all("group")) {
            if (g.getInt("id", -1) == id && g.get("owner").equals(acc.get("login"))) {
                return g;
            }
        }
        return null;
    }

    Answer deviceCard(Req r) {
        ServerData.Rec acc = account(r);
        List<String> rest = rest(r, acc);
        if (rest.isEmpty()) {
            return fail(1, "Устройство не найдено");
        }
        String first = rest.get(0);
        ServerData.Rec b;
        String deviceId;
        if (isDeviceId(first)) {
            deviceId = formatId(first);
            b = acc != null ? ownEntry(acc, deviceId) : null;
        } else {
            int id;
            try {
                id = Integer.parseInt(first.trim());
            } catch (NumberFormatException e) {
                return fail(1, "Устройство не найдено");
            }
            b = acc == null ? null : entry(acc, id);
            if (b == null) {
                return fail(1, "Устройство не найдено");
            }
            deviceId = b.get("device");
        }
        ServerData.Rec device = data.find("device", "id", deviceId);
        if (b == null && device == null) {
            return fail(1, "Устройство " + deviceId + " не найдено");
        }
        b = recOrEmpty(b);
        String name = or(b.get("name"), device != null ? device.get("name") : "");
        ServerData.Rec owner = b.get("owner").isEmpty() ? null : data.find("account", "login", b.get("owner"));
        ServerData.Rec g = owner == null ? null : group(owner, b.getInt("group", 0));
        return ok(rec(or(b.get("entry"), "0"), deviceId, name, or(b.get("group"), "0"), b.get("comment"),
                or(b.get("disabled"), "0"), or(b.get("type"), "0"), b.get("key"),
                owner == null ? "0" : owner.get("userId"), or(b.get("locked"), "0"), status(deviceId),
                g == null ? "" : g.get("name")));
    }

    Answer accountSettings(Req r) {
        ServerData.Rec acc = account(r);
        if (acc == null) {
            return expired();
        }
        List<String> rows = new ArrayList<>();
        for (ServerData.Rec g : data.all("group")) {
            if (g.get("owner").equals(acc.get("login"))) {
                rows.add(row("g", g.get("id"), g.get("name")));
            }
        }
        for (ServerData.Rec t : data.all("type")) {
            if (t.get("owner").equals(acc.get("login"))) {
                rows.add(row("t", t.get("id"), t.get("name")));
            }
        }
        return ok(String.join(RS, rows));
    }

    Answer saveDevice(Req r, boolean v2) {
        ServerData.Rec acc = account(r);
        if (acc == null) {
            return expired();
        }
        int entryId = v2 ? 0 : r.pInt(3, 0);
        String device = formatId(r.p(v2 ? 5 : 6));
        if (!isDeviceId(device)) {
            return fail(1, "Неверный ID устройства");
        }
        ServerData.Rec b;
        if (entryId > 0) {
            b = entry(acc, entryId);
            if (b == null) {
                return fail(1, "Устройство не найдено");
            }
        } else {
            if (ownEntry(acc, device) != null) {
                return fail(1, "Устройство " + device + " уже есть в списке");
            }
            b = data.add(new ServerData.Rec("book").set("entry", data.nextNumber("book", "entry"))
                    .set("owner", acc.get("login")));
        }
        String key = r.p(v2 ? 4 : 5);
        b.set("device", device);
        b.set("key", key.isEmpty() ? or(b.get("key"), UUID.randomUUID().toString()) : key);
        if (!v2 && !r.p(7).isEmpty()) {
            b.set("password", r.p(7));
        }
        b.set("name", r.p(v2 ? 6 : 8).trim());
        b.set("group", or(r.p(v2 ? 7 : 9), or(b.get("group"), "0")));
        b.set("comment", r.p(v2 ? 8 : 10));
        b.set("disabled", or(r.p(v2 ? 9 : 11), "0"));
        b.set("type", or(r.p(v2 ? 10 : 12), or(b.get("type"), "0")));
        data.save();
        return ok(rec(b.get("entry")));
    }

    Answer folder(Req r) {
        ServerData.Rec acc = account(r);
        if (acc == null) {
            return expired();
        }
        int folder = r.pInt(3, 0);
        int first = Math.max(0, r.pInt(4, 0));
        List<String> rows = new ArrayList<>();
        for (ServerData.Rec g : data.all("group")) {
            if (g.get("owner").equals(acc.get("login")) && g.getInt("parent", 0) == folder) {
                rows.add(row("0", g.get("id"), g.get("name"), "", "0", acc.get("userId"), "0", "", ""));
            }
        }
        for (ServerData.Rec b : data.all("book")) {
            if (!b.get("owner").equals(acc.get("login"))) {
                continue;
            }
            int g = b.getInt("group", 0);
            boolean here = g == folder || (folder == 0 && group(acc, g) == null);
            if (here) {
                rows.add(row("4", b.get("entry"), or(b.get("name"), b.get("device")), b.get("device"),
                        status(b.get("device")), acc.get("userId"), or(b.get("locked"), "0"), b.get("key"),
                        b.get("comment")));
            }
        }
        return ok(String.join(RS, rows.subList(Math.min(first, rows.size()), rows.size())));
    }

    Answer groups(Req r, boolean extended) {
        ServerData.Rec acc = account(r);
        if (acc == null) {
            return expired();
        }
        List<String> rows = new ArrayList<>();
        for (ServerData.Rec g : data.all("group")) {
            if (!g.get("owner").equals(acc.get("login"))) {
                continue;
            }
            if (extended) {
                int count = 0;
                for (ServerData.Rec b : data.all("book")) {
                    if (b.get("owner").equals(acc.get("login")) && b.getInt("group", 0) == g.getInt("id", -1)) {
                        count++;
                    }
                }
                rows.add(row(g.get("id"), g.get("name"), or(g.get("parent"), "0"), count));
            } else {
                rows.add(row(g.get("id"), g.get("name"), or(g.get("parent"), "0")));
            }
        }
        return ok(String.join(RS, rows));
    }

    Answer feedback(Req r) {
        ServerData.Rec acc = account(r);
        List<String> rest = rest(r, acc);
        ServerData.Rec f = new ServerData.Rec("feedback").set("login", acc == null ? "" : acc.get("login"))
                .set("time", new java.util.Date().toString());
        for (int i = 0; i < rest.size(); i++) {
            f.set("f" + (i + 1), rest.get(i));
        }
        data.add(f);
        data.save();
        return ok("");
    }

    // ---- invitations and pushes ----

    Answer invitation(Req r, IdServer.Client c, boolean accept) {
        ServerData.Rec inv = null;
        for (String v : r.values) {
            if (!isDeviceId(v)) {
                ServerData.Rec found = data.find("invite", "id", v.trim());
                if (found != null) {
                    inv = found;
                }
            }
        }
        if (inv == null) {
            return fail(1, "Приглашение не найдено");
        }
        inv.set("state", accept ? "accepted" : "declined");
        if (accept) {
            ServerData.Rec acc = data.find("account", "login", inv.get("from"));
            if (acc != null && ownEntry(acc, c.id) == null) {
                ServerData.Rec device = data.find("device", "id", c.id);
                data.add(new ServerData.Rec("book").set("entry", data.nextNumber("book", "entry"))
                        .set("owner", acc.get("login")).set("device", c.id)
                        .set("name", device == null ? c.id : or(device.get("name"), c.id))
                        .set("group", or(inv.get("group"), "0")).set("comment", "").set("disabled", "0")
                        .set("type", "0").set("key", UUID.randomUUID().toString()));
            }
        }
        data.save();
        return ok("");
    }

    Answer pushConfirmed(Req r) {
        for (String v : r.values) {
            for (ServerData.Rec inv : data.all("invite")) {
                if (!v.isEmpty() && v.trim().equals(pushId(inv))) {
                    inv.set("pushed", "1");
                    data.save();
                }
            }
        }
        return ok("");
    }

    static String pushId(ServerData.Rec inv) {
        return "push-" + inv.get("id");
    }

    /** Pushes the open invitations of a device that just registered (pakCode 1). */
    void pushInvitations(IdServer.Client c) {
        List<Frame> pushes = new ArrayList<>();
        synchronized (data) {
            for (ServerData.Rec inv : data.all("invite")) {
                if (ServerData.same(inv.get("device"), c.id, "device") && or(inv.get("state"), "open").equals("open")
                        && !inv.get("pushed").equals("1")) {
                    ServerData.Rec from = data.find("account", "login", inv.get("from"));
                    String inviter = from == null ? inv.get("from") : or(from.get("name"), from.get("login"));
                    String body = inv.get("id") + FS + inviter + FS + inv.get("text");
                    pushes.add(new Frame("", c.id, pushId(inv), 125, 1, 0L, 0L, body.getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        for (Frame f : pushes) {
            c.send(f);
        }
    }
}
