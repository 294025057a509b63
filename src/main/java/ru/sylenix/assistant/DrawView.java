package ru.sylenix.assistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;


@SuppressLint("ViewConstructor")
public final class DrawView extends View implements ColorSelectionListener
{
    public float lastX;
    public float lastY;
    public Canvas cnv;
    public Bitmap bmp;
    public final DrawService svc;
    public final Path path;
    public final Paint bitmapPaint;

    public DrawView(DrawService drawService, Context context)
    {
        super(context);
        path = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        svc = drawService;
    }

    @Override
    public final void onColorSelected(int value)
    {
        svc.penColor = value;
        svc.paint.setColor(value);
        View colorButton = svc.colorButton;
        int color = svc.paint.getColor();
        Drawable icon = NetworkHub.getDrawable(AstUtils.appContext, R.drawable.rect_smooth);
        if (icon != null) icon.setTint(color);
        colorButton.setBackground(icon);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawBitmap(bmp, 0.0f, 0.0f, bitmapPaint);
        Paint paint = svc.paint;
        canvas.drawPath(path, paint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cnv = new Canvas(bmp);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e)
    {
        float x = e.getX();
        float y = e.getY();
        switch (e.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                if (dx >= 4 || dy >= 4)
                {
                    path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                    lastX = x;
                    lastY = y;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                path.lineTo(lastX, lastY);
                cnv.drawPath(path, svc.paint);
                path.reset();
                invalidate();
                break;
            }
        }

        return true;
    }

}
