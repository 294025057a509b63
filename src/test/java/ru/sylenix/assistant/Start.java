package ru.sylenix.assistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The start of the app in its host, Robolectric: the application, then the launcher intent of the
 * manifest, and the main looper kept running with the app's threads (README "Start the app").
 * System properties: start.settings ("key=value;..." app settings given before the launch),
 * start.seconds (0 = until stopped), start.androidId (this emulated device's ANDROID_ID),
 * start.screenshot (PNG of the settled screen), start.input (what the user does: "true" = the standard input, or a file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.androidId(System.getProperty("start.androidId", "assistant-main"));
        AppHost.settings(System.getProperty("start.settings", ""));
        long seconds = Long.getLong("start.seconds", 0L);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        AppHost.launch();
        // start.input: lines that are what the user of this run does (AppHost.command): "true" reads the standard input (a
        // test's peer), else the file it names (emptied now) as lines are appended to it (Maven keeps the input to itself)
        String source = System.getProperty("start.input", "");
        Queue<String> commands = new ConcurrentLinkedQueue<>();
        if (!source.isEmpty() && !source.equals("true")) {
            Files.write(Paths.get(source), new byte[0]);
        }
        Thread input = new Thread(() -> {
            try (BufferedReader in = source.equals("true") ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                    : Files.newBufferedReader(Paths.get(source), StandardCharsets.UTF_8)) {
                for (String line; ; ) {
                    if ((line = in.readLine()) != null) {
                        commands.add(line);
                    } else if (source.equals("true")) {
                        return;
                    } else {
                        Thread.sleep(200);
                    }
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("=== input ended: " + e);
            }
        });
        input.setDaemon(true);
        if (!source.isEmpty()) {
            input.start();
        }
        String shown = "";
        long changed = System.currentTimeMillis();
        boolean saved = false;
        while (System.currentTimeMillis() < end) {
            AppHost.run(500);
            for (String command; (command = commands.poll()) != null; ) {
                System.out.println("=== " + command + ": " + AppHost.command(command));
                AppHost.run(100);
            }
            String text = AppHost.screenText();
            if (ShadowToast.shownToastCount() > 0) {
                text += "[toast " + ShadowToast.shownToastCount() + "] " + AppHost.toastText() + "\n";
            }
            if (!text.equals(shown)) {
                shown = text;
                changed = System.currentTimeMillis();
                System.out.println("=== screen ===\n" + text + "=== end ===");
                saved = false;
            } else if (!saved && System.currentTimeMillis() - changed > 2000) {
                File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
                AppHost.screenshot(png);
                System.out.println("=== screenshot: " + png.getAbsolutePath());
                saved = true;
            }
        }
        AppHost.shutdown();
    }
}
