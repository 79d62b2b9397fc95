/*
 * Configures one mesh node in a bottom-sheet dialog: the user picks a role from a grid, may rename
 * the node, may toggle its flagged state, and the result is reported to the hosting activity.
 * newInstance fills the static nodeData and isNewNode before the fragment exists. onCreateDialog
 * binds the layout, then refreshViews either builds a fresh node from the shared meshData or shows
 * the given one, and fills the role grid. Role taps arrive through onSelected, and names through
 * onNameEntered. For a flagged node, OK waits for the confirm dialog's callbacks. OK, cancel and
 * confirm all cast the activity to ConfigResultListener, so the host must implement it.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenConfig.Adapter.RoleAdapter;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.node.RoleItem;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;

@SuppressLint("NonConstantResourceId")
public class DialogNodeConfig extends BaseDialogFragment implements
        RoleAdapter.OnRoleSelectedListener, DialogFragmentName.NameListener, DialogFragmentConfirmToDo.ConfirmListener {

    @BindView(tw.com.jalvibex.homepanel.R.id.cancel_btn)
    TextView cancel_btn, ok_btn;
    @BindView(tw.com.jalvibex.homepanel.R.id.node_item_container)
    View node_item_container, name_edit_container;
    @BindView(tw.com.jalvibex.homepanel.R.id.recycler_view_roles)
    RecyclerView recycler_view_roles;
    @BindView(tw.com.jalvibex.homepanel.R.id.device_name)
    TextView device_name_view;
    @BindView(tw.com.jalvibex.homepanel.R.id.title_image)
    ImageView imgNodeCfG;
    @BindView(tw.com.jalvibex.homepanel.R.id.picOnlyHeart)
    ImageView picOnlyHeart;
    @BindView(tw.com.jalvibex.homepanel.R.id.name_edit_icon)
    ImageButton name_edit_icon;

    private AudioManager audioManager;
    private RoleAdapter roleAdapter;
    /**
     * Loaded from the roleList resource array; a role id is used directly as an index into it.
     */
    private String[] roleNames;

    /**
     * Static, so it is shared by every instance, and each newInstance call replaces it. A null
     * node leaves the previous nodeData in place, but refreshViews then replaces it with a new
     * node because isNewNode is true.
     */
    private static MeshConfig.Node nodeData;
    private static boolean isNewNode;

    /**
     * Becomes true once an existing node is shown or any role is picked.
     */
    private boolean hasExistingNode = false;
    /**
     * The last role tapped or preselected; onSelected compares against it to tell a repeated tap
     * from a change of role.
     */
    private RoleItem selectedRoleItem = null;
    /**
     * Once set, later OK presses on a flagged node skip the warning.
     */
    private boolean overwriteConfirmed = false;
    /**
     * Non-null only while the flagged-node warning is open; onConfirm acts only when it is set.
     */
    private MeshConfig.Node pendingOverwriteNode = null;

    /**
     * The hosting activity must implement this, because every result path casts requireActivity()
     * to it.
     */
    public interface ConfigResultListener {
        /**
         * @param saved   true if user pressed OK
         * @param node    the edited Node data (null if cancelled)
         * @param addNode true if this is an "add new device" flow
         */
        void onNodeConfigResult(boolean saved, MeshConfig.Node node, boolean addNode);
    }

    public static DialogNodeConfig newInstance(String title, String message, MeshConfig.Node node) {
        Bundle args = new Bundle();
        DialogNodeConfig fragment = new DialogNodeConfig();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);

        if (node != null) {
            isNewNode = false;
            nodeData = node;
        } else {
            isNewNode = true;
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The condition is true only when no node was given and the new-node flow is not active.
        // One such case is a fresh process, where both statics hold their default values.
        closeWhenLost(nodeData == null && !isNewNode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null root because the AlertDialog supplies the parent. The binding on
        // the next line must happen before refreshViews, which uses the bound views.
        View v = requireActivity().getLayoutInflater().inflate(tw.com.jalvibex.homepanel.R.layout.dialog_node_config, null);
        ButterKnife.bind(this, v);

        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // Back and outside taps cannot close the dialog, so it only closes through the OK, cancel
        // or confirm paths that report to the activity.
        setCancelable(false);

        roleNames = getResources().getStringArray(tw.com.jalvibex.homepanel.R.array.roleList);

        // dialogBuilder is inherited. It is fully configured here before super.onCreateDialog is
        // called at the end.
        dialogBuilder = new AlertDialog.Builder(requireActivity(), tw.com.jalvibex.homepanel.R.style.CustomBottomSheetDialog);

        dialogBuilder.setView(v);

        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);

        refreshViews();

        // Supplies a hidden custom title so no default title area is shown above the custom view.
        TextView tv_hide = new TextView(getContext());
        tv_hide.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv_hide);

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Initialize the dialog views.
     */

    @SuppressLint("UseCompatLoadingForDrawables")
    public void refreshViews() {
        // In the new-node flow each call creates another node through createNewNode, so repeated
        // refreshes do not reuse the earlier node.
        if (isNewNode) {
            hasExistingNode = false;
            nodeData = createNewNode();
        } else {
            hasExistingNode = true;
        }

        setupRoleList();

        imgNodeCfG.setImageURI(nodeData.getImageUri());
        imgNodeCfG.setBackground(getResources().getDrawable(tw.com.jalvibex.homepanel.R.drawable.ic_device_bg_transparent));
        picOnlyHeart.setVisibility(nodeData.isBlacklisted() ? View.VISIBLE : View.INVISIBLE);
        imgNodeCfG.setOnClickListener(this::onHeartClicked);
        device_name_view.setText(nodeData.getName());

        if (hasExistingNode) {
            device_name_view.setText(nodeData.getName());
            int roleIndex = nodeData.getType();
            // Clamps a stored type into the role table. With 14 names, a type of 20 becomes 13 and
            // a type of -3 becomes 0. The clamped value is written back to the node.
            if (roleIndex >= roleNames.length) roleIndex = roleNames.length - 1;
            if (roleIndex < 0) roleIndex = 0;
            nodeData.setType(roleIndex);
            roleAdapter.selectByGroupId(roleIndex);
            // Preselecting the current role means a later tap on that same role keeps the existing
            // name instead of generating a new one.
            selectedRoleItem = roleAdapter.getSelected();
            roleAdapter.notifyDataSetChanged();
        } else {
            // A new node already carries roleNames[0] as its name, but the prompt text is shown
            // until a role is chosen.
            device_name_view.setText(getString(tw.com.jalvibex.homepanel.R.string.choose_your_device));
            imgNodeCfG.setImageResource(tw.com.jalvibex.homepanel.R.drawable.ic_device);
        }

        name_edit_container.setOnClickListener(this::onNameContainerClicked);

        // For a new node, OK stays disabled and dimmed until onSelected enables it.
        if (isNewNode) {
            ok_btn.setEnabled(false);
            ok_btn.setAlpha(0.5f);
        } else {
            ok_btn.setEnabled(true);
            ok_btn.setAlpha(1.0f);
        }

        name_edit_icon.setOnClickListener(this::onNameIconClicked);
    }

    /**
     * Create a new Node data
     *
     * @return the new Node data
     */
    private MeshConfig.Node createNewNode() {
        // Starts from meshData.newNode(), then sets the default on/off images and the first role
        // name.
        MeshConfig.Node nd = ModenConfigActivity.meshData.newNode();
        Uri defaultImageUri = HexCodec.getFileUri(requireActivity(), "default_on.jpg", true);
        nd.setImageUri(defaultImageUri);
        nd.setImagePath(defaultImageUri.toString());
        nd.setOffImagePath(HexCodec.getFileUri(requireActivity(), "default.jpg", true).toString());
        nd.setName(roleNames[0]);
        return nd;
    }

    /**
     * Initialize the list of roles
     */
    private void setupRoleList() {
        // Setup RecyclerView
        List<RoleItem> initialRoles = new ArrayList<>();

        Context ctx = requireContext();
        String[] iconOnNames = ModenControlCommands.defaultIconOnNames;

        // Grid order differs from id order. Each RoleItem carries its own role id as the third
        // argument, so a grid position is not a role id. This relies on roleNames and
        // defaultIconOnNames each having at least 14 entries.
        initialRoles.add(new RoleItem(roleNames[0],
                HexCodec.getFileUri(ctx, iconOnNames[0], true), 0));
        initialRoles.add(new RoleItem(roleNames[7],
                HexCodec.getFileUri(requireContext(), iconOnNames[7], true), 7));
        initialRoles.add(new RoleItem(roleNames[4],
                HexCodec.getFileUri(requireContext(), iconOnNames[4], true), 4));
        initialRoles.add(new RoleItem(roleNames[3],
                HexCodec.getFileUri(requireContext(), iconOnNames[3], true), 3));
        initialRoles.add(new RoleItem(roleNames[1],
                HexCodec.getFileUri(requireContext(), iconOnNames[1], true), 1));
        initialRoles.add(new RoleItem(roleNames[2],
                HexCodec.getFileUri(requireContext(), iconOnNames[2], true), 2));
        initialRoles.add(new RoleItem(roleNames[6],
                HexCodec.getFileUri(requireContext(), iconOnNames[6], true), 6));
        // Role 8 is left out of the grid when MainActivity.legacy220 is true.
        if (!MainActivity.legacy220) {
            initialRoles.add(new RoleItem(roleNames[8],
                    HexCodec.getFileUri(requireContext(), iconOnNames[8], true), 8));
        }
        initialRoles.add(new RoleItem(roleNames[5],
                HexCodec.getFileUri(requireContext(), iconOnNames[5], true), 5));
        initialRoles.add(new RoleItem(roleNames[9],
                HexCodec.getFileUri(requireContext(), iconOnNames[9], true), 9));
        initialRoles.add(new RoleItem(roleNames[10],
                HexCodec.getFileUri(requireContext(), iconOnNames[10], true), 10));
        initialRoles.add(new RoleItem(roleNames[11],
                HexCodec.getFileUri(requireContext(), iconOnNames[11], true), 11));
        initialRoles.add(new RoleItem(roleNames[12],
                HexCodec.getFileUri(requireContext(), iconOnNames[12], true), 12));
        initialRoles.add(new RoleItem(roleNames[13],
                HexCodec.getFileUri(requireContext(), iconOnNames[13], true), 13));

        // Four columns, so the 13 or 14 roles fill four rows.
        recycler_view_roles.setLayoutManager(new GridLayoutManager(requireContext(), 4, RecyclerView.VERTICAL, false));
        roleAdapter = new RoleAdapter(initialRoles, true);
        roleAdapter.setContext(requireContext());
        recycler_view_roles.setAdapter(roleAdapter);
        roleAdapter.setListener(this);
        roleAdapter.notifyDataSetChanged();
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n", "DefaultLocale"})
    @Override
    public void onSelected(RoleItem item) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        int roleId = item.getRoleId();
        nodeData.setType(roleId);

        // A different role generates a name from the role name plus a two-digit count. For
        // example, if countNodesOfType(4) returns 3, the name becomes roleNames[4] + "03". Tapping
        // the already selected role keeps the node's current name, including one typed through the
        // name dialog.
        if (selectedRoleItem != item) {
            device_name_view.setText(roleNames[roleId] + String.format("%02d",
                    ModenConfigActivity.meshData.countNodesOfType(roleId)));
            selectedRoleItem = item;
        } else {
            device_name_view.setText(nodeData.getName());
        }

        // Copies the displayed text back, so the node name always matches the label after a role
        // tap.
        nodeData.setName(device_name_view.getText().toString());

        imgNodeCfG.setImageURI(item.getIconUri());

        imgNodeCfG.setBackground(getResources().getDrawable(tw.com.jalvibex.homepanel.R.drawable.ic_device_bg_transparent));

        // The on image comes from defaultIconOnNames and the off image from defaultIconNames, both
        // at the same role id.
        Uri imageUri = HexCodec.getFileUri(requireContext(), ModenControlCommands.defaultIconOnNames[roleId], true);
        nodeData.setImageUri(imageUri);
        nodeData.setImagePath(imageUri.toString());

        imageUri = HexCodec.getFileUri(requireContext(), ModenControlCommands.defaultIconNames[roleId], true);
        nodeData.setOffImagePath(imageUri.toString());

        // Enables OK here, because any role choice makes the node complete enough to save.
        hasExistingNode = true;

        ok_btn.setEnabled(true);
        ok_btn.setAlpha(1.0f);

        Log.d("DDD", "role = " + nodeData.getType());
    }

    /**
     * Tap the heart icon to toggle the blacklist flag of the Node. The flag is also stored
     * in the preferences.
     *
     * @param v the button view.
     */
    private void onHeartClicked(View v) {

        // reverse the flag.
        nodeData.setBlacklisted(!nodeData.isBlacklisted());
        // The preference key is "<networkId>_<address>_cfg", and it stores 0x0080 when the node is
        // flagged or 0 when it is not.
        String key = String.format("%s_%d_cfg", MainActivity.networkId, nodeData.getAddress());
        MainActivity.prefs.edit().putInt(key, nodeData.isBlacklisted() ? 0x0080 : 0x0000).apply();
        nodeData.setBlacklisted(nodeData.isBlacklisted());

        picOnlyHeart.setVisibility(nodeData.isBlacklisted() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNameEntered(String name) {
        device_name_view.setText(name);
        nodeData.setName(name);
    }

    private void onNameContainerClicked(View v) {
        showNameDialog();
    }

    private void onNameIconClicked(View v) {
        showNameDialog();
    }

    /**
     * Show the name editing dialog. This will allow the user to define the name of the Node.
     */
    private void showNameDialog() {
        // The current node name is passed in as the starting text. This fragment implements
        // NameListener and is set as the name dialog's target fragment.
        DialogFragment newFragment = DialogFragmentName.newInstance(0,
                tw.com.jalvibex.homepanel.R.drawable.ic_pencil,
                getResources().getString(tw.com.jalvibex.homepanel.R.string.nodedit_name_hint),
                nodeData.getName(),
                getString(tw.com.jalvibex.homepanel.R.string.action_continue),
                getString(tw.com.jalvibex.homepanel.R.string.action_exit),
                false);
        newFragment.setCancelable(false);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getParentFragmentManager(), null);
    }

    /**
     * Confirm the Node configurations. The dialog will be dismissed and the Node data
     * will be passed to the activity. A warning is shown first if the Node is flagged.
     *
     * @param v the confirm button view.
     */
    private void onOkClicked(View v) {
        // A flagged node gets a warning first, and this returns without reporting. Until onConfirm
        // sets overwriteConfirmed, each OK press shows the warning again.
        if (nodeData.isBlacklisted() && !overwriteConfirmed) {
            pendingOverwriteNode = nodeData;
            DialogFragment newFragment = DialogFragmentConfirmToDo.newInstance(
                    tw.com.jalvibex.homepanel.R.drawable.ic_warning,
                    pendingOverwriteNode.getName(),
                    "\n" + getString(tw.com.jalvibex.homepanel.R.string.device_already_configed) + "\n",
                    false, -1);
            newFragment.setTargetFragment(this, 0);
            newFragment.show(getParentFragmentManager(), null);
            return;
        }
        ((ConfigResultListener) requireActivity()).onNodeConfigResult(true, nodeData, isNewNode);
        dismiss();
    }

    /**
     * Cancel the Node configurations. The configurations dialog will be dismissed and the data
     * will be discarded.
     *
     * @param v the cancel button view.
     */
    private void onCancelClicked(View v) {
        ((ConfigResultListener) requireActivity()).onNodeConfigResult(false, null, isNewNode);
        dismiss();
    }

    /// This is the overwrite confirmation dialog
    @Override
    public void onConfirm(int opt) {
        // Confirms that arrive with no pending warning are ignored. Otherwise this reports the
        // node as saved and closes, just as an unflagged OK does.
        if (pendingOverwriteNode != null) {
            overwriteConfirmed = true;
            pendingOverwriteNode = null;
            // Notify activity with overwrite allowed
            ((ConfigResultListener) requireActivity()).onNodeConfigResult(true, nodeData, isNewNode);
            dismiss();
        }
    }

    /// This is the 'overwrite confirm' dialog
    @Override
    public void onCancel(int opt) {
        // Only clears the pending state; the config dialog stays open with its edits intact.
        pendingOverwriteNode = null;
        // User cancelled overwrite – do nothing so they can edit name/role
    }

    /**
     * Cancelling the name dialog leaves the node name and label unchanged.
     */
    @Override
    public void onNameCancel() {

    }
}
