package ru.sylenix.assistant;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.fileops.ClickDispatcher;

/**
 * Drawing over the screen: a full-screen DrawView and a small tool bar, both overlay windows.
 * While drawing is off (enabled false) the drawing stays visible but touches pass through it.
 */
public final class DrawService extends Service {
    public static boolean enabled = false;
    public Paint paint;
    /** The pen colour, kept while the eraser is chosen. */
    public int penColor = Color.RED;
    /** 0 pen, 1 eraser. */
    public int drawMode = 0;
    public float strokeWidth;
    public DrawView drawView;
    public View toolbar;
    public View undoButton;
    public View colorButton;
    public View eraserButton;
    public View cursorButton;
    public WindowManager windowManager;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        strokeWidth = 6 * getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(penColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        enabled = false;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        drawView = new DrawView(this, this);
        // 1048 = fullscreen, not focusable, not touchable: the same flags ClickDispatcher sets when
        // drawing is switched off.
        WindowManager.LayoutParams drawParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, 1048, PixelFormat.TRANSLUCENT);
        drawParams.alpha = 0.8f;
        windowManager.addView(drawView, drawParams);

        toolbar = LayoutInflater.from(this).inflate(R.layout.overlay_draw, null);
        ClickDispatcher clicks = new ClickDispatcher(this, 3);
        int[] ids = {R.id.button_close, R.id.button_edit, R.id.button_type, R.id.button_eraser, R.id.button_cursor, R.id.button_undo};
        for (int id : ids) {
            toolbar.findViewById(id).setOnClickListener(clicks);
        }
        undoButton = toolbar.findViewById(R.id.button_undo);
        colorButton = toolbar.findViewById(R.id.button_type);
        eraserButton = toolbar.findViewById(R.id.button_eraser);
        cursorButton = toolbar.findViewById(R.id.button_cursor);
        WindowManager.LayoutParams barParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        barParams.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(toolbar, barParams);

        undoButton.setBackground(NetworkHub.getDrawable(this, R.drawable.undo_off));
        drawView.onColorSelected(penColor);
        updateButtons();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AstUtils.log("", "DrawService: onStartCommand(" + startId + ")");
        return START_NOT_STICKY;
    }

    /** Colour choice for the pen. */
    public final void showToolDialog() {
        ColorPickerDialog dialog = new ColorPickerDialog(this, drawView, penColor);
        dialog.show();
    }

    /** Shows which tools can be used now and which one is chosen. */
    public final void updateButtons() {
        eraserButton.setEnabled(enabled);
        cursorButton.setEnabled(enabled);
        colorButton.setEnabled(enabled);
        undoButton.setEnabled(enabled);
        eraserButton.setSelected(enabled && drawMode == 1);
        cursorButton.setSelected(enabled && drawMode == 0);
        eraserButton.setAlpha(enabled ? 1.0f : 0.5f);
        cursorButton.setAlpha(enabled ? 1.0f : 0.5f);
        colorButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /** Closes the overlay and the service. */
    public final void stopOverlay() {
        if (enabled) {
            enabled = false;
            MouseService.sendOverlayState(0);
        }
        removeOverlay();
        stopSelf();
    }

    public final void removeOverlay() {
        try {
            if (drawView != null && drawView.getParent() != null) windowManager.removeView(drawView);
            if (toolbar != null && toolbar.getParent() != null) windowManager.removeView(toolbar);
        } catch (Exception e) {
            AstUtils.log("E", "DrawService: " + e.getMessage());
        }
    }

    @Override
    public final void onDestroy() {
        removeOverlay();
        enabled = false;
        super.onDestroy();
    }
}
