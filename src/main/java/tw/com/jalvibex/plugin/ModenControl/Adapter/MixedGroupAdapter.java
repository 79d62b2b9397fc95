/*
 * Feeds a RecyclerView of group tiles from the shared MeshHomeController.groups list. The list is
 * repeated many times so it scrolls as if endless, and each adapter position is folded back to a
 * group by modulo. updateData reloads the shared controller state through refreshData when the
 * mesh data no longer matches, redraws, then starts automatic scanning or a cooldown timer.
 * toggleNodeByName switches one group on or off, refreshes the related views and returns a
 * mid-list position for it. Taps on tiles go to the GroupActionListener given to setListener.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.MeshProvisionerData;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

public class MixedGroupAdapter extends RecyclerView.Adapter<MixedGroupAdapter.ViewHolder> {
    private final Context context;
    /**
     * Must be set through setListener before any tile is tapped, because the click handlers call
     * it without a null check.
     */
    private GroupActionListener listener;
    /**
     * Used by toggleNodeByName without a null check, so setNodeAdapter has to run before that
     * method is called.
     */
    private MixedNodeAdapter nodeAdapter;

    public MixedGroupAdapter(Context context) {
        this.context = context;
    }

    /**
     * The id equals the raw position, so the repeated copies of one group each get a different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // With 3 groups the count is 3 << 10 = 3072. With one group or none it is 1, and
        // onBindViewHolder draws nothing when the list is empty.
        int num = MeshHomeController.groups.size();
        // repeats the groups so the list appears endless
        return num > 1 ? (num << 10) : 1;
    }

    /**
     * Returns true only when it actually reloaded. A reload happens when the group or node counts
     * differ from the given lists, or when MainActivity.reloadNeeded was already set elsewhere.
     */
    private boolean refreshData(List<MeshProvisionerData> meshData, List<ProvisionedMeshNode> nodes) {

        if (meshData.size() != MeshHomeController.groups.size() ||
                nodes.size() != ModenControlCommands.nodesByAddress.size()) {
            MainActivity.reloadNeeded = true;
        }

        if (!MainActivity.reloadNeeded) {
            return false;
        }

        // Clears the selected group so that no tile counts as selected until one is shown again.
        MeshHomeController.groupPosition = -1;

        MainActivity.nodeController.loadGroups(context, meshData);
        MainActivity.nodeController.loadNodes(context, nodes);
        MainActivity.nodeController.assignDefaultNodeIds();
        MainActivity.nodeController.loadActionMap();

        ModenControlCommands.restoreNodeConfigs(context);
        ModenControlCommands.initDefaults();

        // Cleared only after every load step has run, so an exception part way through leaves the
        // flag set and the next call retries.
        MainActivity.reloadNeeded = false;

        return true;
    }

    public boolean updateData(List<MeshProvisionerData> meshData, List<ProvisionedMeshNode> nodes) {
        boolean updated = refreshData(meshData, nodes);
        if (updated) {
            refreshView();
            Log.d("DDD", "updateAdapter...");

            // Scanning is only managed when there is at least one node and panelNameIndex is not
            // 1.
            if (MeshHomeController.panelNameIndex != 1 && ModenControlCommands.nodesByAddress.size() > 0) {
                long cooldown = ModenControlCommands.getScanCooldown(context);
                ModenControlCommands.coolingDown = cooldown > 0;
                // A positive cooldown stops automatic scanning and hands the remaining time to the
                // node view's timer. Zero or less starts scanning at once, and coolingDown records
                // which case applied.
                if (cooldown <= 0) {
                    MainActivity.autoScan.start();
                } else {
                    MainActivity.autoScan.stop();
                    ModenControlCommands.meshNodeView.startTimer(cooldown, false);
                }
            }
        }

        return updated;
    }

    /**
     * Sets the power state of the first group matching one of the names:
     * on for a name match, off for a key match.
     *
     * @param names group names or keys
     * @return adapter position of the group, or -1 if none matched
     */
    public int toggleNodeByName(ArrayList<String> names) {
        // Stays false unless a name match is found, so a key match turns the group off.
        boolean powerState = false;

        MeshGroup target = null;
        for (String name : names) {
            // Both lookup maps are queried with the lowercased string, so matching ignores the
            // case of the input. The first entry in the list that hits either map wins.
            name = name.toLowerCase();
            // map by name
            if (ModenControlCommands.groupsByName.containsKey(name)) {
                powerState = true;
                target = ModenControlCommands.groupsByName.get(name);
                break;
            } else if (ModenControlCommands.groupsByKey.containsKey(name)) {
                // map by key
                target = ModenControlCommands.groupsByKey.get(name);
                break;
            }
        }
        // None of the strings matched, so nothing is sent and the views are left as they are.
        if (target == null) {
            return -1;
        }

        ModenControlCommands.sendGroupOnOff(target, powerState);
        target.setChecked(powerState);

        // After the command is sent and the local state is set, the controller propagates the new
        // state to the parent group and the member nodes before both lists redraw.
        MainActivity.nodeController.updateParentGroup(target);
        MainActivity.nodeController.updateGroupMembers(target);

        refreshView();
        nodeAdapter.notifyDataSetChanged();

        String text = target.name + " " + context.getString(powerState ? R.string.status_on : R.string.status_off);

        ToastHelper.show(text, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        MainActivity.speakIfEnabled(text);

        // Returns -1 only when no group in the shared list has the target's packed value.
        return nextPositionOf(target);
    }

    /**
     * Scans the groups once, starting at the currently selected one. It returns the matching index
     * shifted into the middle of the repeated list, or -1 if nothing matches.
     */
    private int nextPositionOf(MeshGroup target) {
        if (MeshHomeController.groups.size() == 1) {
            return 0;
        }
        for (int p = MeshHomeController.groupPosition;
             p < MeshHomeController.groupPosition + MeshHomeController.groups.size(); p++) {
            // Adding the size before the modulo keeps the index non-negative. With 3 groups and
            // groupPosition -1, p runs -1, 0, 1 and index runs 2, 0, 1, so every group is checked
            // exactly once.
            int index = (p + MeshHomeController.groups.size()) % MeshHomeController.groups.size();   // the position is -1 until a group is shown
            if (MeshHomeController.groups.get(index).getMeshNode().getPackedValue() == target.getMeshNode().getPackedValue()) {
                // (size << 9) is half of getItemCount, so the result lies mid-list and the user
                // can scroll both ways. For 3 groups and index 2 this gives 1536 + 2 = 1538.
                return (MeshHomeController.groups.size() << 9) + index;
            }
        }
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mixed_network_item_group, parent, false);
        return new ViewHolder(v);
    }

    public void refreshView() {
        notifyDataSetChanged();
        // The switch list is only notified while the node list is on screen.
        if (MeshHomeController.nodeList.getVisibility() == View.VISIBLE) {
            MainActivity.nodeController.switchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (MeshHomeController.groups.size() == 0) {
            return;
        }
        // Maps a repeated position to its group; with 3 groups, position 1538 gives group 2.
        int groupPos = position % MeshHomeController.groups.size();

        boolean selected = false;
        // In Java, -1 % size is -1, so while groupPosition is -1 no tile is treated as selected
        // and the title colour is left unchanged.
        if (groupPos == MeshHomeController.groupPosition % MeshHomeController.groups.size()) {
            selected = true;
        }

        MeshGroup group = MeshHomeController.groups.get(groupPos);
        // Stores the bound ImageView on the shared group object, so it points to whichever holder
        // bound that group most recently.
        group.icon = holder.img;
        if (group.isChecked()) {
            holder.img.setImageURI(group.getIconUri(1));
            if (selected) {
                MeshHomeController.titleText.setTextColor(MainActivity.activity.getResources().getColor(R.color.stxSun));
            }
        } else {
            holder.img.setImageURI(group.getIconUri(0));
            if (selected) {
                MeshHomeController.titleText.setTextColor(MainActivity.activity.getResources().getColor(R.color.nordicMediumGray));
            }
        }

        // The overlay visibility is set on every bind because holders are recycled and could
        // otherwise keep another group's overlay.
        bindColorOverlay(holder, group);
    }

    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }

    public void setNodeAdapter(MixedNodeAdapter adapter) {
        this.nodeAdapter = adapter;
    }

    private void bindColorOverlay(ViewHolder holder, MeshGroup group) {
        // Only types 4 and 7 show an overlay, and only while the group is on. Every other type
        // hides the container.
        switch (group.getType()) {
            case 4:
                if (group.isChecked()) {
                    int color = group.getDisplayColor();
                    holder.color_overlay_container.setVisibility(View.VISIBLE);
                    // When the display colour equals 65793, the pure image is used and the tinted
                    // overlay is hidden. Any other colour tints the overlay with that colour.
                    if (color == 65793) {
                        holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_on_pure_rgb);
                        holder.color_overlay.setVisibility(View.INVISIBLE);
                    } else {
                        holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
                        // ORing with 0x80000000 sets the top bit of the ARGB alpha byte, so the
                        // tint is always at least half opaque.
                        holder.color_overlay.setColorFilter(group.getDisplayColor() | 0x80000000, PorterDuff.Mode.SRC_IN);
                        holder.color_overlay.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.color_overlay_container.setVisibility(View.INVISIBLE);
                    holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
                }
                break;
            case 7:
                if (group.isChecked()) {
                    holder.color_overlay_container.setVisibility(View.VISIBLE);
                    holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
                    holder.color_overlay.setColorFilter(group.getGradientColor(), PorterDuff.Mode.SRC_IN);
                    holder.color_overlay.setVisibility(View.VISIBLE);
                } else {
                    holder.color_overlay_container.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                holder.color_overlay_container.setVisibility(View.INVISIBLE);
                break;
        }
    }

    public interface GroupActionListener {
        void onGroupTileClick(int position);

        void onGroupTileLongClick(int position);
    }

    @SuppressLint("NonConstantResourceId")
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img)
        ImageView img;
        @BindView(R.id.color_overlay)
        ImageView color_overlay;
        @BindView(R.id.color_overlay_pure)
        ImageView color_overlay_pure;
        @BindView(R.id.color_overlay_container)
        View color_overlay_container;

        public ViewHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);

            // Tiles are sized from the screen rather than the layout. A 1920-pixel screen gives an
            // image 384 pixels tall and an overlay container 192 pixels tall.
            int height = (int) (MainActivity.screenHeight * 0.2);

            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.height = height;

            ViewGroup.LayoutParams params_container = color_overlay_container.getLayoutParams();
            params_container.height = img.getLayoutParams().height / 2;

            img.setOnClickListener(this::onImageClicked);
            img.setOnLongClickListener(this::onImageLongClicked);
        }

        private void onImageClicked(@SuppressWarnings("unused") View view) {
            int position = getAdapterPosition(); // gets item position
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is not bound to a valid
            // position, and such taps are ignored.
            if (position >= 0) {
                listener.onGroupTileClick(position);
            }
        }

        private boolean onImageLongClicked(@SuppressWarnings("unused") View view) {
            int position = getAdapterPosition(); // gets item position
            // The long click is consumed (returns true) only for groups that are not selectable.
            // Otherwise false lets the event continue to other handlers.
            if (position >= 0 && !MeshHomeController.groups.get(position % MeshHomeController.groups.size()).isSelectable()) {
                listener.onGroupTileLongClick(position);
                return true;
            }
            return false;
        }
    }
}
