/*
 * Turns audio byte buffers into a shifting palette and randomly sized, tinted bars, and loads song
 * metadata from the media store or from a single URI. The constructor gives each text view a
 * random hue and builds the colors list, then tints the image views from that list. Each update
 * call reduces one buffer to a color using its level against a running peak. It pushes that color
 * into the list as a queue, repaints the text views and resizes the bars. setSizes must come
 * before update or advancePhase, because a size of 0 makes Random.nextInt throw.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.SneakyThrows;

public class MusicVisualizer {
    private static final float[] SCALES = {0.006802721F, 0.05668934F, 0.06802721F};
    Random random = new Random();
    /**
     * Shared HSV scratch array: the hue persists between computeColor calls and is only replaced
     * on a large level jump, saturation stays 1, and value carries the brightness.
     */
    private float[] hsv = {0.0f, 1.0f, 1.0f};
    private TextView[] textViews;
    private ImageView[] imageViews;
    private float lastLevel = 0;
    /**
     * Starts at 1 and only grows, so it is never zero when computeColor divides by it.
     */
    private float peak = 1;
    private int phase;
    private List<Integer> colors = new ArrayList<>();
    int centerSize;
    int barSize;
    int barRadius;
    private Context context;

    public MusicVisualizer(Context context, TextView[] textViews, ImageView[] imageViews) {
        new ArrayList<>();
        float[] levels = new float[SCALES.length];
        this.context = context;
        this.textViews = textViews;
        this.imageViews = imageViews;

        // Must run before tintImageViews, which reads the colors this fills.
        initColors();
        tintImageViews();

        phase = 0;

    }

    /**
     * Mean of squared samples, converted to decibels, cubed and rounded to widen the spread; for
     * example ten bytes of 10 give a mean of 100, then 20 dB, then 8000.
     */
    private float computeLevel(byte[] bytes) {
        float rms = 0.0f;

        for (byte b : bytes) {
            rms += (float) Math.pow(b, 2.0);
        }
        rms = rms / bytes.length;
        rms = (float) Math.round(Math.pow((float) (10 * Math.log10(rms)), 3.0));

        updatePeak(rms);

        return rms;
    }

    private void initColors() {
        for (TextView view : textViews) {
            int i = ((int) System.currentTimeMillis());
            // The hue is a random value below the current time in milliseconds (truncated to int),
            // folded into 0–359.
            hsv[0] = random.nextInt(Math.abs(i)) % 360;
            hsv[1] = 1f;// Saturation
            hsv[2] = 1f;// Value
            int color = Color.HSVToColor(hsv);
            view.getLayoutParams().height = 500;
            view.setBackgroundColor(color);

            colors.add(color);
        }
    }

    /**
     * Walks the colors list backwards, so the first image view gets the last text view's color;
     * this needs at least as many text views as image views.
     */
    private void tintImageViews() {
        int i = textViews.length - 1;
        for (ImageView imageView : imageViews) {
            int color = colors.get(i--);
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePeak(float rms) {
        if (rms > peak) {
            peak = rms;
        }
    }

    /**
     * Because computeLevel raises the peak first, a positive level never gives a value above 1.
     */
    private int computeColor(byte[] bytes) {
        //first compute the level
        float level = computeLevel(bytes);

        double diff = Math.abs(level - lastLevel);

        // pick a new random hue when the level jumps by more than 20% of the peak
        if (diff > (0.2f * (double) peak)) {
            int i = ((int) System.currentTimeMillis());
            hsv[0] = random.nextInt(Math.abs(i)) % 360;
        }
        lastLevel = level;

        hsv[2] = level / peak;
        if (hsv[2] < 0.5f)
            hsv[2] *= 0.3f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Cycles through phases 0, 1, 2 and restores every bar and the center to full size and radius,
     * undoing the random sizes set by update.
     */
    public void advancePhase() {
        phase = (phase + 1) % 3;
        for (int i = 1; i < imageViews.length; i++) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageViews[i].getLayoutParams();
            layoutParams.width = layoutParams.height = barSize;
            layoutParams.circleRadius = barRadius;
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageViews[0].getLayoutParams();
        layoutParams.width = layoutParams.height = centerSize;
    }

    /**
     * Minutes are not zero-padded; 3725000 ms gives "1:2:05", and 65000 ms gives "1:05".
     */
    public String formatTime(long millisecs) {
        int hours = (int) (millisecs / (1000 * 60 * 60));
        millisecs = millisecs % (1000 * 60 * 60);
        int minutes = (int) (millisecs / (1000 * 60));
        millisecs = millisecs % (60 * 1000);
        int seconds = (int) (millisecs / 1000);

        String time = hours > 0 ? (hours + ":") : "";
        time += minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds + "");

        return time;
    }

    public int update(byte[] bytes) {
        // Color
        int backgroundColor = computeColor(bytes);
        // The list is a fixed-length queue: the oldest color drops out and the new one goes in at
        // the end, so the text view colors scroll by one each call.
        colors.remove(0);
        colors.add(backgroundColor);
        // Set color table same as updated colors list
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setBackgroundColor(colors.get(i));
        }

        // Update image views
        for (int i = 1; i < imageViews.length; i++) {
            imageViews[i].setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageViews[i].getLayoutParams();
            if (phase == 1) layoutParams.circleRadius = random.nextInt(barRadius);
            layoutParams.width = layoutParams.height = random.nextInt(barSize);
            imageViews[i].setVisibility(View.VISIBLE);
            // Reads up to index imageViews.length + 2, so there must be at least three more text
            // views than image views.
            int color = colors.get(i + 3);
            imageViews[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) imageViews[0].getLayoutParams();
        // In phase 2 the center stays full size; in other phases it pulses randomly below
        // centerSize.
        p.width = phase == 2 ? centerSize : random.nextInt(centerSize);
        p.height = p.width;
        int color = colors.get(colors.size() - 1);
        imageViews[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return backgroundColor;
    }

    /**
     * Clears the hue, level and peak only; the colors list and phase keep their values.
     */
    public void reset() {
        hsv[0] = 0.0f;
        hsv[1] = 1f;
        hsv[2] = 1f;
        lastLevel = 0;
        peak = 1f;
    }

    public ArrayList<Song> loadSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
        // Keeps only tracks longer than ten seconds.
        String selection = MediaStore.Audio.Media.DURATION + " > 10000";

        // try-with-resources closes the cursor; if the query returns null, the result is an empty
        // list.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null)) {
            if (cursor != null) {
                // Get content from database
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                int singerColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media.ARTIST);
                int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                // For each local record
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(singerColumn);
                    String title = cursor.getString(nameColumn);
                    int duration = cursor.getInt(durationColumn);
                    Uri contentUri = ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                    // Add to list
                    Song song = new Song();
                    song.setTitle(title);
                    song.setArtist(name);
                    song.setDurationMillis(duration);
                    song.setUri(contentUri);
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    public void setSizes(float centerSize, float barSize, float barRadius) {
        // Fractional sizes are truncated toward zero.
        this.centerSize = (int) centerSize;
        this.barSize = (int) barSize;
        this.barRadius = (int) barRadius;
    }

    /**
     * Lets checked exceptions from setDataSource and the retriever pass out without being
     * declared.
     */
    @SneakyThrows
    public Song loadSongFromPath(String path) {
        Uri uri = Uri.parse(path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this.context, uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

        retriever.release();
        if(title == null) title = "Demo";
        if(artist == null) artist = "Default";
        Song song = new Song();
        song.setArtist(artist);
        song.formatSize(0L);
        song.setTitle(title);
        // A missing duration becomes 0, but a non-numeric one makes parseInt throw.
        song.setDurationMillis(duration == null ? 0 : Integer.parseInt(duration));
        song.setUri(uri);
        return song;
    }
}
