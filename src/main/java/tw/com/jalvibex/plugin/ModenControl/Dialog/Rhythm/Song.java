/*
 * Holds one song's title, content Uri and display duration; the duration is kept as a ready-made
 * string built from milliseconds by setDurationMillis, and the song list adapter shows the title
 * and duration as stored.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm;

import android.annotation.SuppressLint;
import android.net.Uri;

public class Song {
    private String title;
    private String duration;
    private Uri uri;

    public String getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() { return uri;    }

    public void setArtist(String artist) {
    }

    public void formatSize(Long size) {
        if(size >= (1024 * 1024 * 1024)) {
            float gb = (float)size / (1024 * 1024 * 1024);
            String.format("%.1f GB", gb);
        } else if(size >= (1024 * 1024)) {
            float mb = (float)size / (1024 * 1024);
            String fmt = mb > 100 ? "%.0f MB" : "%.1f MB";
            String.format(fmt, mb);
        } else if(size >= 1024) {
            float kb = (float)size / 1024;
            String fmt = kb > 100 ? "%.0f KB" : "%.1f KB";
            String.format(fmt, kb);
        } else {
            String.format("%d B", size);
        }
    }

    /**
     * Splits milliseconds into whole seconds, dropping the remainder, then into hours, minutes and
     * seconds; hours appear only when nonzero and are not capped, e.g. 3725000 gives 01:02:05 and
     * 125000 gives 02:05.
     */
    @SuppressLint("DefaultLocale")
    public void setDurationMillis(int duration) {
        int seconds = duration / 1000;
        int sec = seconds % 60;
        int minute = (seconds / 60) % 60;
        int hour = seconds / 3600;

        this.duration = hour > 0 ?
                String.format("%02d:%02d:%02d", hour, minute, sec) :
                String.format("%02d:%02d", minute, sec);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
