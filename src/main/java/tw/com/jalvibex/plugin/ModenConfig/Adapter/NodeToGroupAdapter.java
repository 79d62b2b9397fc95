/*
 * Shows the group list held in ModenConfigActivity.meshData as check-box rows and reads and writes
 * each group's selected flag in that shared list, not in a copy. The adapter keeps no data of its
 * own, so its count, binding and toggling always reflect the current shared list. A tap on a row
 * flips that group's flag and then calls the listener. A long press only calls the listener. Row 0
 * is display-only: its check box is hidden and it ignores taps and long presses.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;

public class NodeToGroupAdapter extends RecyclerView.Adapter<NodeToGroupAdapter.ViewHolder> {

    /**
     * Set through setListener; it must be set before a row above 0 is tapped or long-pressed,
     * because the click handlers call it without a null check.
     */
    private OnNodeActionListener listener;

    @SuppressLint("NonConstantResourceId")
    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.groupImage)
        ImageView groupImage;
        @BindView(R.id.groupChecked)
        CheckBox groupChecked;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // setClipToOutline exists only from API 21, so older devices draw the image unclipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                groupImage.setClipToOutline(true);
            }
            itemView.setOnClickListener(v -> onItemClick(v));
            itemView.setOnLongClickListener(view -> onItemLongClick(view));
        }

        /**
         * Flips the flag in the shared data before calling the listener, so the listener sees the
         * new value. Nothing here rebinds the row, so its check box and text color change only on
         * the next bind.
         */
        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // the first entry cannot be toggled
            if (position > 0) {
                setChecked(position, !isChecked(position));
                listener.onItemToggled(position);
            }
        }

        /**
         * Returning true consumes the long press. Row 0 and NO_POSITION (-1, an unbound holder)
         * both return false and leave the event unhandled.
         */
        private boolean onItemLongClick(View view) {
            int position = getAdapterPosition();
            if (position > 0) {
                listener.onLongPress(position);
                return true;
            }
            return false;
        }
    }

    /**
     * Writes straight into the shared group list and sends no change notification.
     */
    public void setChecked(int i, boolean checked) {
        ModenConfigActivity.meshData.getGroups().get(i).selected = checked;
    }

    @Override public int getItemCount() {
        return ModenConfigActivity.meshData.getGroups().size();
    }

    /**
     * The id is just the position, so it changes when groups are inserted or removed.
     */
    @Override public long getItemId(int position) {
        return position;
    }

    public boolean isChecked(int position) {
        return ModenConfigActivity.meshData.getGroups().get(position).selected;
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        MeshConfig.Group item = ModenConfigActivity.meshData.getGroups().get(position);
        holder.name.setText(item.getName());
        // INVISIBLE rather than GONE keeps row 0 the same width as the other rows.
        holder.groupChecked.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.groupChecked.setChecked(item.selected);
        // Selected groups use the stxSun color and the others use medium gray. Colors come from
        // activeInstance's resources, so that activity must be set while binding.
        holder.name.setTextColor(item.selected ? ModenConfigActivity.activeInstance.getResources()
                .getColor(R.color.stxSun)
                : ModenConfigActivity.activeInstance.getResources()
                        .getColor(R.color.bulbNordicMediumGray));
        holder.groupImage.setImageURI(item.getImageUri());
    }

    @Override public NodeToGroupAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_node_to_group, parent, false);
        return new ViewHolder(view);
    }

    public void setListener(OnNodeActionListener listener) {
        this.listener = listener;
    }

    public interface OnNodeActionListener {
        void onItemToggled(int position);
        /**
         * Gets the adapter position passed in by onItemLongClick.
         */
        void onLongPress(int nodeAddr);
    }
}
