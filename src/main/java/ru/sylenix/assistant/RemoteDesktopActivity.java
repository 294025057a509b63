package ru.sylenix.assistant;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.Connection;
import app.core.Seance;
import app.fileops.ClickDispatcher;
import app.remote.input.InputAdapter;
import prefs.PreferencesUtils;
import ru.sylenix.assistant.classes.AstImageView;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import session.RemoteScreenState;
import ui.BaseActivity;

/**
 * The peer's desktop: its screen in an AstImageView (zoom, pan, taps as mouse events), the remote
 * keyboard, the choice of the peer's screen, direct or trackpad navigation and a screenshot.
 * Frames come from astrct (onFrame); the view's handler (id 4 in AstUtils.handlers) takes the
 * messages of this screen.
 */
public class RemoteDesktopActivity extends BaseActivity {
    public static RemoteDesktopActivity instance;
    public static int resumedCount = 0;
    /** The peer whose desktop is shown, and its seance. */
    public static String hwid = "";
    public static int seanceId = -1;
    /** Size of the peer's screen image. */
    public static final Point screenSize = new Point();
    public static final RemoteScreenState screenState = new RemoteScreenState();
    /** The last frame of the peer's screen. */
    public static Bitmap screenBitmap;

    public boolean inputDisabled = false;
    /** In trackpad navigation, taps act directly while this is set. */
    public boolean trackpadSuspended = false;
    public boolean keyboardShown = false;
    public RemoteKeyboardService keyboardService;
    public View hapticView;
    public AudioManager audioManager;
    public RemoteDesktopDialogListener screenDialogListener;
    public AstImageView imageView;
    public View toolbar;

    /** Whether the desktop of hwid ("" = of any peer) is open. */
    public static boolean isShownFor(String hwid) {
        if (instance == null) return false;
        return hwid.isEmpty() || AstUtils.equalsIgnoreSpaces(hwid, RemoteDesktopActivity.hwid);
    }

