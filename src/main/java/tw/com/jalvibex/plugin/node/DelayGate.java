/*
 * Blocks actions for a delay: startDelay clears ready and posts a reset that restores it on the
 * constructing thread's looper.
 */
package tw.com.jalvibex.plugin.node;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import tw.com.jalvibex.meshhomepanel.MainActivity;

public class DelayGate {
    /**
     * Needs a thread with a Looper, or requireNonNull throws.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private final Runnable resetTask = this::onDelayElapsed;
    private int delayMs;
    private boolean ready;

    public DelayGate() {
        setDelayMs(1100);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void setDelayMs(int ms) {
        delayMs = ms;
    }

    public void startDelay(boolean isOnline) {
        ready = false;
        // Replaces any setDelayMs value: 1000 ms when online, otherwise the proxy interval.
        delayMs = isOnline ? 1000:MainActivity.proxyInterval;
        handler.postDelayed(resetTask, delayMs);

    }

    public void onDelayElapsed() {
        ready = true;
        // Also drops reset posts still pending from repeated startDelay calls.
        handler.removeCallbacks(resetTask);
    }

}
