package tw.com.jalvibex.plugin.utils.Widget;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tw.com.jalvibex.homepanel.R;

/**
 * The in-app toast: a message line shown for a while in the attached toast view (MainActivity's
 * toastView, or a dialog's own while that dialog is open), coloured by its type.
 */
public class ToastHelper {

    /** How long a message stays (ms). */
    public static final int DISPLAY_DURATION = 2500;

    public static final int TYPE_INFO = 0;
    public static final int TYPE_SUCCESS = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;
    public static final int TYPE_MODE = 4;

    /**
     * Indexed by the TYPE_ constants; both arrays must keep that order and length.
     */
    private static final int[] COLORS = {0xE0303030, 0xE0338A3E, 0xE0E0A000, 0xE0C62828, 0xE01565C0};
    private static final int[] ICONS = {R.drawable.ic_info, R.drawable.ic_check, R.drawable.ic_warning,
            R.drawable.ic_error, R.drawable.ic_bolt};

    private static View toastView;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Makes the given view (a ViewGroup, or a TextView) the place where messages appear. */
    public static void attach(View view) {
        toastView = view;
    }

    /**
     * Shows a message.
     *
     * @param duration how long it stays, {@link #DISPLAY_DURATION}
     * @param type    one of the TYPE_ constants: its colour and icon
     * @param longer  keeps it twice as long
     */
    public static void show(String message, int duration, int type, boolean longer) {
        // Nothing is shown until attach has been called.
        if (toastView == null || message == null) return;
        TextView line;
        if (toastView instanceof TextView) {
            line = (TextView) toastView;
        } else {
            // In a ViewGroup each message gets its own new line, so messages stack; a single
            // TextView is reused and new text replaces the old.
            line = new TextView(toastView.getContext());
            ((ViewGroup) toastView).addView(line);
        }
        line.setText(message.trim());
        line.setTextColor(Color.WHITE);
        line.setGravity(Gravity.CENTER_VERTICAL);
        // type must not be negative; values past TYPE_MODE wrap, e.g. 5 shows as TYPE_INFO.
        line.setBackgroundColor(COLORS[type % COLORS.length]);
        line.setCompoundDrawablesWithIntrinsicBounds(ICONS[type % ICONS.length], 0, 0, 0);
        line.setVisibility(View.VISIBLE);
        toastView.setVisibility(View.VISIBLE);
        View shown = toastView;
        handler.removeCallbacksAndMessages(line);   // a single line's earlier message no longer hides it
        // The line is the token, so removeCallbacksAndMessages above can cancel this; with longer,
        // 2500 ms becomes 5000 ms.
        handler.postAtTime(() -> {
            // Only the line goes; the group itself stays visible.
            if (shown instanceof ViewGroup) ((ViewGroup) shown).removeView(line);
            else line.setVisibility(View.GONE);
        }, line, SystemClock.uptimeMillis() + (longer ? 2L * duration : duration));
    }
}
