/*
 * Shows a list of strings as RecyclerView rows, with at most one highlighted row and, when icons
 * are on, a TV or set-top-box icon whose colored form marks that row. A row click plays the click
 * sound, stores the clicked position as the selection and reports the mode flag, the icon flag and
 * the row text to one listener. A click redraws nothing by itself; the caller repaints with
 * notifyDataSetChanged or updateData, and updateData also replaces the list, the mode and the
 * selection together.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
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
import tw.com.jalvibex.meshhomepanel.MainActivity;

public class TV_STB_Adapter extends RecyclerView.Adapter<TV_STB_Adapter.ListViewHolder> {
    private List<String> items;

    /**
     * Picks the STB icons over the TV icons and is passed back as the listener's first argument;
     * it stays false until setStbMode or updateData sets it.
     */
    private boolean isStbMode;
    /**
     * Fixed per adapter; besides showing or hiding the icon, it is reported as the listener's
     * isBrand argument, which tells the receiver which list was clicked.
     */
    private boolean showIcons;

    /**
     * Index of the highlighted row; -1 highlights nothing.
     */
    private int selectedPosition;

    private OnItemSelectedListener listener;

    private AudioManager audioManager;

    //------------------------------------------------------------
    @FunctionalInterface
    public interface OnItemSelectedListener {
        void onItemSelected(boolean STB, boolean isBrand, String name);
    }
    //------------------------------------------------------------
    class ListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.item_row)
        View item_row;
        @BindView(R.id.image)
        ImageView image;
        @BindView(R.id.name)
        TextView name;

        ListViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            item_row.setOnClickListener(view -> {
                onItemClick(view);
            });
        }

        private void onItemClick(View view) {
            if(listener != null) {
                // With no listener set, nothing happens, not even the sound.
                audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
                selectedPosition = getAdapterPosition();
                // getAdapterPosition gives -1 when the holder has no bound position at that
                // moment; the return keeps items.get(-1) from running, and the selection is left
                // at -1.
                if(selectedPosition < 0) return;
                listener.onItemSelected(isStbMode, showIcons, items.get(selectedPosition));
            }
        }
    }
    //------------------------------------------------------------
    public TV_STB_Adapter(Context context, List<String> items, boolean showIcons) {
        // The list is kept by reference, not copied.
        this.items = items;
        this.showIcons = showIcons;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        selectedPosition = -1;
    }
    //------------------------------------------------------------
    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.tv_stb_list_element, parent, false);
        // Return a new holder instance
        return new ListViewHolder(contactView);
    }
    //------------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        String item = items.get(position);
        // Set item views based on the data model
        if(showIcons) {
            holder.image.setVisibility(View.VISIBLE);
            // There are four cases: an STB or a TV icon, each in its colored form only for the
            // selected row.
            holder.image.setImageResource(isStbMode ? (position == selectedPosition ? R.drawable.ic_stb_color : R.drawable.ic_stb) :
                                                      (position == selectedPosition ? R.drawable.ic_tv_color : R.drawable.ic_tv));
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.name.setText(item);

        // Rows are recycled, so both branches must set the text color and background; setting them
        // only for the selected row would leave old highlights on reused rows.
        if (position == selectedPosition) {
            holder.name.setTextColor(0xffffcc33);
            holder.item_row.setBackgroundColor(0xff768692);
        } else {
            holder.name.setTextColor(0xffdcd9c7);
            holder.item_row.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    //------------------------------------------------------------
    public void setStbMode(boolean stb_mode) {
        this.isStbMode = stb_mode;
    }
    //------------------------------------------------------------
    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
    //------------------------------------------------------------
    public void updateData(List<String> items, boolean isStbMode, int selectedPosition) {
        // Replaces list, mode and selection at once and redraws every row; pass -1 to select
        // nothing.
        this.items = items;
        this.isStbMode = isStbMode;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
    //------------------------------------------------------------
    @Override
    public int getItemCount() {
        // items must be non-null whenever the RecyclerView asks for the count.
        return items.size();
    }
    //------------------------------------------------------------
    @Override
    public long getItemId(int position) {
        // The position serves as the stable ID, so IDs follow row order, not row text.
        return position;
    }
}
