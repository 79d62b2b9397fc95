/*
 * Drives an overload warning panel whose countdown runs on a Handler bound to the constructing
 * thread's Looper. updateLevel maps a state level to a spinner icon and, once the level is high
 * enough, shows the panel and starts ticking. Each tick reposts itself until the count reaches
 * zero, then showFallback hides the panel and shows the alternate view with a fresh random title
 * and message. The tick task and countdown are shared by these methods, so every restart removes
 * the pending tick first.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Objects;
import java.util.Random;

import tw.com.jalvibex.homepanel.R;

public class CountdownOverlay {
    private String[] messages;
    private String[] titles;
    private View container;
    private View altView;
    private TextView countdownView;
    private TextView messageView;
    private TextView titleView;
    private ImageView imageView;
    private ImageView spinnerView;
    private Handler handler;
    private Runnable tickTask = this::tick;
    private int intervalMs;
    private Random random;
    private int iconIndex;
    private int countdown;
    private final int maxCount;
    private int[] loadingIcons = { R.drawable.ic_loading_0, R.drawable.ic_loading_1, R.drawable.ic_loading_2, R.drawable.ic_loading_3, R.drawable.ic_loading_4, R.drawable.ic_loading_5 };

    public CountdownOverlay(View rootView, View infoView, ImageView animView) {
        container=rootView;
        titleView=rootView.findViewById(R.id.title);
        countdownView=rootView.findViewById(R.id.title_countdown);
        messageView=rootView.findViewById(R.id.message);
        imageView=rootView.findViewById(R.id.imageView);
        altView =infoView;
        spinnerView =animView;

        Context context=rootView.getContext();
        iconIndex = 0;
        setIntervalMs(1000);
        messages = context.getResources().getStringArray(R.array.overload_protecting);
        titles = context.getResources().getStringArray(R.array.overload_title);
        random = new Random();
        maxCount=10;
        // Looper.myLooper() is null on a thread without a Looper, so construction must happen on
        // one (usually the UI thread) or this throws.
        handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    }

    @SuppressLint("DefaultLocale")
    private void tick() {
        // Pre-decrement: starting from 10 the panel shows 9 down to 1, and the tenth tick, about
        // ten intervals after the start, switches to the fallback.
        if(--countdown>0) {
            handler.postDelayed(tickTask, intervalMs);
            countdownView.setText(String.format("%d", countdown));
        }else {
            showFallback();
        }
    }

    @SuppressLint("DefaultLocale")
    public void updateLevel(int stateLevel) {
        // Level 14 gives iconIndex 13, the first value above 12 that opens the panel; zero and
        // negative levels pass through unchanged.
        iconIndex = stateLevel > 0 ? stateLevel - 1 : stateLevel;
        updateIcon();
        if(iconIndex>12){
            countdown=maxCount;
            countdownView.setText(String.format("%d", countdown));
            // Both string arrays must hold at least eight entries, since the index is drawn from 0
            // to 7 and used in each.
            int index=random.nextInt(8);
            titleView.setText(titles[index]);
            messageView.setText(messages[index]);
            imageView.setVisibility(View.INVISIBLE);
            altView.setVisibility(View.INVISIBLE);
            container.setVisibility(View.VISIBLE);
            // Removing first keeps a single tick chain, so repeated high levels restart the count
            // at 10 instead of stacking ticks that would count down faster.
            handler.removeCallbacks(tickTask);
            handler.postDelayed(tickTask,intervalMs);
        }
    }

    public void setIntervalMs(int interval) {
        intervalMs=interval;
    }

    public void showFallback() {
        // Draws its own index, so the fallback title and message can differ from those shown
        // during the countdown.
        int j=random.nextInt(8);
        handler.removeCallbacks(tickTask);
        container.setVisibility(View.INVISIBLE);
        altView.setVisibility(View.VISIBLE);
        titleView.setText(titles[j]);
        countdownView.setText("0");
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(messages[j]);
    }
    /**
     * Example: iconIndex 4 gives 3/3+1 = icon 2, and iconIndex 13 or more reaches icon 5; when no
     * spinner view was passed, nothing is set.
     */
    public void updateIcon() {
        // three levels per icon step, capped at the last icon
        int index = iconIndex > 0 ? Math.min((iconIndex - 1) / 3 + 1, 5) : 0;
        if (spinnerView != null) {
            spinnerView.setImageResource(loadingIcons[index]);
        }
    }
}
