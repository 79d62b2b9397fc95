/*
 * Shows a list of strings, one row per string, with an optional icon and one highlighted position.
 * A tap on a row plays the click sound, records the row's position and passes the string to the
 * listener, with the showIcons flag as isBrandList. The highlight is drawn only in
 * onBindViewHolder, so it appears after the owner rebinds, for example through updateItems or
 * notifyDataSetChanged. IR_AC_Config uses two of these adapters, a brand list with icons and a
 * model list without.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class IR_AC_Adapter extends RecyclerView.Adapter<IR_AC_Adapter.ListViewHolder> {

    private List<String> items;
    /**
     * Null until setOnItemSelectedListener is called. While it is null, a tap plays no sound and
     * changes no selection.
     */
    private OnItemSelectedListener listener;
    private boolean showIcons;
    private AudioManager audioManager;
    /**
     * -1 means no row is highlighted. Taps and updateItems change it.
     */
    private int selectedPosition;

    @FunctionalInterface
    public interface OnItemSelectedListener {
        /**
         * isBrandList receives the adapter's showIcons flag.
         */
        void onItemSelected(boolean isBrandList, String itemName);
    }

    class ListViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_row)
        View item_row;

        @BindView(R.id.image)
        ImageView image;

        @BindView(R.id.name)
        TextView name;


        ListViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            item_row.setOnClickListener(this::onRowClick);
        }

        private void onRowClick(View v) {
            if (listener != null) {
                audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
                // getAdapterPosition returns -1 while the holder is not bound to a position. The
                // tap is then dropped, but selectedPosition has already become -1.
                selectedPosition = getAdapterPosition();
                if (selectedPosition < 0) return;
                listener.onItemSelected(showIcons, items.get(selectedPosition));
            }
        }
    }

    public IR_AC_Adapter(Context context, List<String> items, boolean showIcons) {
        this.items = items;
        this.showIcons = showIcons;
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager = am;
        selectedPosition = -1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        final String modelName = items.get(position);
        if (showIcons) {
            holder.image.setVisibility(View.VISIBLE);
            // The selected row gets the colored icon, every other row the plain one.
            holder.image.setImageResource(position == selectedPosition ? R.drawable.ic_ac_color : R.drawable.ic_ac);
        }
        else holder.image.setVisibility(View.GONE);
        holder.name.setText(modelName);

        // Both branches set the colors so that a recycled row does not keep the highlight from the
        // position it showed before.
        if (position == selectedPosition) {
            holder.name.setTextColor(0xffffcc33);
            holder.item_row.setBackgroundColor(0xff768692);
        } else {
            holder.name.setTextColor(0xffdcd9c7);
            holder.item_row.setBackgroundColor(0x00000000);
        }
    }


    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_stb_list_element, parent, false);
        return new ListViewHolder(v);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener li) {
        listener = li;
    }

    /**
     * Takes the given list as the data and selected as the highlight index, where -1 highlights
     * nothing, then rebinds every row.
     */
    public void updateItems(List<String> items, int selected) {
        this.items = items;
        selectedPosition = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The id is the position. IR_AC_Config enables stable ids, so an id follows the row only while
     * the list order stays the same.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


}
