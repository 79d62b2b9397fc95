/*
 * Draws a hue sweep with a white radial fade over it and turns a touch into the colour at that
 * angle and distance, with value fixed at 1. Observers get the colour on each move, or only on
 * release when onlyUpdateOnTouchEventUp is set, and setInitialColor notifies them at once.
 */
package de.hdodenhof.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the unserved colour-picker view: a hue/saturation wheel; a touch at an angle and
 * distance from the centre picks the colour of that hue and saturation, sent to its observers.
 */
public class ColorPickerView extends View {

    public interface ColorObserver {
        void onColor(int color, boolean fromUser, boolean shouldPropagate);
    }

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean onlyUpdateOnTouchEventUp;
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public void setInitialColor(int color) {
        this.color = color;
        notifyObservers(false, true);
    }

    public void setOnlyUpdateOnTouchEventUp(boolean onlyUpdateOnTouchEventUp) {
        this.onlyUpdateOnTouchEventUp = onlyUpdateOnTouchEventUp;
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser, shouldPropagate);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float radius = Math.min(w, h) / 2f;
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
        saturationPaint.setShader(radius > 0 ? new RadialGradient(w / 2f, h / 2f, radius,
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP) : null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, huePaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, saturationPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
        color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
        if (up || !onlyUpdateOnTouchEventUp) {
            notifyObservers(true, up);
        }
        return true;
    }
}
