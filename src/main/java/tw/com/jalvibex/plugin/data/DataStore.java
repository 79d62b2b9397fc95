package tw.com.jalvibex.plugin.data;

import android.os.SystemClock;

import java.util.Locale;

/**
 * The stopwatch of a transfer (OTA update, export to TV): started when it begins, read as
 * "mm:ss" in the progress lines.
 */
public class DataStore {

    private long startTime = SystemClock.elapsedRealtime();

    public void startTimer() {
        startTime = SystemClock.elapsedRealtime();
    }

    public String getElapsedTime() {
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
