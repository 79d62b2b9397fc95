/*
 * Relays SeekBar callbacks to one listener, with the progress as selection and getMax(), set to 4,
 * as range; both touch callbacks pass fromUser as true.
 */
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the unserved colour-seekbar module: a stepped slider that reports touch start,
 * dragging and release with the selected step and the step count.
 */
public class ColorSliderVertical extends SeekBar {

    public interface OnSelectionListener {
        void onSelectionChanged(int selection, int range, boolean fromUser);

        void onSelectionReleased(int selection, int range, boolean fromUser);

        void onSelectionStarted(int selection, int range, boolean fromUser);
    }

    private OnSelectionListener listener;

    public ColorSliderVertical(Context context) {
        this(context, null);
    }

    public ColorSliderVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(4);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onSelectionChanged(progress, getMax(), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onSelectionStarted(getProgress(), getMax(), true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onSelectionReleased(getProgress(), getMax(), true);
            }
        });
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setSelection(int selection) {
        setProgress(selection);
    }
}
