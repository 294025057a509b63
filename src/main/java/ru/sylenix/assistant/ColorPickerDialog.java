package ru.sylenix.assistant;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;

import app.input.ActionHandler;

/**
 * Colour choice of the drawing overlay: a grid of colours; a tap hands the colour to listener and
 * closes the dialog. It is shown from DrawService, so its window is an overlay window.
 */
public final class ColorPickerDialog extends Dialog {
    public static final int[] colors = {
            Color.RED, Color.rgb(255, 152, 0), Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE,
            Color.LTGRAY, Color.GRAY, Color.DKGRAY, Color.BLACK
    };
    public ColorSelectionListener listener;

    public ColorPickerDialog(Context context, ColorSelectionListener listener, int currentColor) {
        super(context);
        this.listener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getWindow() != null) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        setTitle("Цвет");
        ActionHandler picked = new ActionHandler(this, 6);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        for (final int color : colors) {
            View swatch = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color);
            shape.setStroke(color == currentColor ? size / 8 : 1, Color.GRAY);
            swatch.setBackground(shape);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(v -> picked.onColorSelected(color));
            grid.addView(swatch);
        }
        setContentView(grid);
    }
}
