/*
 * Shows a list of Song objects in a RecyclerView, one inflated row each, with title, duration, a
 * tinted icon and a highlighted background for the selected row. The selected index is shared
 * state: row taps write it and report it to the listener, setSelectedPosition writes it and
 * redraws every row, and binding reads it to choose each row's background.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import tw.com.jalvibex.homepanel.R;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ListViewHolder>{
    private List<Song> songs;
    private int selectedPosition;
    private int[] colors;

    private OnSongClickListener listener;

    @FunctionalInterface
    public interface OnSongClickListener {
        void onSongClick(int position);
    }
    public SongAdapter(Context context, List<Song> songs) {
        this.songs = songs;
        // The first song starts selected; an empty list starts at -1, which matches no row.
        this.selectedPosition = songs.size() > 0 ? 0 : -1;

        // 指定音樂色系
        colors = context.getResources().getIntArray(R.array.music_colors);
    }
    public void setOnSongClickListener(OnSongClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes any index without a check and rebinds every row so the old highlight clears; an index
     * outside the list leaves no row highlighted.
     */
    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
        notifyDataSetChanged();
    }
    // ViewHolder definition start
    class ListViewHolder extends RecyclerView.ViewHolder {
        ListViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            music_item_view.setOnClickListener(this::onItemClicked);
        }

        @BindView(R.id.music_item_view) View music_item_view;
        @BindView(R.id.video_imageView) ImageView video_imageView;
        @BindView(R.id.video_singer) TextView video_singer;
        @BindView(R.id.video_duration) TextView video_duration;

        private void onItemClicked(View view) {
            // Stores the tapped index but does not redraw, so the highlight moves only when rows
            // rebind; a holder with no current position (-1) clears the selection and is not
            // reported.
            selectedPosition = getAdapterPosition();
            if(selectedPosition < 0) return;
            listener.onSongClick(selectedPosition);
        }
    }
    // ViewHolder definition end

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        Song song = songs.get(position);
        holder.video_singer.setText(song.getTitle());
        holder.video_duration.setText(song.getDuration());
        holder.music_item_view.setBackgroundColor( (position == selectedPosition) ? Color.DKGRAY : Color.BLACK );
        // Colors repeat down the list: with three colors, position 4 is tinted with colors[1].
        holder.video_imageView.setColorFilter(colors[position % colors.length], PorterDuff.Mode.SRC_IN);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false);
        return new ListViewHolder(v);
    }
}
