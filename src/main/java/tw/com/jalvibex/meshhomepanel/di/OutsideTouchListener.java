package tw.com.jalvibex.meshhomepanel.di;

import android.view.MotionEvent;
import android.view.View;

/** Told of a touch that falls outside the view registered with MainActivity.setTouchTarget. */
public interface OutsideTouchListener {
    void onTouchOutside(View view, MotionEvent event);
}
