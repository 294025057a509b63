package ru.sylenix.assistant;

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
    static int startId;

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

    /** Starts the ID-server stand-in on a copy of its data file and points the app's settings at it. */
    public static int startServer() throws IOException {
        File data = File.createTempFile("idserver", ".txt");
        Files.copy(new File("stubs/server/idserver-data.txt").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int port = IdServer.start(0, data.getAbsolutePath());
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
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Stops everything the host started (services, activities, the ID-server stand-in). */
    public static void shutdown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        stack.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        IdServer.stop();
    }

    /** The texts the screen shows: the top activity and a dialog over it. */
    public static String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null) {
            sb.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append('\n');
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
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

        Peer(Process process, String id) {
            this.process = process;
            this.id = id;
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
        cmd.add("-Dstart.androidId=" + androidId);
        cmd.add("-Dstart.settings=prefOwnIdServer=true;prefIdServerAddress=127.0.0.1:" + port + ";" + settings);
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(Start.class.getName());
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Pattern idPattern = Pattern.compile("\\b(\\d{3} \\d{3} \\d{3})\\b");
        String line;
        while ((line = out.readLine()) != null) {
            System.out.println("peer| " + line);
            Matcher m = idPattern.matcher(line);
            if (line.startsWith("  ") && m.find()) {
                Peer peer = new Peer(process, m.group(1));
                Thread drain = new Thread(() -> {
                    try {
                        String l;
                        while ((l = out.readLine()) != null) {
                            System.out.println("peer| " + l);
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
