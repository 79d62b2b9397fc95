/*
 * Shows the network names held in the shared static list MeshHomeController.networkNames as a
 * RecyclerView list, colors the selected row differently and mirrors the selected name into a
 * TextView outside the list. A tap on a row moves the selection, updates that label and forwards
 * the position to the ItemActionListener; a long press only forwards the position. insertItem and
 * removeItem edit the shared list but call no notify method, so the caller must refresh the
 * adapter. setListener must be called before the first tap or long press, since both handlers call
 * the listener directly.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.ViewHolder> {
    /**
     * Position of the highlighted row, 0 at start; written by taps and setSelectedIndex and never
     * checked against the list size.
     */
    public int selectedIndex;
    private ItemActionListener listener;
    /**
     * Label outside the list that shows the selected name; updated by setSelectedIndex and by
     * taps.
     */
    private final TextView selectedLabel;

    public MenuItemAdapter(TextView selectedLabel) {
        selectedIndex = 0;
        this.selectedLabel = selectedLabel;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when entries are inserted or removed
        // before it.
        return position;
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, but rows are only redrawn after a notify
        // call.
        return MeshHomeController.networkNames.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Rows are not rebound here, so the old and new rows keep their colors until the adapter is
     * notified; an index outside the list makes get throw.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        selectedLabel.setText(MeshHomeController.networkNames.get(index));
        Log.d("DDD", "setSelection..." + MeshHomeController.networkNames.get(index) + ", " + index);
    }

    /**
     * List.add shifts later entries up by one; index must lie from 0 to the current size.
     */
    public void insertItem(String name, int index) {
        MeshHomeController.networkNames.add(index, name);
    }

    /**
     * Removes only the first equal name and does nothing if it is absent; selectedIndex is not
     * adjusted, so it may then point at another entry.
     */
    public void removeItem(String name) {
        MeshHomeController.networkNames.remove(name);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_menu, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String text = MeshHomeController.networkNames.get(position);
        holder.name.setText(text);

        int c;
        // The color is set on every bind because a recycled holder keeps the color of the row it
        // showed before.
        if (selectedIndex == position) {
            c = 0xFFFFCC33;
        } else {
            c = 0xFFA1A1A1;
        }
        holder.name.setTextColor(c);
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public interface ItemActionListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    @SuppressLint("NonConstantResourceId")
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.name)
        TextView name;

        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);

            // The method references pass the lambdas' View argument, which both handlers ignore.
            view.setOnClickListener(this::onItemClicked);
            view.setOnLongClickListener(this::onItemLongClicked);
        }

        private void onItemClicked(@SuppressWarnings("unused") View view) {
            int position = getAdapterPosition(); // gets item position
            // getAdapterPosition returns -1 while the holder is detached or awaiting layout, and
            // this check skips such taps.
            if (position >= 0) {
                // Only the label updates at once; row colors change once rows are rebound.
                selectedIndex = position;
                selectedLabel.setText(MeshHomeController.networkNames.get(position));
                listener.onItemClick(position);
            }
        }

        private boolean onItemLongClicked(@SuppressWarnings("unused") View view) {
            int position = getAdapterPosition(); // gets item position
            if (position >= 0) {
                listener.onItemLongClick(position);
                // Returning true consumes the long press so no tap follows; false lets the event
                // go on.
                return true;
            }
            return false;
        }
    }
}
