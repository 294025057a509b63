package ru.sylenix.assistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.IdServer;

/**
 * Plays the part of Android for the app under Robolectric: starts the launcher activity the way the
 * system does, keeps the main looper running in real time, creates the services the app starts and
 * the activities it opens, finishes them and hands results back. Also starts the ID-server stand-in
 * and a second run of the app (the peer) in its own JVM.
 */
public final class AppHost {
    static final long STEP_MS = 10;
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app sent outside itself (share, system settings ...). */
    public static final List<Intent> outside = new ArrayList<>();
    /** The start ids of each service, counted from 1 as Android counts them. */
    static final Map<String, Integer> startIds = new HashMap<>();
    /** The data file of the ID-server stand-in started by startServer (written back on changes). */
    public static File serverData;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the app settings as a device's owner would, before the launch ("key=value;key=value"). */
    public static void settings(String list) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        for (String item : list.split(";")) {
            int eq = item.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = item.substring(0, eq).trim();
            String value = item.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                ed.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                ed.putString(key, value);
            }
        }
        ed.commit();
    }

    /** The emulated device's identity (Settings.Secure.ANDROID_ID). */
    public static void androidId(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Gives this emulated device the identity name and returns the server's record that gives it the ID id (a data file line). */
    public static String device(String name, String id, String title) {
        androidId(name);
        return "device\tid=" + id + "\tident=" + name + "\u0002" + Build.BRAND + "\u0002" + Build.MODEL + "\u0002\tversion=\tname=" + title;
    }

    /** Whether the view lies whole on the screen (no part of it cut off by its parents or the screen's edge). */
    public static boolean whole(View view) {
        Rect shown = new Rect();
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** Starts the ID-server stand-in at port (0 = any free one) on a copy of its data file, with records (lines of that file) added. */
    public static int serve(int port, String... records) throws IOException {
        File data = File.createTempFile("idserver", ".txt");
        Files.copy(new File("stubs/server/idserver-data.txt").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(data.toPath(), java.util.Arrays.asList(records), java.nio.charset.StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.APPEND);
        serverData = data;
        return IdServer.start(port, data.getAbsolutePath());
    }

    /** Starts the ID-server stand-in (serve) and points the app's settings at it. */
    public static int startServer(String... records) throws IOException {
        int port = serve(0, records);
        settings("prefOwnIdServer=true;prefIdServerAddress=127.0.0.1:" + port);
        return port;
    }

    /** Starts the launcher activity of the manifest, as Android does when the user taps the icon. */
    public static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launcher);
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    static Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            outside.add(intent);
            return null;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        return controller.get();
    }

    /** Runs the main looper and the host's work for a while, in real time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds; false when it did not within the time. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        Intent intent;
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            start(intent);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Activity child = done.get();
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
                shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                        shadowOf(child).getResultIntent());
                parent.restart().resume();
            }
        }
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            startIds.remove(name);
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, startIds.merge(name, 1, Integer::sum));
    }

    /** Stops everything the host started (services, activities, the ID-server stand-in). */
    public static void shutdown() {
        stopApp();
        IdServer.stop();
    }

    static void stopApp() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }

    /**
     * Starts the app as a new process of it would, with the settings it has now (after settings(),
     * or again after a run): ends its screens and services, runs the application's onCreate (which
     * reads the settings), then the launcher. The ID-server stand-in keeps running.
     */
    public static Activity restart() {
        stopApp();
        app().onCreate();
        return launch();
    }

    /** Launches the app and waits until it can connect (registered at the ID server). */
    public static Activity launchOnline() {
        Activity main = launch();
        assertTrue(waitFor(() -> main.findViewById(R.id.connect_button).isEnabled(), 20000));
        return main;
    }

    /** Types the ID on the main screen and connects. */
    public static void connect(Activity main, String id) {
        ((TextView) main.findViewById(R.id.hwid_input)).setText(id);
        main.findViewById(R.id.connect_button).performClick();
    }

    /** Connects to id and gives password at the prompt; asking: the peer (a run of this app) whose user allows it first, else null. */
    public static void connect(Activity main, String id, Peer asking, String password) throws IOException {
        connect(main, id);
        if (asking != null) {
            assertTrue(waitFor(() -> asking.screen.contains("Разрешить"), 20000));
            asking.send("click Разрешить");
        }
        assertTrue(waitFor(() -> screenText().contains("Пароль устройства"), 20000));
        type("", password);
        click("OK");
    }

    /** Launches the app and connects (see connect); returns the main screen once the connections list shows the connection. */
    public static Activity connected(String id, Peer asking, String password) throws IOException {
        Activity main = launchOnline();
        connect(main, id, asking, password);
        assertTrue(waitFor(() -> top() instanceof ConnectionsListActivity, 15000));
        return main;
    }

    /** Connects as connected() does, then opens screen with the connections list's button. */
    public static <T extends Activity> T openFromConnections(String id, Peer asking, String password, String button, Class<T> screen) throws IOException {
        connected(id, asking, password);
        click(button);
        assertTrue(waitFor(() -> screen.isInstance(top()), 15000));
        return screen.cast(top());
    }

    /** The peer connects to this device, whose user allows it, and gives password; returns once the peer shows the connection. */
    public static void allowPeer(Peer peer, String password) throws IOException {
        peer.connect(AppState.deviceId);
        assertTrue(waitFor(() -> screenText().contains("Разрешить"), 20000));
        click("Разрешить");
        assertTrue(waitFor(() -> peer.screen.contains("Пароль устройства"), 20000));
        peer.send("type |" + password);
        peer.send("click OK");
        assertTrue(waitFor(() -> peer.screen.contains("Исходящее соединение"), 15000));
    }

    /** The texts the screen shows: the top activity and a dialog over it. */
    public static String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null) {
            sb.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append('\n');
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                sb.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    /** What the app has written to its log files so far. */
    public static String appLog() throws IOException {
        StringBuilder text = new StringBuilder();
        for (File file : new File(AppState.logDir).listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** The text of the latest toast the app showed ("" if none). */
    public static String toastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the first shown view (the dialog first, then the top activity) whose id name or text is what
     * (a text may go on with " (…)": a countdown, a count).
     */
    public static boolean click(String what) {
        View view = find(what, null);
        // a row of a list without its own listener (a menu item, a choice of a dialog) is picked through its list
        View item = view == null || view.hasOnClickListeners() ? null : row(view);
        if (item != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            return list.performItemClick(item, position, list.getItemIdAtPosition(position));
        }
        // a text in a row that takes the clicks itself
        for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.hasOnClickListeners()) {
                return row.performClick();
            }
        }
        return view != null && view.performClick();
    }

    /** Long-presses the view whose id name or text is what; on a row of a list this opens the list's context menu. */
    public static boolean longClick(String what) {
        View view = find(what, null);
        View item = row(view);
        return item != null ? ((ViewGroup) item.getParent()).showContextMenuForChild(item) : view != null && view.performLongClick();
    }

    /** Clicks the check box of the list row that shows what. */
    public static boolean checkRow(String what) {
        View item = row(find(what, null));
        View box = item == null ? null : find(item, "", android.widget.CheckBox.class);
        return box != null && (box.performClick() || true);
    }

    /** The row of a list (a child of an AdapterView) that holds view, or null. */
    static View row(View view) {
        for (View row = view; row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                return row;
            }
        }
        return null;
    }

    /** Picks the item titled what of the popup menu shown. */
    public static boolean menu(String what) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null || !shadowOf(popup).isShowing()) {
            return false;
        }
        for (int i = 0; i < popup.getMenu().size(); i++) {
            android.view.MenuItem item = popup.getMenu().getItem(i);
            if (String.valueOf(item.getTitle()).equals(what)) {
                popup.dismiss();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        return false;
    }

    /** Types text into the field whose id name is what ("" = the first field of the dialog shown, else of the screen). */
    public static boolean type(String what, String text) {
        View view = find(what, android.widget.EditText.class);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        return view != null;
    }

    /** A line of a script (the peer reads them from its input): "click what" or "type what|text". */
    public static boolean command(String line) {
        String[] parts = line.trim().split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        int bar = arg.indexOf('|');
        return parts[0].equals("click") ? click(arg) : parts[0].equals("type") && bar >= 0 && type(arg.substring(0, bar), arg.substring(bar + 1));
    }

    /** The dialog shown last of those still open, or null. */
    public static Dialog dialog() {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() ? shown : dialog;
        }
        return dialog;
    }

    static View find(String what, Class<?> kind) {
        Dialog dialog = dialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), what, kind) : null;
        return found != null || top() == null ? found : find(top().getWindow().getDecorView(), what, kind);
    }

    static View find(View view, String what, Class<?> kind) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        String name = "";
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            name = view.getResources().getResourceEntryName(view.getId());
        }
        boolean fits = kind == null || kind.isInstance(view);
        if (fits && (what.isEmpty() ? kind != null : name.equals(what)
                || view instanceof TextView && (((TextView) view).getText().toString() + " (").startsWith(what + " ("))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what, kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the top activity's window into a PNG file. */
    public static void screenshot(File png) throws IOException {
        View root = top().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A second run of this app in its own JVM (the peer), registered at the same server. */
    public static final class Peer {
        public final Process process;
        public final String id;
        /** The last screen the peer printed (its texts, a dialog over it). */
        public volatile String screen = "";
        final StringBuilder block = new StringBuilder();

        Peer(Process process, String id) {
            this.process = process;
            this.id = id;
        }

        void read(String line) {
            System.out.println("peer| " + line);
            if (line.equals("=== screen ===")) {
                block.setLength(0);
            } else if (line.equals("=== end ===")) {
                screen = block.toString();
            } else {
                block.append(line).append('\n');
            }
        }

        /** The access password the peer shows (the digits after the label "Пароль"), once it shows one. */
        public String password() {
            Pattern password = Pattern.compile("TextView: Пароль\n  TextView: (\\d+)\n");
            waitFor(() -> password.matcher(screen).find(), 20000);
            Matcher m = password.matcher(screen);
            return m.find() ? m.group(1) : "";
        }

        /** How many toasts the peer has shown. */
        public int toasts() {
            Matcher m = Pattern.compile("\\[toast (\\d+)]").matcher(screen);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }

        /** Its user types id on its main screen and connects. */
        public void connect(String id) throws IOException {
            send("type hwid_input|" + id);
            send("click connect_button");
        }

        /** Its user opens the connections list once its main screen counts the connection. */
        public void openConnections() throws IOException {
            assertTrue(waitFor(() -> screen.contains("Соединения (1)"), 10000));
            send("click connections_button");
        }

        /** Has the peer do what its user would: a line for AppHost.command. */
        public void send(String command) throws IOException {
            process.getOutputStream().write((command + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        public void stop() {
            process.destroy();
            try {
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process.destroyForcibly();
        }
    }

    /** Starts the peer against the server at port; returns once it shows the ID the server gave it. */
    public static Peer startPeer(int port, String androidId, String settings) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        cmd.add("-Drobolectric.usePreinstrumentedJars=false");
        cmd.add("-Dstart.seconds=0");
        cmd.add("-Dstart.input=true");
        cmd.add("-Dstart.screenshot=" + File.createTempFile("peer-screen", ".png").getPath());
        if (System.getProperty("peer.logging") != null) {
            cmd.add("-Drobolectric.logging=" + System.getProperty("peer.logging"));
        }
        cmd.add("-Dstart.androidId=" + androidId);
        cmd.add("-Dstart.settings=prefOwnIdServer=true;prefIdServerAddress=127.0.0.1:" + port + ";" + settings);
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(Start.class.getName());
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Pattern idPattern = Pattern.compile("\\b(\\d{3} \\d{3} \\d{3})\\b");
        String line;
        List<String> lines = new ArrayList<>();
        while ((line = out.readLine()) != null) {
            lines.add(line);
            Matcher m = idPattern.matcher(line);
            if (line.startsWith("  ") && m.find()) {
                Peer peer = new Peer(process, m.group(1));
                lines.forEach(peer::read);
                Thread drain = new Thread(() -> {
                    try {
                        String l;
                        while ((l = out.readLine()) != null) {
                            peer.read(l);
                        }
                    } catch (IOException ignored) {
                        // the peer ended
                    }
                }, "peer-output");
                drain.setDaemon(true);
                drain.start();
                return peer;
            }
        }
        throw new IOException("the peer ended before it showed its ID");
    }
}
