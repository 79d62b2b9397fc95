/*
 * Lets the user rename one mesh group and choose which nodes subscribe to it, then writes those
 * choices back into the shared node data. The static factory parks the group and a result index in
 * static fields. onCreateDialog inflates and binds the view, then calls bindGroup, which reads the
 * group back and splits the nodes of ModenConfigActivity.meshData into a subscribed top strip and
 * an unsubscribed bottom strip. Each strip is backed by a DoubleClickAdapter linked to the other.
 * Confirm applies the strips' final contents to the nodes' subscription lists and reports the
 * index to the hosting activity, while cancel reports -1.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.meshprovisioner.utils.AddressUtils;
import tw.com.jalvibex.plugin.ModenConfig.Adapter.DoubleClickAdapter;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;

@SuppressLint("NonConstantResourceId")
public class DialogGroupConfig extends BaseDialogFragment
        implements DialogFragmentName.NameListener {
    /**
     * Assigned from pendingGroup in bindGroup, so it is the same object passed to newInstance, and
     * name and extra-value changes land on the caller's group.
     */
    private MeshConfig.Group group;
    @BindView(R.id.group_name)
    TextView group_name;
    @BindView(R.id.group_address)
    TextView group_address;
    @BindView(R.id.element_view)
    TextView element_view;
    @BindView(R.id.piconly)
    ImageView piconly;
    @BindView(R.id.edit_icon)
    ImageView edit_icon;
    @BindView(R.id.rvTop)
    RecyclerView rvTop;
    @BindView(R.id.rvBottom)
    RecyclerView rvBottom;
    @BindView(R.id.groupInfo)
    View groupInfo;

    /**
     * These live outside the Bundle and are shared by every instance. They hold whatever the
     * latest newInstance call stored, so newInstance must run before the dialog is created.
     */
    private static MeshConfig.Group pendingGroup;
    private static int pendingIndex;
    private DoubleClickAdapter topAdapter, bottomAdapter;

    /**
     * Takes exactly the nodes that setupTopList skips: those whose subscription list lacks the
     * group address. With the same address, each node therefore ends up in exactly one strip.
     */
    private void setupBottomList(int groupAddr) {
        // A one-span grid laid out horizontally shows the nodes as a single scrolling row.
        rvBottom.setLayoutManager(new GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false));
        List<MeshConfig.Node> bottomData = new ArrayList<>();
        for (MeshConfig.Node node : ModenConfigActivity.meshData.getNodes()) {
            if (!node.getSubscribeAddresses().contains(groupAddr)) {
                bottomData.add(node);
            }
        }
        bottomAdapter = new DoubleClickAdapter(bottomData);
        rvBottom.setAdapter(bottomAdapter);
    }

    /**
     * The argument is the group's address, matched against each node's subscription list.
     */
    private void setupTopList(int groupId) {
        rvTop.setLayoutManager(new GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false));
        List<MeshConfig.Node> topData = new ArrayList<>();
        for (MeshConfig.Node node : ModenConfigActivity.meshData.getNodes()) {
            if (node.getSubscribeAddresses().contains(groupId)) {
                topData.add(node);
            }
        }
        topAdapter = new DoubleClickAdapter(topData);
        rvTop.setAdapter(topAdapter);
    }

    private void showEditNameDialog(View view) { // 編輯群組名稱
        DialogFragment dialog = DialogFragmentName.newInstance(0, R.drawable.ic_pencil,
                this.getResources().getString(R.string.grpedit_grpname_hint), group.getName(),
                getString(R.string.action_continue), getString(R.string.action_exit), false);
        dialog.setCancelable(false);
        // Targets this fragment so the entered name can come back through the NameListener
        // callbacks implemented here.
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * A blank or whitespace-only name is ignored and the old name is kept; otherwise the text is
     * stored trimmed, e.g. "  Kitchen " becomes "Kitchen".
     */
    private void onConfirmClick(View v) {
        if (group_name.getText().toString().trim().length() > 0) {
            this.group.setName(group_name.getText().toString()
                    .trim());
        }
        saveGroupChanges();
        // The hosting activity must implement OnGroupResultListener, or this cast throws
        // ClassCastException.
        OnGroupResultListener listener = (OnGroupResultListener) requireActivity();
        listener.onResult(pendingIndex);
        dismiss();
    }

    /**
     * Leaves both the name and the subscriptions unchanged, since those are only written on
     * confirm.
     */
    private void onCancelClick(View v) {
        OnGroupResultListener listener = (OnGroupResultListener) requireActivity();
        listener.onResult(-1);
        dismiss();
    }

    /**
     * Only the title, the message and a full-width flag go into the arguments. The group and index
     * travel through the static fields instead.
     */
    public static DialogGroupConfig newInstance(String title, String message, MeshConfig.Group group,
                                                int checkedIndex) {
        Bundle args = new Bundle();
        DialogGroupConfig fragment = new DialogGroupConfig();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        pendingGroup = group;
        pendingIndex = checkedIndex;
        return fragment;
    }

    /**
     * Membership is read from the adapters' current lists rather than the original split, so nodes
     * moved between strips take effect here.
     */
    private void saveGroupChanges() {
        List<MeshConfig.Node> top = topAdapter.getItems();
        List<MeshConfig.Node> bottom = bottomAdapter.getItems();

        int address = group.getAddress();
        for (MeshConfig.Node node : top) {
            // Adding only when absent keeps a node from subscribing to the same address twice.
            if (!node.getSubscribeAddresses().contains(address)) {
                node.getSubscribeAddresses().add(address);
            }
        }
        for (MeshConfig.Node node : bottom) {
            if (node.getSubscribeAddresses().contains(address)) {
                // Integer.valueOf selects List.remove(Object). A raw int would call remove(int
                // index) and drop whatever sits at that position, e.g. address 5 would remove the
                // sixth entry.
                node.getSubscribeAddresses().remove(Integer.valueOf(address));
            }
        }
        // The stored count is what bindGroup later shows after the num_of_nodes text, e.g. three
        // members display as that text followed by 3.
        group.setExtraValue(top.size());
    }

    /**
     * The count comes from the top adapter, i.e. the nodes currently shown as subscribed.
     */
    private void updateNodeCount() {
        rvTop.setLayoutManager(new GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false));
        rvBottom.setLayoutManager(new GridLayoutManager(requireContext(), 1, RecyclerView.HORIZONTAL, false));
        String text = getString(R.string.num_of_nodes)
                + Objects.requireNonNull(rvTop.getAdapter()).getItemCount();
        element_view.setText(text);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public void onNameEntered(String newName) {
        // Only the label changes here. onConfirmClick copies it into the group later.
        group_name.setText(newName);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_group_config, null);
        // Binding must come before bindGroup, which reads the @BindView fields.
        ButterKnife.bind(this, view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            piconly.setClipToOutline(true);
        }
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(view);
        // Back presses and outside touches won't close the dialog, so only the two buttons end it,
        // and each reports a result.
        setCancelable(false);
        bindGroup();
        TextView ok_btn = view.findViewById(R.id.ok_btn);
        TextView cancel_btn = view.findViewById(R.id.cancel_btn);
        ok_btn.setOnClickListener(v -> onConfirmClick(v));
        cancel_btn.setOnClickListener(v -> onCancelClick(v));
        ok_btn.setText(getString(R.string.action_confirm));
        cancel_btn.setText(getString(R.string.action_cancel));
        // hidden title view
        TextView target = new TextView(getContext());
        target.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(target);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override public void onNameCancel() {
    }

    public void bindGroup() {
        group = pendingGroup;
        // For this address the method returns before filling the views or creating either adapter.
        if (group.getAddress() == 0xffff) return;
        piconly.setImageURI(group.getImageUri());
        groupInfo.setOnClickListener(v -> showEditNameDialog(v));
        element_view.setTextColor(Color.YELLOW);
        group_name.setText(group.getName());
        String content = requireContext().getString(R.string.group_address_summary,
                AddressUtils.formatAddress(group.getAddress(), false));
        group_address.setText(content);
        content = getString(R.string.num_of_nodes) + group.getExtraValue();
        element_view.setText(content);
        // The address line is shown only while MainActivity.pendingRestart is true.
        group_address.setVisibility(
                MainActivity.pendingRestart ? TextView.VISIBLE : TextView.GONE);
        setupTopList(group.getAddress());
        setupBottomList(group.getAddress());
        // Both adapters must exist before either is set up, because each receives the other as its
        // partner along with the count view. The flag is true for the top strip.
        topAdapter.setup(element_view, bottomAdapter, true);
        bottomAdapter.setup(element_view, topAdapter, false);
        updateNodeCount();
    }

    /**
     * Called with pendingIndex on confirm and with -1 on cancel.
     */
    public interface OnGroupResultListener {
        void onResult(int checkedIndex);
    }
}
