/*
 * Shows mesh groups as images in a list that seems to repeat: getItemCount reports 1024 rows per
 * group, and each position is reduced modulo the group count before indexing. Each view holder
 * wires its image's click and long click to the GroupActionListener. The listener gets the group
 * found by that reduction together with the raw adapter position. The groups list is the one
 * passed to the constructor, and replaceGroups refills it in place.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;

public class ModenGroupAdapter extends RecyclerView.Adapter<ModenGroupAdapter.ListViewHolder>
{
    /**
     * Last group index taken from a click, already reduced modulo the group count.
     */
    private int selectedIndex;
    private final List<MeshConfig.Group> groups;
    private final Context context;
    /**
     * Set through setListener; taps are ignored while it is null.
     */
    private GroupActionListener listener;

    public interface GroupActionListener
    {
        void onGroupClick(MeshConfig.Group group, int position);
        void onGroupLongClick(MeshConfig.Group group, int position);
    }    // End of interface GroupActionListener

    @Override
    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public void onBindViewHolder(ListViewHolder holder, int position)
    {
        // Example: with 3 groups, position 2050 gives 2050 % 3 = 1, the second group.
        MeshConfig.Group item = groups.get(position % groups.size());
        holder.img.setImageURI(item.getImageUri());
        holder.img.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_transparent));
    }    // End of onBindViewHolder


    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.mixed_network_item_group, parent, false);

        return new ListViewHolder(itemView);
    }    // End of onCreateViewHolder


    @SuppressLint("NonConstantResourceId")
    class ListViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.img)
        ImageView img;
        @BindView(R.id.color_overlay_container)
        View color_overlay_container;

        ListViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);

            // The colour overlay is hidden on every row this adapter creates.
            color_overlay_container.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = img.getLayoutParams();
            // Each row's image is a fifth of the screen height; the params object is changed in
            // place before the first layout.
            params.height = (int)(0.2 * MainActivity.screenHeight);
            img.setOnClickListener(view1 -> onImageClick(view1));
            img.setOnLongClickListener(view1 -> onImageLongClick(view1));
        }    // End of ListViewHolder


        private void onImageClick(View view)
        {
            if(listener != null)
            {
                // Reduced like the bound position, so the listener gets the same group that the
                // row shows.
                selectedIndex = getAdapterPosition() % groups.size();
                // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
                if(selectedIndex < 0)        return;

                // The second argument is the unreduced adapter position, which can be much larger
                // than the group count.
                listener.onGroupClick(groups.get(selectedIndex), getAdapterPosition());
            }
        }    // End of onImageClick


        private boolean onImageLongClick(View view)
        {
            selectedIndex = getAdapterPosition() % groups.size();
            // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
            if(selectedIndex < 0)        return true;
            // Long clicks pass the same pair of arguments as taps: the wrapped group and the raw
            // position.
            listener.onGroupLongClick(groups.get(selectedIndex), getAdapterPosition());
            return true;
        }

    }    // End of class ListViewHolder


    public ModenGroupAdapter(Context context, List<MeshConfig.Group> list_dragdrop)
    {
        this.groups     = list_dragdrop;
        this.context    = context;
    }    // End of constructor method


    public void setListener(GroupActionListener listener)          { this.listener = listener; }


    public void replaceGroups(List<MeshConfig.Group> groups)
    {
        // Refills the same list object, so the reference returned by getGroups and held by the
        // caller stays current.
        this.groups.clear(); this.groups.addAll(groups);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount()
    {
        int count = groups.size();
        // A single group is shown once rather than repeated.
        if(count == 1)     return 1;

        // Multiplied count; positions are wrapped back onto the groups with %
        int k = 10;
        // Shifting left by 10 multiplies by 1024: 3 groups give 3072 rows, and 0 groups give 0.
        int size = count << k;

        return size;
    }    // End of getItemCount


    public List<MeshConfig.Group> getGroups()      { return groups; }

}
