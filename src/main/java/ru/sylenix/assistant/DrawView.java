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
    public final Path p;
    public final Paint p2;

    public DrawView(DrawService drawService, Context context)
    {
        super(context);
        p = new Path();
        p2 = new Paint(Paint.DITHER_FLAG);
        svc = drawService;
    }

    @Override
    public final void onColorSelected(int value)
    {
        svc.counter = value;
        svc.paint.setColor(value);
        View t = svc.colorButton;
        int color = svc.paint.getColor();
        NetworkHub s = null;
        Drawable icon = s.getDrawable(AstUtils.appContext, R.drawable.rect_smooth);
        if (icon != null) icon.setTint(color);
        t.setBackground(icon);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawBitmap(bmp, 0.0f, 0.0f, p2);
        Paint paint = svc.paint;
        canvas.drawPath(p, paint);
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
                p.reset();
                p.moveTo(x, y);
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
                    p.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
                    lastX = x;
                    lastY = y;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                p.lineTo(lastX, lastY);
                cnv.drawPath(p, svc.paint);
                p.reset();
                invalidate();
                break;
            }
        }

        return true;
    }

}
