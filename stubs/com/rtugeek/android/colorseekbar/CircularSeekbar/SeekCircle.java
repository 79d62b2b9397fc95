/*
 * Relays the SeekBar's progress and touch callbacks to one SeekCircle listener, passing itself as
 * the source; with no listener set, each callback is dropped.
 */
package com.rtugeek.android.colorseekbar.CircularSeekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the unserved colour-seekbar module's circular seekbar: a progress control that
 * reports touch start, touch end and progress changes.
 */
public class SeekCircle extends SeekBar {

    public interface OnSeekCircleChangeListener {
        void onStartTrackingTouch(SeekCircle seekCircle);

        void onStopTrackingTouch(SeekCircle seekCircle);

        void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);
    }

    private OnSeekCircleChangeListener listener;

    public SeekCircle(Context context) {
        this(context, null);
    }

    public SeekCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onProgressChanged(SeekCircle.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(SeekCircle.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(SeekCircle.this);
            }
        });
    }

    public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
        this.listener = listener;
    }
}
