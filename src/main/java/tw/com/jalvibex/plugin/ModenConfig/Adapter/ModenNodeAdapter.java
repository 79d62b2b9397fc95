/*
 * Shows mesh nodes in a list of cells with a title and a square image, marking the selected row
 * and colouring each cell by the node's state. A click on the image or the title stores that row
 * as selectedIndex, redraws all rows so the highlight moves, then reports the node to
 * NodeActionListener. Long clicks report the node without a redraw. selectGroup refills the node
 * list with the nodes subscribed to a group read from ModenConfigActivity.meshData, then writes
 * the group's position and name into that object's text views. Cell sizes come from MainActivity's
 * screen width and column setting.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.Locale;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.node.MeshConfig;

public class ModenNodeAdapter extends RecyclerView.Adapter<ModenNodeAdapter.ListViewHolder>
{
    /**
     * Adapter position of the last clicked row, or -1; onBindViewHolder draws the stroke
     * background on that row only.
     */
    private int selectedIndex = -1;
    /**
     * Caller's list; selectGroup clears and refills it in place.
     */
    private final List<MeshConfig.Node> nodes;
    private final Context context;
    private NodeActionListener listener;

    public interface NodeActionListener
    {
        void onNodeClick(MeshConfig.Node node);
        void onNodeLongClick(MeshConfig.Node node);
    }    // End of interface NodeActionListener



    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForDrawables"})
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public void onBindViewHolder(ListViewHolder holder, int position)
    {
        MeshConfig.Node item = nodes.get(position);
        Uri imgUri = item.getImageUri();

        holder.title.setText(item.getName());
        // Sizing runs on every bind, so a change to the column setting shows once rows are
        // rebound.
        applyItemSize(holder);


        // Nodes with their default picture are drawn full size; other pictures are scaled to 70%
        // inside the circle.
        if(item.isDefaultImage())
        {
            holder.imgCircle.setScaleX(1.0f);
            holder.imgCircle.setScaleY(1.0f);
        }    // end of if(item.isDefaultImage())
        else
        {
            holder.imgCircle.setScaleX(0.7f);
            holder.imgCircle.setScaleY(0.7f);
        }


        // Blacklisted nodes are drawn fully opaque with the nordicSun title colour; the rest fade
        // to 30% opacity with a grey title.
        if(item.isBlacklisted())
        {
            holder.imgCircle.setAlpha(1.0f);
            holder.title.setTextColor(context.getResources().getColor(R.color.nordicSun));
        }
        else
        {
            holder.imgCircle.setAlpha(0.3f);
            holder.title.setTextColor(context.getResources().getColor(R.color.bulbNordicMediumGray));
        }

        // Both branches set a background, so a recycled view never keeps the highlight of the row
        // it showed before.
        if(selectedIndex == position)    holder.itemView.setBackgroundResource(R.drawable.ic_device_stroke);
        else                             holder.itemView.setBackgroundResource(R.drawable.ic_device_bg_transparent);


        // With a picture the background is transparent; without one, the background colour reports
        // the node's address setup.
        if(imgUri != null)
        {
            holder.imgCircle.setImageURI(imgUri);
            holder.imgCircle.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_transparent));
        }    // end of if(imgUri != null)
        else
        {
            int type = item.getType();
            // Types below 4 other than 0 are judged by their publish address; all other types by
            // their subscriptions.
            if(type != 0 && type < 4)
            {
                String address = item.getPublishAddressHex();
                // An empty hex string or a zero publish address gets the error background.
                if(address.equals("") || item.getPublishAddress() == 0)
                {
                    holder.imgCircle.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_error));
                }    // end of if(address.equals(""))
                else
                {
                    holder.imgCircle.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg));
                }
            }    // end of if(type != 0 && type < 4)
            else
            {
                // No subscribed address gives the error background; one or more gives the server
                // background.
                if(item.getSubscribeAddresses().size()<=0)
                {
                    holder.imgCircle.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_error));
                }
                else
                {
                    holder.imgCircle.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_server));
                }

            }    // end of if(type != 0 && type < 4) - else
        }    // end of if(imgUri != null) - else
    }    // End of onBindViewHolder


    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.config_group_item_node, parent, false);

        return new ListViewHolder(itemView);

    }    // End of onCreateViewHolder


    public void applyItemSize(ListViewHolder holder)
    {
        int width = MainActivity.screenWidth;

        // Example: a 1080-pixel-wide screen gives 270-pixel cells with four columns and 360 with
        // three; the image is made square at that width.
        width /= MainActivity.fourColumns ? 4 : 3;
        holder.title.getLayoutParams().width = width;
        holder.imgCircle.getLayoutParams().width = width;
        holder.imgCircle.getLayoutParams().height = width;

    }    // End of applyItemSize



    @SuppressLint("NonConstantResourceId")
    class ListViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.img)
        ImageView imgCircle;
        @BindView(R.id.title)
        TextView title;

        ListViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                // Clips the image to its background outline, which needs API 21.
                imgCircle.setClipToOutline(true);
            }

            // Image and title share the same click and long-click handling.
            imgCircle.setOnClickListener(view1 -> onImageClick(view1));
            title.setOnClickListener(view1 -> onTitleClick(view1));
            imgCircle.setOnLongClickListener(view1 -> onImageLongClick(view1));
            title.setOnLongClickListener(view1 -> onTitleLongClick(view1));
        }    // end of constructor


        private void onImageClick(View view)
        {
            if(listener != null)
            {
                selectedIndex = getAdapterPosition();
                // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
                if(selectedIndex < 0)        return;

                // The full redraw moves the stroke background from the previously selected row to
                // this one before the listener runs.
                notifyDataSetChanged();

                listener.onNodeClick(nodes.get(selectedIndex));
            }    // end of if(listener != null)

        }    // end of onImageClick


        private void onTitleClick(View view)
        {
            if(listener != null)
            {
                selectedIndex = getAdapterPosition();
                // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
                if(selectedIndex < 0)        return;

                // Same steps as onImageClick: select, redraw, then report.
                notifyDataSetChanged();

                listener.onNodeClick(nodes.get(selectedIndex));
            }    // end of if(listener != null)

        }    // end of onTitleClick


        private boolean onImageLongClick(View view)
        {
            // Updates selectedIndex without a redraw, so the highlight changes only when rows are
            // next bound.
            selectedIndex = getAdapterPosition();
            // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
            if(selectedIndex < 0)        return true;

            listener.onNodeLongClick(nodes.get(selectedIndex));

            return true;
        }    // end of onImageLongClick


        private boolean onTitleLongClick(View view)
        {
            selectedIndex = getAdapterPosition();
            // RecyclerView.NO_POSITION indicates there is no current (focused) child view.
            if(selectedIndex < 0)        return true;
            listener.onNodeLongClick(nodes.get(selectedIndex));

            return true;
        }    // end of onTitleLongClick

    }    // End of class ListViewHolder


    public ModenNodeAdapter(Context context, List<MeshConfig.Node> nodes)
    {
        this.nodes = nodes;
        this.context = context;
    }    // End of constructor method


    public void setListener(NodeActionListener listener)          { this.listener = listener; }


    @SuppressLint("NotifyDataSetChanged")
    public void selectGroup(int position)
    {
        // Wraps the repeated position used by the group list; example: 3 groups and position 3074
        // give 3074 % 3 = 2, the third group.
        position %= ModenConfigActivity.meshData.getGroups().size();
        MeshConfig.Group item = ModenConfigActivity.meshData.getGroups().get(position);
        int groupAddress = item.getAddress();
        nodes.clear();
        // Nodes are matched by the group's address, not by the group object.
        nodes.addAll(ModenConfigActivity.meshData.getNodesSubscribedTo(groupAddress));
        notifyDataSetChanged();
        
        item = ModenConfigActivity.meshData.getGroups().get(position);
        // The label is 1-based: index 2 of 3 groups shows 3/3.
        ModenConfigActivity.meshData.nameView.setText(String.format(Locale.US, "%d/%d", position + 1, ModenConfigActivity.meshData.getGroups().size()));
        ModenConfigActivity.meshData.summaryView.setText(item.getName());

    }    // End of selectGroup


    @Override
    public int getItemCount()
    {
        return nodes.size();
    }    // End of getItemCount


    /**
     * Returns the live list that selectGroup refills.
     */
    public List<MeshConfig.Node> getNodes()      { return nodes; }

}
