/*
 * Lets the user choose which groups a mesh node subscribes to, in a full-width dialog fed from the
 * activity's shared mesh data. newInstance stores the node and a group in static fields, and
 * onCreateDialog binds the views, marks each group selected when the node already subscribes to
 * it, and hands the list to an adapter. Toggles, long presses and group creation come back through
 * listener callbacks, with pendingGroup carrying a new group across the name dialog. Either button
 * writes the selections into the node's subscriptions before reporting to the activity and
 * closing.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenConfig.Adapter.NodeToGroupAdapter;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;

@SuppressLint("NonConstantResourceId")
public class DialogNodeToGroupConfig extends BaseDialogFragment implements DialogFragmentName.NameListener,
        DialogFragmentConfirmToDo.ConfirmListener, NodeToGroupAdapter.OnNodeActionListener{

    @BindView(tw.com.jalvibex.homepanel.R.id.cancel_btn)
    TextView cancel_btn, ok_btn, device_name;
    @BindView(tw.com.jalvibex.homepanel.R.id.groupRecycleView)
    RecyclerView groupRecycleView;
    @BindView(tw.com.jalvibex.homepanel.R.id.addGrp_btn)
    ImageView addGrp_btn;
    @BindView(tw.com.jalvibex.homepanel.R.id.title_image)
    ImageView title_image;

    private NodeToGroupAdapter groupAdapter;
    /**
     * Static, so newInstance must run in the same process before onCreateDialog reads them, and a
     * later newInstance replaces them for every instance.
     */
    private static MeshConfig.Node nodeData;
    private static MeshConfig.Group groupData;

    /**
     * Group made by the add button while its name dialog is open; it is set back to null once that
     * dialog reports, so a second callback does nothing.
     */
    MeshConfig.Group pendingGroup = null;

    public interface GroupResultListener {
        /**
         * @param node  the edited Node data (null if cancelled)
         */
        void onGroupConfigResult(MeshConfig.Node node);
    }

    /**
     * Title and message travel in the arguments Bundle, while the group and node go to the static
     * fields instead of being parcelled.
     */
    public static DialogNodeToGroupConfig newInstance(String title, String message, MeshConfig.Group group, MeshConfig.Node node) {
        Bundle args = new Bundle();
        DialogNodeToGroupConfig fragment = new DialogNodeToGroupConfig();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);

        groupData = group;

        nodeData = node;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater().inflate(tw.com.jalvibex.homepanel.R.layout.dialog_add_node_to_group, null);
        ButterKnife.bind(this, v);

        dialogBuilder = new AlertDialog.Builder(requireActivity(), tw.com.jalvibex.homepanel.R.style.CustomBottomSheetDialog);

        dialogBuilder.setView(v);

        // Back press and outside taps cannot close the dialog, so it ends only through the two
        // buttons, and both of them save the selections.
        setCancelable(false);

        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);

        ok_btn.setText(getString(tw.com.jalvibex.homepanel.R.string.action_continue));
        cancel_btn.setText(getString(tw.com.jalvibex.homepanel.R.string.action_exit));

        TextView tv_hide = new TextView(getContext());
        tv_hide.setVisibility(View.GONE);
        // An invisible custom title with GONE visibility replaces the default title area and takes
        // no space.
        dialogBuilder.setCustomTitle(tv_hide);

        setupGroupList();

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onNameCancel() {
        // refresh the list after the group name dialog closes
        if (pendingGroup != null) {
            // The group keeps the name createGroup gave it; only the list is refreshed.
            groupAdapter.notifyDataSetChanged();
            pendingGroup = null;
        }
    }

    @Override
    public void onConfirm(int opt) {


    }

    @Override
    public void onCancel(int opt) {

    }

    /**
     * Save the group selections of the Node while clicking OK or Cancel button. Only the OK
     * button passes the Node back to the activity.
     *
     * @param v the button view.
     */

    private void onCancelClicked(View v) {

        saveGroupSelections();

        ((GroupResultListener) requireActivity()).onGroupConfigResult(null);

        dismiss();
    }

    /**
     * The activity must implement GroupResultListener or the cast throws ClassCastException; it
     * receives the same node object that saveGroupSelections has just changed.
     */
    private void onOkClicked(View v) {
        saveGroupSelections();
        ((GroupResultListener) requireActivity()).onGroupConfigResult(nodeData);
        dismiss();
    }

    @Override
    public void onItemToggled(int position) {
        // Only the position arrives here, and every row is rebound rather than just the toggled
        // one.
        groupAdapter.notifyDataSetChanged();
    }
    @Override
    public void onLongPress(int position) {
        // The position indexes the activity's group list directly, so adapter rows must follow
        // that list's order.
        MeshConfig.Group group = ModenConfigActivity.meshData.getGroups().get(position);
        // A group that no node subscribes to is deleted at once, with its node configs cleared by
        // address first; otherwise a confirm dialog that targets this fragment is shown.
        if(ModenConfigActivity.meshData.getNodesSubscribedTo(group.getAddress()).size() == 0)
        {
            ModenConfigActivity.clearNodeConfigs(group.getAddress());
            ModenConfigActivity.meshData.getGroups().remove(position);
            groupAdapter.notifyDataSetChanged();
        }else {
            DialogFragment newFragment = DialogFragmentConfirmToDo.newInstance(
                    tw.com.jalvibex.homepanel.R.drawable.ic_trash,
                    group.getName(),
                    getString(tw.com.jalvibex.homepanel.R.string.contain_other_devices),
                    true,
                    -1);
            newFragment.setTargetFragment(this, 0);
            newFragment.show(getParentFragmentManager(), null);
        }
    }

    @Override
    public void onNameEntered(String name) {
        if (pendingGroup != null) {
            pendingGroup.setName(name);
            groupAdapter.notifyDataSetChanged();
            pendingGroup = null;
        }
    }

    private void onAddGroupClicked(View view) {
        pendingGroup = ModenConfigActivity.meshData.createGroup();
        // createGroup can return null, and then no name dialog opens.
        if (pendingGroup == null) return;

        DialogFragment newFragment = DialogFragmentName.newInstance(0,
                tw.com.jalvibex.homepanel.R.drawable.ic_pencil,
                getResources().getString(tw.com.jalvibex.homepanel.R.string.grpedit_grpname_hint),
                pendingGroup.getName(),
                getString(tw.com.jalvibex.homepanel.R.string.action_confirm),
                getString(tw.com.jalvibex.homepanel.R.string.action_exit),
                false);

        newFragment.setCancelable(false);
        // Making this fragment the target lets the name dialog call onNameEntered or onNameCancel
        // here.
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getParentFragmentManager(), null);
    }

    private void setupGroupList() {
        for (MeshConfig.Group group : ModenConfigActivity.meshData.getGroups()) {
            // Selection is rebuilt from the node's subscriptions each time the dialog is created,
            // replacing whatever earlier screens left in the shared groups.
            group.selected = nodeData.isSubscribed(group.getAddress());
        }
        // The first group and the passed group are forced on; get(0) throws
        // IndexOutOfBoundsException when the list is empty.
        ModenConfigActivity.meshData.getGroups().get(0).selected = true;
        groupData.selected = true;
        addGrp_btn.setOnClickListener(this::onAddGroupClicked);

        device_name.setText(nodeData.getName());

        title_image.setImageURI(nodeData.getImageUri());

        // Setup RecyclerView
        groupRecycleView.setLayoutManager(new GridLayoutManager(requireContext(), 1));

        // Set item spacing
        groupRecycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each row gets 4 px at each side and 12 px above and below, so neighbouring rows
                // sit 24 px apart.
                outRect.set(4, 12, 4, 12);
            }
        });

        groupAdapter = new NodeToGroupAdapter();
        groupRecycleView.setAdapter(groupAdapter);
        groupAdapter.setListener(this);
        groupAdapter.notifyDataSetChanged();
    }

    private void saveGroupSelections() {
        for (MeshConfig.Group group : ModenConfigActivity.meshData.getGroups()) {
            // Address 0xffff is never subscribed: even when selected it falls to the else branch
            // and is removed, as is every unselected group.
            if ((group.getAddress() != 0xffff) && group.selected) {
                nodeData.addSubscribeAddress(group.getAddress());
            }else {
                nodeData.removeSubscribeAddress(group.getAddress());
            }
        }
    }

}