    /**
     * Called by astrct with a frame of the peer's screen: RGBA rows of width pixels, of which the
     * last padding ones are not part of the image.
     */
    public static void onFrame(String from, byte[] rgba, int width, int height, int padding) {
        RemoteDesktopActivity activity = instance;
        if (activity == null || width <= padding || height <= 0) return;
        if (from != null && !from.isEmpty() && !AstUtils.equalsIgnoreSpaces(from, hwid)) return;
        int w = width - padding;
        if (rgba.length < width * height * 4) return;
        int[] pixels = new int[w * height];
        for (int y = 0; y < height; y++) {
            int src = y * width * 4;
            int dst = y * w;
            for (int x = 0; x < w; x++, src += 4) {
                pixels[dst + x] = 0xFF000000 | ((rgba[src] & 0xFF) << 16) | ((rgba[src + 1] & 0xFF) << 8) | (rgba[src + 2] & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, height, Bitmap.Config.ARGB_8888);
        activity.imageView.messageHandler.obtainMessage(1, bitmap).sendToTarget();
    }

    /** Called by astrct with the peer's screens (see RemoteScreenState.layout). */
    public static void onScreenLayout(String from, int count, String layout) {
        RemoteDesktopActivity activity = instance;
        if (activity == null) return;
        if (from != null && !from.isEmpty() && !AstUtils.equalsIgnoreSpaces(from, hwid)) return;
        Message message = activity.imageView.messageHandler.obtainMessage(2, count, 0, layout);
        message.sendToTarget();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.activity_remote_desktop);

        seanceId = getIntent().getIntExtra("seanceId", -1);
        Seance seance = AstService.seances.get(seanceId);
        hwid = seance != null ? (String) seance.pair.hwid : "";
        screenState.inputBlocked = false;
        screenState.mouseBlocked = false;
        screenState.selected = 0;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        screenDialogListener = new RemoteDesktopDialogListener(this, 0);
        imageView = findViewById(R.id.remote_screen);
        imageView.activity = this;
        imageView.displayMetrics = getResources().getDisplayMetrics();
        imageView.inputSender = new InputAdapter(this, 1);
        InputAdapter.mouseEnabled = true;
        imageView.requestFocus();

        keyboardService = new RemoteKeyboardService(this);
        hapticView = keyboardService.keyboardView;

        toolbar = findViewById(R.id.remote_toolbar);
        ClickDispatcher clicks = new ClickDispatcher(this, 6);
        int[] buttons = {R.id.rd_keyboard, R.id.rd_screens, R.id.rd_navigation, R.id.rd_screenshot, R.id.rd_settings, R.id.rd_close};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(clicks);
        }
        findViewById(R.id.rd_screens).setOnLongClickListener(new ItemLongClickListener(this, 1));

        AstUtils.handlers[4] = imageView.messageHandler;
        applyNavigationMode();
        updateView(false, true);
        if (screenBitmap != null) {
            imageView.setImageBitmap(screenBitmap);
        }
        // The peer starts sending its screen (DESKTOPONOFF on); this device's clipboard goes to it.
        AppState.remoteDesktopShown = true;
        if (seance != null && seance.state.clipboardAllowed
                && PreferencesUtils.getPreferences(this).getBoolean("pref_rmtdSynchronizeClipboard", true)) {
            AstUtils.setClipboardSync(getApplicationContext(), true);
        }
        sendDesktopOnOff(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedCount++;
        if (AstService.seances.get(seanceId) == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumedCount--;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            sendDesktopOnOff(0);
            AppState.remoteDesktopShown = false;
            if (AstUtils.handlers[4] == imageView.messageHandler) AstUtils.handlers[4] = null;
            imageView.messageHandler.removeCallbacksAndMessages(null);
            instance = null;
            screenBitmap = null;
        }
    }

    /** Asks the peer to start (1) or stop (0) sending its screen. */
    public final void sendDesktopOnOff(int on) {
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = 49;
        tags.tagB = on;
        tags.taskSessionId = "";
        AstRct.sendCmd(tags);
    }

    /** The messages of this screen (handler of the view, mode 0). */
    public final void onUiMessage(Message msg) {
        switch (msg.what) {
            case 1: { // a frame of the peer's screen
                Bitmap bitmap = (Bitmap) msg.obj;
                boolean resized = screenBitmap == null || bitmap.getWidth() != screenState.screenWidth
                        || bitmap.getHeight() != screenState.screenHeight;
                screenBitmap = bitmap;
                screenState.screenWidth = bitmap.getWidth();
                screenState.screenHeight = bitmap.getHeight();
                screenSize.set(bitmap.getWidth(), bitmap.getHeight());
                imageView.setImageBitmap(bitmap);
                if (resized) {
                    updateView(keyboardShown, true);
                } else {
                    imageView.setImageMatrix(imageView.imageMatrix);
                }
                break;
            }
            case 2: // the peer's screens
                screenState.count = msg.arg1;
                screenState.layout = (String) msg.obj;
                if (screenState.selected > screenState.count) screenState.selected = 0;
                break;
            case 10: { // a tap in trackpad navigation: a click at the cursor
                int x = msg.getData().getInt("x");
                int y = msg.getData().getInt("y");
                imageView.inputSender.sendMouseChecked(InputAdapter.buttonLeftDown, x, y);
                imageView.inputSender.sendMouseChecked(InputAdapter.buttonLeftUp, x, y);
                break;
            }
            case 70: // the peer paused the connection
                inputDisabled = true;
                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
                break;
            case 71:
                inputDisabled = false;
                break;
            case 103: // the peer's desktop flag: 1 = it takes the mouse
                screenState.mouseBlocked = msg.getData().getInt("wParam") != 1;
                break;
            case 112: { // answer to the elevation request
                String text = msg.getData().getString("textData", "");
                if (text.isEmpty()) text = msg.getData().getString("resultMessage", "");
                if (!text.isEmpty()) AstUtils.sendStatusNotice(1, text);
                break;
            }
            case 2106: // the seance's flags changed
                Seance seance = AstService.seances.get(seanceId);
                if (seance == null) finish();
                else updateView(keyboardShown, false);
                break;
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rd_keyboard) {
            updateView(!keyboardShown, false);
        } else if (id == R.id.rd_screens) {
            new ItemLongClickListener(this, 1).onLongClick(v);
        } else if (id == R.id.rd_navigation) {
            int mode = AppState.navigationMode == 1 ? 0 : 1;
            SharedPreferences.Editor editor = getSharedPreferences(PreferencesUtils.getPreferencesName(this), 0).edit();
            editor.putString("navigationMode", String.valueOf(mode));
            editor.apply();
            applyNavigationMode();
            updateView(keyboardShown, false);
            if (mode == 1) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.rd_trackpad_title)
                        .setMessage(R.string.rd_trackpad_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.rd_direct_mode, new RemoteDesktopDialogListener(this, 1))
                        .show();
            }
        } else if (id == R.id.rd_screenshot) {
            takeScreenshot();
        } else if (id == R.id.rd_settings) {
            // the remote-desktop settings of this peer (SettingsActivity mode 1)
            Intent settings = new Intent(this, SettingsActivity.class);
            settings.putExtra("showDesktopSettings", 1);
            settings.putExtra("seanceId", seanceId);
            settings.putExtra("hwid", hwid);
            startActivity(settings);
        } else if (id == R.id.rd_close) {
            finish();
        }
    }

    /** Three fingers show or hide the tool bar. */
    public final void onMultiFingerTouch(int pointer, boolean down) {
        if (!down) return;
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Loads the navigation mode (0 direct, 1 trackpad) from the settings and sets up the cursor. */
    public final void applyNavigationMode() {
        SharedPreferences prefs = getSharedPreferences(PreferencesUtils.getPreferencesName(this), 0);
        try {
            AppState.navigationMode = Integer.parseInt(prefs.getString("navigationMode", "1"));
        } catch (NumberFormatException e) {
            AppState.navigationMode = 1;
        }
        trackpadSuspended = false;
        if (AppState.navigationMode == 1) {
            Point realSize = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(realSize);
            if (imageView.cursorView == null) {
                RelativeLayout container = findViewById(R.id.touch_overlay);
                ImageView cursor = new ImageView(this);
                cursor.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                cursor.setBackgroundResource(R.drawable.cursor_shape);
                cursor.setAlpha(0.5f);
                container.addView(cursor);
                imageView.cursorView = cursor;
                imageView.overlayAdded = true;
            }
            imageView.cursorView.setX(realSize.x / 2f);
            imageView.cursorView.setY(realSize.y / 2f);
            imageView.cursorView.setVisibility(View.VISIBLE);
            imageView.centerRemoteCursor();
        } else if (imageView.cursorView != null) {
            imageView.cursorView.setVisibility(View.INVISIBLE);
        }
    }

    /** Shows or hides the remote keyboard; resetZoom shows the screen image at its own size again (no smaller than fits the display). */
    public final void updateView(boolean showKeyboard, boolean resetZoom) {
        boolean wasShown = keyboardShown;
        keyboardShown = showKeyboard;
        final View keyboardView = keyboardService.keyboardView;
        keyboardView.setVisibility(showKeyboard ? View.VISIBLE : View.GONE);
        if (!showKeyboard) {
            if (wasShown) keyboardService.releaseModifiers();
            imageView.setKeyboardHeight(0);
        } else {
            keyboardView.post(() -> imageView.setKeyboardHeight(keyboardView.getHeight()));
        }
        if (resetZoom) {
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                imageView.transformMatrix.reset();
                imageView.constrainMatrix();
                imageView.imageMatrix.mapRect(imageView.imageBounds, new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                if (imageView.constrainMatrix()) imageView.setImageMatrix(imageView.imageMatrix);
            }
        }
    }

    /** Shows the peer's screen number which (0 = all screens). */
    public final void selectScreen(int which, boolean silent) {
        screenState.selected = which;
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.tagA = 1012;
        tags.tagB = which;
        tags.taskSessionId = "";
        AstRct.sendCmd(tags);
        if (!silent) updateView(keyboardShown, true);
    }

    /**
     * A key of the remote keyboard. The special-keys keyboard (mode 4) has Android key codes, the
     * others characters; the modifier keys are pressed here and released by sendModifierEvent.
     */
    public final void sendKeyEvent(KeyEvent event, int mode, boolean shifted) {
        int code = event.getKeyCode();
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        if (isModifier(code)) {
            imageView.inputSender.sendKeyToHost(code, up, false, event);
        } else if (mode == 4) {
            imageView.inputSender.sendKeyEventToPc(event);
        } else {
            imageView.inputSender.sendKeyToHost(code, up, shifted, event);
        }
    }

    /** Release of a modifier key: a modifier that stays switched on stays pressed. */
    public final void sendModifierEvent(KeyEvent event) {
        int code = event.getKeyCode();
        RemoteKeyboardService keyboard = keyboardService;
        boolean held = keyboard != null && (code == -201 && keyboard.ctrlPressed || code == -202 && keyboard.altPressed
                || code == -204 && keyboard.symPressed || code == -205 && keyboard.metaPressed
                || code == Keyboard.KEYCODE_SHIFT && keyboard.shifted);
        if (!held) imageView.inputSender.sendKeyToHost(code, true, false, event);
    }

    public static boolean isModifier(int code) {
        return code == Keyboard.KEYCODE_SHIFT || code == -201 || code == -202 || code == -204 || code == -205;
    }

    /** Saves the shown screen of the peer as a picture in the gallery. */
    public final void takeScreenshot() {
        Bitmap bitmap = screenBitmap;
        if (bitmap == null) {
            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.rd_no_image));
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = getFilesDir();
        String name = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date()) + "_" + hwid.replace(" ", "") + ".jpg";
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            AstUtils.sendStatusError(0, AstUtils.getResString(R.string.rd_screenshot_failed) + e.getMessage());
            return;
        }
        Uri uri = Connection.saveImageToGallery(this, file);
        AstUtils.sendStatusNotice(0, AstUtils.getResString(uri != null ? R.string.rd_screenshot_saved : R.string.rd_screenshot_failed));
    }

    @Override
    public void onBackPressed() {
        if (keyboardShown) {
            updateView(false, false);
        } else {
            super.onBackPressed();
        }
    }
}
