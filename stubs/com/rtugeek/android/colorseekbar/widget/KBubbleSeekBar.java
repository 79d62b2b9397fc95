/*
 * Forwards progress, on a 0–100 scale, to one listener and repeats the int as progressFloat. A
 * programmatic change also fires getProgressOnFinally, and release fires getProgressOnActionUp and
 * then getProgressOnFinally.
 */
package com.rtugeek.android.colorseekbar.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the unserved colour-seekbar module: a SeekBar whose track can be a colour
 * gradient and whose thumb (the "bubble") takes a colour, reporting progress to one listener.
 */
public class KBubbleSeekBar extends SeekBar {

    public interface OnProgressChangedListener {
        void onProgressChanged(KBubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(KBubbleSeekBar seekBar, int progress, float progressFloat);

        void getProgressOnFinally(KBubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser);
    }

    private OnProgressChangedListener listener;

    public KBubbleSeekBar(Context context) {
        this(context, null);
    }

    public KBubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                listener.onProgressChanged(KBubbleSeekBar.this, progress, progress, fromUser);
                if (!fromUser) listener.getProgressOnFinally(KBubbleSeekBar.this, progress, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener == null) return;
                listener.getProgressOnActionUp(KBubbleSeekBar.this, getProgress(), getProgress());
                listener.getProgressOnFinally(KBubbleSeekBar.this, getProgress(), getProgress(), true);
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setBubbleColor(int color) {
        if (getThumb() != null) getThumb().setTint(color);
    }

    public void setColors(int[] colors) {
        setProgressDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    }
}
