/*
 * Shows a grid of role items from the list passed in and tracks at most one selected index. A tap
 * on either the image or the title of a cell records that cell as selected, rebinds every row so
 * the highlight moves, and passes the item to the listener. A selection can also be set in advance
 * with selectByGroupId. setContext must be called before binding, because onBindViewHolder loads
 * colors and drawables through it. Each cell's width is set once at creation from
 * MainActivity.screenWidth.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.RoleItem;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.ListViewHolder> {
    private List<RoleItem> items;
    private boolean wideLayout;
    /**
     * -1 means nothing is selected. getSelected calls List.get with this value, so it throws until
     * a selection exists.
     */
    private int selectedPosition = -1;
    private Context context;
    private OnRoleSelectedListener listener;

    public RoleAdapter(List<RoleItem> items, boolean wideLayout) {
        this.items = items;
        this.wideLayout = wideLayout;
    }

    public RoleItem getSelected() {
        return items.get(selectedPosition);
    }

    @Override @SuppressLint({ "ClickableViewAccessibility", "UseCompatLoadingForDrawables" })
    public void onBindViewHolder(ListViewHolder holder, int position) {
        // Only the selected row gets HexCodec.highlight and the sun color. Other rows only reset
        // the title color.
        if (selectedPosition == position) {
            HexCodec.highlight(holder.img);
            holder.title.setTextColor(context.getResources().getColor(R.color.nordicSun));
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.bulbNordicMediumGray));
        }
        RoleItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.img.setImageURI(item.getIconUri());
        holder.img.setBackground(
                context.getResources().getDrawable(R.drawable.ic_device_bg_transparent));
    }

    @Override public RoleAdapter.ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_role, parent, false);
        return new ListViewHolder(view);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(OnRoleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the first item whose role id equals groupId. If none matches, the earlier selection
     * is kept. It does not notify, so the grid shows the change on the next bind.
     */
    public void selectByGroupId(int groupId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getRoleId() == groupId) {
                selectedPosition = i;
                break;
            }
        }
    }

    @FunctionalInterface public interface OnRoleSelectedListener {
        void onSelected(RoleItem item);
    }

    @Override public int getItemCount() {
        return items.size();
    }

    class ListViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.img)
        ImageView img;

        ListViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            applySize();
            img.setOnClickListener(v -> onImageClick(v));
            title.setOnClickListener(v -> onTitleClick(v));
        }

        /**
         * Nothing happens without a listener, not even recording the selection.
         * notifyDataSetChanged runs before the callback so every row rebinds with the new
         * highlight.
         */
        private void notifySelected() {
            if (listener != null) {
                selectedPosition = getAdapterPosition();
                notifyDataSetChanged();
                listener.onSelected(items.get(selectedPosition));
            }
        }

        private void onImageClick(View view) {
            notifySelected();
        }

        private void onTitleClick(View view) {
            notifySelected();
        }

        // ViewHolder內，動態調整項目大小
        private void applySize() {
            int screenWidth = MainActivity.screenWidth;
            int numColumns = wideLayout ? 4 : 3;
            // Integer division floors the result. For example, a screen width of 1080 gives 270
            // with four columns and 360 with three.
            int itemSize = screenWidth / numColumns;

            img.getLayoutParams().width = itemSize;
            img.getLayoutParams().height = itemSize;
            // Only the title's width is set, so its height stays as in the layout.
            title.getLayoutParams().width = itemSize;
        }
    }
}
