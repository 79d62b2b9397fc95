/*
 * Runs the main control screen of a mesh network: a horizontal carousel of groups above a grid of
 * node tiles, a list of saved homes, an option menu and a draggable voice button. onCreateView
 * wires views, adapters and LiveData observers, and publishes many views into static fields of
 * MeshHomeController, MainActivity and ModenControlCommands that other code reads. Tile taps are
 * routed by ModenControlCommands.menuMode, which toggleMode sets, and commands go out through
 * sendNodeFade and sendGroupFade. Dialogs shown with this fragment as target report back through
 * the listener methods, which use the pending fields and nodeController.targetKind to find the
 * element a result belongs to.
 */
package tw.com.jalvibex.plugin.ModenControl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.viewmodels.MainViewModel;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.MeshProvisionerData;
import tw.com.jalvibex.plugin.ChinaVoiceActivity;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MenuItemAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MixedGroupAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MixedNodeAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.SwitchToGroupAdapter;
import tw.com.jalvibex.plugin.ModenControl.Dialog.ColorTempSceneDialog;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogAbout;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogExtraFeaturedRGB;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogExtraFeaturedSwitch;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogOTA;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogPPP;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogParamSetting;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogQQQ;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedAC;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedCurtain;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedFan;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedIR;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedMultiPurpose;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedTV;
import tw.com.jalvibex.plugin.ModenControl.Dialog.PicSelectionDialog;
import tw.com.jalvibex.plugin.ModenControl.Dialog.TimerSettingDialog;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.MeshNode;
import tw.com.jalvibex.plugin.node.MeshNodeView;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;
import tw.com.jalvibex.plugin.utils.Widget.CenterZoomLayoutManager;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;
import tw.com.jalvibex.plugin.utils.Widget.tooltip.Tooltip;
import tw.com.jalvibex.plugin.utils.Widget.tooltip.TooltipUtils;

/**
 * Implements the listener interfaces of its adapters and dialogs, so that every dialog it opens
 * with setTargetFragment(this, 0) can call back into one of the methods below. The
 * NonConstantResourceId suppression covers onMenuItemClick, which switches on R.id values.
 */
@SuppressLint("NonConstantResourceId")
public class CoolMixedGFragment
extends Fragment
implements PopupMenu.OnMenuItemClickListener,
           MixedNodeAdapter.OnItemActionListener,
           MixedGroupAdapter.GroupActionListener,
           View.OnTouchListener,
           DialogExtraFeaturedRGB.SceneCallback,
           ColorTempSceneDialog.ColorTempSceneCallback,
           DialogExtraFeaturedSwitch.ResultListener,
           ExtraFeaturedMultiPurpose.ResultCallback,
           ExtraFeaturedFan.FanActionListener,
        ExtraFeaturedIR.OnModeSelectedListener,
        ExtraFeaturedTV.OperatorCallback,
        ExtraFeaturedAC.IntCallback,
        ExtraFeaturedCurtain.OnCurtainIdListener,
        TimerSettingDialog.TimerSetListener,
        PicSelectionDialog.PicSelectionCallback,
        DialogOTA.OtaListener,
        DialogAbout.DismissListener,
        DialogPPP.PasswordCallback,
        DialogFragmentConfirmToDo.ConfirmListener,
        DialogQQQ.PasswordCallback,
        MenuItemAdapter.ItemActionListener,
        SwitchToGroupAdapter.GroupSelectListener,
        DialogFragmentName.NameListener {
    /**
     * Mode flags with exactly one entry true. Index 0 is normal mode; the menu handlers below use
     * 1 for the timer/alarm mode, 2 for picture mode, 3 for OTA node mode, 4 for reset mode, 5 for
     * forced OTA, 6 for parameter setting and 8 for OTA p2p. toggleMode keeps exactly one entry
     * true and copies the active index into ModenControlCommands.menuMode, which the tile-click
     * switches read.
     */
    private final boolean[] modeFlags = {true, false, false, false, false, false, false, false, false};
    private RecyclerView nodeRecycle;
    private RecyclerView groupRecycle;
    @BindView(R.id.action_timer_mode_icon) ImageView action_timer_mode_icon;
    @BindView(R.id.action_option_icon) ImageView action_option_icon;
    @BindView(R.id.action_new_device_icon) ImageView action_new_device_icon;
    @BindView(R.id.device_updating_image) ImageView device_updating_image;
    @BindView(R.id.main_scanning_bar) ProgressBar main_scanning_bar;
    @BindView(R.id.action_menu_expand_icon) ImageView action_menu_expand_icon;
    @BindView(R.id.action_menu_expand_title) TextView action_menu_expand_title;
    @BindView(R.id.three_dot_switch_icon) ImageView three_dot_switch_icon;
    @BindView(R.id.action_menu_expand_container) LinearLayout action_menu_expand_container;
    @BindView(R.id.title_feature_indicator) ImageView title_feature_indicator;
    @BindView(R.id.title_name) TextView title_name;
    @BindView(R.id.title_page) TextView title_page;
    @BindView(R.id.container) CoordinatorLayout container;
    @BindView(R.id.bluetooth_status_icon) ImageView bluetooth_status_icon;
    @BindView(R.id.favorite_items_recycle) RecyclerView favorite_items_recycle;
    @BindView(R.id.favorite_items_recycle_container) LinearLayout favorite_items_recycle_container;
    @BindView(R.id.device_updating_view) View device_updating_view;
    @BindView(R.id.overload) View mOverloadView;
    @BindView(R.id.empty_container) View mEmptyView;
    @BindView(R.id.view_menu_favorite) LinearLayout view_menu_favorite;
    @BindView(R.id.new_device_hint) LinearLayout new_device_hint;
    @BindView(R.id.menu_bar_hint) LinearLayout menu_bar_hint;
    @BindView(R.id.switchToGroupRecycle) RecyclerView mSwitchToGroupRecycle;
    @BindView(R.id.switchToGroup_btn) LinearLayout switchToGroup_btn;
    @BindView(R.id.import_hint) LinearLayout import_hint;
    @BindView(R.id.import_from_tv_hint) LinearLayout import_from_tv_hint;

    /**
     * These menu items are taken from the popup in setupOptionMenu. toggleMode dereferences them,
     * so it can only run once setupOptionMenu has assigned them; setupActionButtons calls
     * setupOptionMenu before any click can reach toggleMode.
     */
    MenuItem picModeItem;
    MenuItem gridItem;
    MenuItem otaNodeItem;
    MenuItem resetNodeItem;
    MenuItem otaForceItem;
    MenuItem paramSettingItem;
    MenuItem otaP2pItem;

    /**
     * Floating voice button: its visibility follows MainActivity.voiceIn, and onTouch both drags
     * it and treats a short tap as a request to start speech input.
     */
    private ImageView voiceFab;

    /**
     * Raw screen coordinates of the ACTION_DOWN, kept so that ACTION_UP can tell a tap from a
     * drag.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Offset from the finger to the view's top-left corner. Adding it to each move point keeps the
     * button from jumping so that its corner sits under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Clamp bounds for the dragged button, computed once in onCreateView from the screen size and
     * the button's layout size.
     */
    private float maxX;
    private float minX;
    private float maxY;
    private float minY;
    /**
     * Activity-scoped view model, so this fragment shares its LiveData and mesh repository with
     * the hosting activity.
     */
    private MainViewModel viewModel;
    ViewModelProvider.Factory viewModelFactory;
    private Context context;
    public MixedNodeAdapter nodeAdapter;
    public MixedGroupAdapter groupAdapter;
    private CenterZoomLayoutManager groupLayoutManager;
    /**
     * Non-null when a confirmation dialog is pending with no element action attached; onConfirm
     * then only clears it.
     */
    private DialogFragmentConfirmToDo pendingDialog = null;
    /**
     * Node chosen for reset by confirmResetNode. onConfirm takes it, clears it and sends the
     * reset; onCancel drops it.
     */
    private NodeDisplayState pendingNode = null;
    /**
     * Home name that onItemLongClick has chosen for deletion. onConfirm consumes it, and onCancel
     * forgets it.
     */
    private String pendingDeleteName = null;
    /**
     * Group chosen for reset by confirmResetNode. onConfirm checks it only after pendingNode, and
     * resets it with mode 4.
     */
    private MeshGroup pendingGroup = null;
    /**
     * Passed as the last argument of vendor command 15 in onFirmwareSelected. Entering forced OTA
     * mode or OTA p2p mode sets it to true, and entering OTA node mode sets it to false.
     */
    private boolean multiSelect = false;
    /**
     * Keeps onNewDeviceClick from stacking a second DialogPPP on top of the first;
     * onPasswordChecked resets it to null.
     */
    private DialogPPP passwordDialog = null;
    /**
     * Blocks openNodeSettings from opening a second picture dialog until onPicSelectionConfirmed
     * or onPicSelectionCanceled clears it.
     */
    private boolean operationBusy = false;
    /**
     * Keeps showHomeNameDialog from opening a second name dialog. onNameEntered and onNameCancel
     * reset it to null, which lets a new one open.
     */
    private DialogFragmentName nameDialog = null;
    /**
     * Set when the new-home entry is chosen. It makes onNameEntered test the typed name for being
     * new even when that name equals configName; it is cleared on cancel and when a new name is
     * accepted.
     */
    private boolean deletingFlag = false;
    /**
     * Last home chosen in onItemClick. It starts empty, so the first real selection always differs
     * from it and triggers a reload.
     */
    private String currentHomeName = "";
    /**
     * Set by the new-home flow when panelNameIndex is not 1; onNameEntered consumes it and passes
     * true to resetNetwork.
     */
    private boolean pendingHomeReset = false;
    
    // -------- Lifecycle --------
    
    @Override 
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen and wires it. The order matters: the view model and bindings must
        // exist before the views are used, context must be set before setupActionButtons, and the
        // adapters must exist before they are attached.
        View view = inflater.inflate(R.layout.fragment_coolmixed, null);

        // Must run before the observers near the end of this method and before onNodesChanged
        // reads the mesh repository.
        viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MainViewModel.class);

        ButterKnife.bind(this, view);

        // Cached for setupOptionMenu, the tooltips, toggleGroup and the onTouch voice intent,
        // which all read this field rather than calling getContext.
        context = getContext();

        voiceFab = view.findViewById(R.id.fab_voice_group);

        MainActivity.wifiIcon = bluetooth_status_icon;

        // When panelNameIndex is 1 the status icon starts as the Wi‑Fi off image, and
        // updateConnectionIcon later swaps it by MainActivity.connected.
        if (MeshHomeController.panelNameIndex == 1) {
            bluetooth_status_icon.setImageResource(R.drawable.ic_wifi_24_off);
        }

        // Tapping the status icon flips scanActive and redraws the status, except when
        // panelNameIndex is 1, where it does nothing. meshNodeView is assigned near the end of
        // this method, which returns before any tap can arrive.
        bluetooth_status_icon.setOnClickListener(view1 -> {
            if (MeshHomeController.panelNameIndex != 1) {
                ModenControlCommands.scanActive = !ModenControlCommands.scanActive;
                ModenControlCommands.meshNodeView.refreshStatus();
            }
        });

        // Binds the shared progress indicator to the updating overlay; its isVisible() is what
        // many tap handlers below check before doing anything.
        MeshHomeController.progressIndicator.bind(device_updating_view);

        // Must follow the context assignment, because setupOptionMenu wraps context in a
        // ContextThemeWrapper and then calls toggleMode.
        setupActionButtons();

        // Creates MeshHomeController.menuAdapter, which onNodesChanged, onNewDeviceClick and
        // onFavoriteToggle dereference, so this call must precede the observers.
        setupFavoriteRecycle();

        // Touching the favorites menu area through MainActivity's touch target hides the home
        // list; see onFavoriteTouch.
        MainActivity.setTouchTarget(view_menu_favorite, this::onFavoriteTouch);

        nodeRecycle = view.findViewById(R.id.recycler_view_nodes);
        // The column count is 4 when MainActivity.fourColumns is true and 3 otherwise; the grid
        // menu item rebuilds this layout manager when the flag flips.
        nodeRecycle.setLayoutManager(new GridLayoutManager(requireContext(), MainActivity.fourColumns ? 4 : 3));
        nodeRecycle.setHasFixedSize(true);
        // A change duration of zero makes item updates redraw at once, without a cross-fade.
        // requireNonNull throws if the RecyclerView has no item animator.
        Objects.requireNonNull(nodeRecycle.getItemAnimator()).setChangeDuration(0L);
        groupAdapter = new MixedGroupAdapter(context);
        nodeAdapter = new MixedNodeAdapter(context);
        // Hands both adapters to the shared node controller before they are linked and attached,
        // so controller updates can reach the views.
        MainActivity.nodeController.setAdapters(nodeAdapter, groupAdapter);
        nodeAdapter.attachViews(nodeRecycle, groupAdapter);
        nodeAdapter.setListener(this);
        groupAdapter.setListener(this);
        nodeAdapter.setHasStableIds(true);
        nodeRecycle.setAdapter(nodeAdapter);

        groupRecycle = view.findViewById(R.id.recycler_view_groups);
        // Horizontal, non-reversed carousel; the snap helper below centres one group tile after
        // each fling.
        groupLayoutManager = new CenterZoomLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        groupRecycle.setLayoutManager(groupLayoutManager);
        final androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper.attachToRecyclerView(groupRecycle);
        groupRecycle.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Works only once scrolling has stopped. The snapped child's adapter position is a
                // raw carousel position (see the group-count multiples in onNodesChanged), and
                // nodeAdapter.showPage receives it unchanged. The switch-to-group grid is hidden
                // first, so it does not cover the page that has just been chosen.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snappedView = snapHelper.findSnapView(groupLayoutManager);
                    if (snappedView != null) {
                        int snappedPosition = groupLayoutManager.getPosition(snappedView);
                        if(mSwitchToGroupRecycle.getVisibility() == View.VISIBLE)
                            mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
                        nodeAdapter.showPage(snappedPosition);
                    }
                }
            }
        });
        groupRecycle.setHasFixedSize(true);
        groupAdapter.setHasStableIds(true);
        groupAdapter.setNodeAdapter(nodeAdapter);
        groupRecycle.setAdapter(groupAdapter);

        // Must come after the nodeRecycle lookup, because the last tooltip in setupSwitchToGroup
        // anchors to nodeRecycle.
        setupSwitchToGroup();

        // Publishes the notification line to MainActivity.statusText, which onConnectionChanged
        // writes into. It is shown only when MainActivity.autoNotify is set, and refreshViews
        // applies that rule again later.
        MainActivity.statusText = view.findViewById(R.id.notification_view);
        MainActivity.statusText.setText("");
        MainActivity.statusText.setSelected(true);
        MainActivity.statusText.setVisibility(MainActivity.autoNotify ? TextView.VISIBLE : TextView.INVISIBLE);

        // Each hint on the empty screen forwards to the real control through its own handler, so
        // the hint and the button share one code path.
        new_device_hint.setOnClickListener(view14 -> onNewDeviceHintClick(view14));
        menu_bar_hint.setOnClickListener(view13 -> onExpandHintClick(view13));
        import_hint.setOnClickListener(view15 -> onImportHintClick(view15));

        import_from_tv_hint.setOnClickListener(view14 -> onImportTvHintClick(view14));

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed.
        // LiveData delivers only once that lifecycle has started, which happens after this method
        // returns, so the fields assigned below are set before the first callback.
        viewModel.getMixedElements().observe(getViewLifecycleOwner(), mixedElements -> onNodesChanged(mixedElements));

        viewModel.getSyncEvent().observe(getViewLifecycleOwner(), unused -> onSyncReady(unused));

        viewModel.getConnectionState().observe(getViewLifecycleOwner(), isConnected -> onConnectionChanged(isConnected));

        voiceFab.setVisibility(MainActivity.voiceIn ? View.VISIBLE : View.GONE);
        voiceFab.setOnTouchListener(this);

        // Drag bounds for the voice button. The x range is the screen width minus one button
        // width, so a 1080‑pixel screen and a 150‑pixel button allow x from 0 to 930. The y range
        // keeps three button heights clear at the bottom.
        minY = 0;
        maxY = MainActivity.screenHeight - (voiceFab.getLayoutParams().height * 3);
        minX = 0;
        maxX = MainActivity.screenWidth - (voiceFab.getLayoutParams().width);

        // Creates the shared status view over the overload view, the status icon and the node
        // grid. The click handlers, updateConnectionIcon and onNodeTileClick all call it.
        ModenControlCommands.meshNodeView = new MeshNodeView(mOverloadView, bluetooth_status_icon, nodeRecycle);
        ModenControlCommands.setSpinnerView(view.findViewById(R.id.image_waiting_view));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Observer for the mixed element list: it refreshes network ids and keys, then either fills
     * the carousel and node grid or shows the empty state, and keeps the home menu's selection in
     * step with the current network name.
     */
    private void onNodesChanged(List mixedElements) {
        MeshController meshController = viewModel.getMeshRepository().getMeshController();
        ModenControlCommands.meshNetwork = meshController.getMeshNetwork();
        // A failure to read the network id leaves an empty id, so the keys formatted below still
        // build, just with an empty prefix.
        try {
            MainActivity.networkId = meshController.getNetworkId();
        } catch (Exception e) {
            MainActivity.networkId = "";
        }

        // When panelNameIndex is 1, the remote server address is reloaded from a preference keyed
        // by the network id, with a fixed fallback.
        if (MeshHomeController.panelNameIndex == 1) {
            MainActivity.serverAddress.setValue(MainActivity.prefs.getString(String.format("%s_remote_server", MainActivity.networkId), "192.168.1.1"));
        }

        // The per-network preference key that holds the list of nodes still waiting for sync, for
        // example "<networkId>_nodeUpdated:"; syncNodeList and onConfirm use the same key.
        MainActivity.nodeController.nodeSyncKey = String.format("%s_nodeUpdated:", MainActivity.networkId);
        // On the first delivery after start the method only clears firstRun and loads the saved
        // configuration. None of the view updates below happen on that call.
        if(MainActivity.firstRun) {
            MainActivity.firstRun = false;
            Log.d("DDD.readDB", "Done!");
            MeshHomeController.loadCurrentConfig();
            return;
        }
        // "AAA" is the value used when no sync list is stored. This method and syncNodeList both
        // treat it as having nothing to sync.
        String syncList = MainActivity.prefs.getString(MainActivity.nodeController.nodeSyncKey, "AAA");

        List<MeshProvisionerData> dataList = meshController.getProvisionerDataList();

        if(!mixedElements.isEmpty()) {
            mEmptyView.setVisibility(View.INVISIBLE);
            groupRecycle.setVisibility(View.VISIBLE);
            nodeRecycle.setVisibility(View.VISIBLE);

            // A stored sync list means nodes are still being brought up to date, so the progress
            // overlay is shown; that overlay also makes the hint and tile taps return early.
            if (!syncList.equals("AAA"))
                MeshHomeController.progressIndicator.show();

            // The carousel repositioning and the home-menu update below run only when updateData
            // returns true.
            if (groupAdapter.updateData(dataList,mixedElements)) {

                // Shifting the group count left by 9 multiplies it by 512, which gives a multiple
                // of the count; that maps to group 0 when tap handlers take it modulo the count.
                // For example, 3 groups give 1536, and 1536 % 3 = 0. With a single group the
                // position is simply 0.
                int groupPosition = MeshHomeController.groups.size() << 9;
                if (MeshHomeController.groups.size() == 1)
                    groupPosition = 0;
                groupRecycle.smoothScrollToPosition(groupPosition);
                MeshHomeController.groupPosition = groupPosition;

                // groupPosition holds the target only while refreshView runs, and is then reset to
                // -1 before the node page is shown.
                groupAdapter.refreshView();

                MeshHomeController.groupPosition = -1;
                nodeAdapter.showPage(groupPosition);

                String netName = viewModel.getMeshRepository().getNetworkName();
                if (MeshHomeController.backupRequested) {
                    // When indexOfNetwork returns the last menu index, the same index onItemClick
                    // treats as the new-home entry, the name is inserted before that entry,
                    // selected, and saved as the configuration name. The backup is requested
                    // whether or not that happens.
                    if (MeshHomeController.indexOfNetwork(netName) == MeshHomeController.menuAdapter.getItemCount() - 1) {
                        MeshHomeController.configName = netName;
                        MainActivity.prefs.edit().putString("key_configuration_name", netName).apply();
                        Log.d("DDD", "new home added: " + netName);
                        MeshHomeController.menuAdapter.insertItem(netName, MeshHomeController.menuAdapter.getItemCount() - 1);
                        MeshHomeController.menuAdapter.setSelectedIndex(MeshHomeController.indexOfNetwork(netName));
                        MeshHomeController.menuAdapter.notifyDataSetChanged();
                    }
                    MeshHomeController.backupConfig();
                } else {
                    MeshHomeController.menuAdapter.setSelectedIndex(MeshHomeController.indexOfNetwork(netName));
                    MeshHomeController.menuAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Empty network: the placeholder shows and the node grid hides, while the group
            // carousel keeps its visibility.
            mEmptyView.setVisibility(View.VISIBLE);
            nodeRecycle.setVisibility(View.INVISIBLE);

            String netName = viewModel.getMeshRepository().getNetworkName();

            // A network named "EmptyNetwork" stops here, leaving configName, the home menu and the
            // group adapter untouched.
            if (netName.equals("EmptyNetwork"))
                return;

            MeshHomeController.configName = netName;

            if (MeshHomeController.backupRequested) {
                Log.d("DDD.empty2", netName);
                MainActivity.prefs.edit().putString("key_configuration_name", netName).apply();
                MeshHomeController.backupConfig();
            }
            MeshHomeController.menuAdapter.setSelectedIndex(MeshHomeController.indexOfNetwork(netName));
            MeshHomeController.menuAdapter.notifyDataSetChanged();
            // The adapters are still updated with the empty list, so stale tiles from the previous
            // network disappear, and page 0 is shown.
            groupAdapter.updateData(dataList, mixedElements);
            MeshHomeController.groupPosition = -1;
            nodeAdapter.showPage(0);

            // If nodes are still waiting for sync, this branch also starts MainActivity.autoScan
            // in addition to showing progress.
            if (!syncList.equals("AAA")) {
                MeshHomeController.progressIndicator.show();
                MainActivity.autoScan.start();
            }
        }
    }

    /**
     * Runs when the view model signals that sync is ready. It marks the app connected, pushes true
     * to onOffLive, sends the stored sync list unless legacy220 is set, and resets the view model
     * when a restore is pending.
     */
    private void onSyncReady(Void unused) {
        MainActivity.connected = true;
        MainActivity.nodeController.onOffLive.setValue(true);
        if (!MainActivity.legacy220)
            syncNodeList();

        if (MainActivity.restoreFlag) {
            viewModel.reset();
        }
    }
    
    /**
     * Reacts only to a real change. Null values and repeats of MainActivity.wasConnected are
     * ignored, and nothing happens when panelNameIndex is 1, so each transition gives one
     * announcement and one toast.
     */
    private void onConnectionChanged(Boolean isConnected) {
        if (MeshHomeController.panelNameIndex != 1) {

            if (isConnected != null) {
                if (isConnected != MainActivity.wasConnected) {
                    MainActivity.wasConnected = isConnected;
                    String message;
                    if (isConnected) {
                        message = (MainActivity.musicMode ? getString(R.string.music_scene_host) + " " : "") + MainActivity.connectedName + getString(R.string.status_connected);
                        // On connect, the status line gets the system OK message through appendLog
                        // and is rendered as HTML.
                        MainActivity.statusText.setText(Html.fromHtml(ModenControlCommands.appendLog(MainActivity.systemOkMessage, true)));
                    } else {
                        MainActivity.awaitingDisconnect = false;
                        // The disconnect message is built before connectedName is cleared on the
                        // next line, so it still names the node that was connected.
                        message = (MainActivity.musicMode && !MainActivity.awaitingTargetProxy ? getString(R.string.music_scene_host) + " " : "") + MainActivity.connectedName + getString(R.string.status_disconnected);
                        MainActivity.connectedName = "";
                        MainActivity.connected = false;
                        MainActivity.nodeController.onOffLive.setValue(false);
                        MainActivity.statusText.setText("");
                    }
                    // Updates the status icon and may start a reconnect scan; see
                    // updateConnectionIcon.
                    updateConnectionIcon();
                    // The best RSSI is appended after a colon only when voice input is off;
                    // otherwise the plain message is spoken.
                    if (!MainActivity.voiceIn)
                        message += ":" + MainActivity.bestRssi;
                    MainActivity.speakIfEnabled(message);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                }
            }
        }
    }
    
    /**
     * DialogAbout dismissals need no follow-up work here.
     */
    @Override
    public void dismiss() {}
    
    // -------- UI Initialization --------
    
    private void onFavoriteTouch(View view, MotionEvent event) {
        // Any touch registered on the favorites menu closes the home list. groups.get(0) assumes
        // at least one group exists, and the placeholder reappears when the first group has no
        // members.
        favorite_items_recycle_container.setVisibility(View.GONE);
        if (MeshHomeController.groups.get(0).getMembers().size() == 0)
            mEmptyView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Stops with a spoken notice when panelNameIndex is 1, and does nothing while the progress
     * overlay shows. Otherwise it hides the placeholder and clicks the real new-device button, so
     * onNewDeviceClick does the work.
     */
    private void onNewDeviceHintClick(View view) {
        if (MeshHomeController.panelNameIndex == 1) {
            showRemoteNotSupported();
            return;
        }

        if (MeshHomeController.progressIndicator.isVisible()) {
            return;
        }
        mEmptyView.setVisibility(View.INVISIBLE);
        action_new_device_icon.performClick();
    }
    
    /**
     * Same pattern as the new-device hint: ignored during progress, otherwise the placeholder is
     * hidden and the click is forwarded to the favorites toggle.
     */
    private void onExpandHintClick(View view) {
        if (MeshHomeController.progressIndicator.isVisible()) {
            return;
        }
        mEmptyView.setVisibility(View.INVISIBLE);
        action_menu_expand_container.performClick();
    }
    
    /**
     * Forwards to the import button published in MeshHomeController, after the same progress check
     * and placeholder hiding.
     */
    private void onImportHintClick(View view) {
        if (MeshHomeController.progressIndicator.isVisible()) {
            return;
        }
        mEmptyView.setVisibility(View.INVISIBLE);
        MeshHomeController.importNetworkButton.performClick();
    }
    
    /**
     * Forwards to MeshHomeController.importFromTvButton under the same rules as the other hints.
     */
    private void onImportTvHintClick(View view) {
        if (MeshHomeController.progressIndicator.isVisible())
            return;
        mEmptyView.setVisibility(View.INVISIBLE);
        MeshHomeController.importFromTvButton.performClick();
    }
    
    /**
     * Shows the remote_not_support toast and speaks the same text, for actions refused when
     * panelNameIndex is 1.
     */
    private void showRemoteNotSupported() {
        String message = getString(R.string.remote_not_support);
        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        MainActivity.speakIfEnabled(message);
    }
    
    /**
     * Builds the one-column home list and publishes it and its adapter to MeshHomeController. The
     * decoration adds 4 pixels on the left and right and 12 on the top and bottom of each entry.
     */
    private void setupFavoriteRecycle() {
        MeshHomeController.recyclerView = favorite_items_recycle;
        favorite_items_recycle.setLayoutManager(new GridLayoutManager(requireContext(), 1));
        favorite_items_recycle.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(4, 12, 4, 12);
            }
        });
        // The adapter receives the expand-title text view along with the list data.
        MeshHomeController.menuAdapter = new MenuItemAdapter(action_menu_expand_title);
        favorite_items_recycle.setAdapter(MeshHomeController.menuAdapter);

        MeshHomeController.menuAdapter.setListener(this);
        MeshHomeController.menuAdapter.notifyDataSetChanged();
        
        action_menu_expand_container.setOnClickListener(view -> onFavoriteToggle(view));
    }
    
    /**
     * Opening the list replays its layout animation before it becomes visible. The placeholder is
     * hidden whenever the selected entry is not the final new-home entry.
     */
    private void onFavoriteToggle(View view) {
        if (favorite_items_recycle_container.getVisibility() == View.VISIBLE) {
            favorite_items_recycle_container.setVisibility(View.GONE);
        }
        else {
            favorite_items_recycle.scheduleLayoutAnimation();
            favorite_items_recycle_container.setVisibility(View.VISIBLE);
        }
        if (MeshHomeController.menuAdapter.getItemCount() - 1 != MeshHomeController.menuAdapter.getSelectedIndex())
            mEmptyView.setVisibility(View.INVISIBLE);
    }
    
    private void setupActionButtons() {
        action_new_device_icon.setOnClickListener(view -> onNewDeviceClick(view));
        // The new-device button is hidden when panelNameIndex is 1, which matches
        // onNewDeviceHintClick refusing there.
        action_new_device_icon.setVisibility(MeshHomeController.panelNameIndex == 1 ? View.INVISIBLE : View.VISIBLE);
        action_timer_mode_icon.setOnClickListener(view -> onAlarmClick(view));
        setupOptionMenu();
    }
    
    /**
     * Ignored while updating. With the final new-home entry selected it starts that flow through
     * onItemClick. Otherwise, without safePassword set, the network is reset directly, and with it
     * set a DialogPPP password prompt opens, at most one at a time.
     */
    private void onNewDeviceClick(View view) {
        if (device_updating_view.getVisibility() == View.VISIBLE)
            return;
        mEmptyView.setVisibility(View.INVISIBLE);
        if (MeshHomeController.menuAdapter.getItemCount() - 1 == MeshHomeController.menuAdapter.getSelectedIndex())
            onItemClick(MeshHomeController.menuAdapter.getItemCount() - 1);
        else if (!MainActivity.safePassword)
            MeshHomeController.resetNetwork(false);
        else {
            if (passwordDialog == null) {
                passwordDialog = DialogPPP.newInstance(R.drawable.ic_bolt, 1);
                passwordDialog.setTargetFragment(this, 0);
                passwordDialog.show(getParentFragmentManager(), null);
            }
        }
    }
    
    /**
     * Toggles mode 1 and announces the result, picking the message from the new flag value.
     */
    private void onAlarmClick(View view) {
        if (device_updating_view.getVisibility() == View.VISIBLE)
            return;
        toggleMode(1);
        String message = getString(modeFlags[1] ? R.string.message_enable_alarm : R.string.message_disable_alarm);
        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        MainActivity.speakIfEnabled(message);
    }
    
    /**
     * Creates a fresh popup, captures its items, recolours them from the current flags and
     * visibility rules, and then forces normal mode. refreshViews calls this again, so a refresh
     * also drops any active mode.
     */
    private void setupOptionMenu() {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.POPUP_MenuStyle);
        PopupMenu popupMenu = new PopupMenu(ctw, action_option_icon);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.main_menu_option, popupMenu.getMenu());
        picModeItem = menu.findItem(R.id.action_pic_mode);
        gridItem = menu.findItem(R.id.action_grid);
        otaNodeItem = menu.findItem(R.id.action_ota_node);
        resetNodeItem = menu.findItem(R.id.action_reset_node);
        otaForceItem = menu.findItem(R.id.action_ota_force);
        otaP2pItem = menu.findItem(R.id.action_ota_p2p);
        paramSettingItem = menu.findItem(R.id.action_param_setting);
        MenuItem videoGuideItem = menu.findItem(R.id.action_feature_intro);
        popupMenu.setOnMenuItemClickListener(this);
        
        // The icon's click listener captures this popup instance, so a later call to
        // setupOptionMenu replaces both.
        action_option_icon.setOnClickListener(view -> showOptionMenu(popupMenu, view));
        setItemHighlight(gridItem, MainActivity.fourColumns);
        setItemHighlight(picModeItem, modeFlags[2]);
        setItemHighlight(paramSettingItem, modeFlags[6]);
        setItemHighlight(otaP2pItem, modeFlags[8]);
        setItemHighlight(otaForceItem, modeFlags[5]);
        setItemHighlight(otaNodeItem, modeFlags[3]);
        setItemHighlight(resetNodeItem, modeFlags[4]);
        setItemHighlight(videoGuideItem, false);
        gridItem.setIcon(MainActivity.fourColumns ? R.drawable.ic_square_grid_2x2_on : R.drawable.ic_square_grid_2x2_off);
        gridItem.setChecked(MainActivity.fourColumns);
        // The parameter-setting item is hidden and unchecked here whatever the flags hold.
        paramSettingItem.setVisible(false);
        paramSettingItem.setChecked(false);
        if (MeshHomeController.panelNameIndex != 1) {
            // The OTA node item needs provKeyAccepted, and forced OTA also needs debugMode; both
            // are hidden when panelNameIndex is 1.
            otaNodeItem.setVisible((MainActivity.provKeyAccepted));
            otaForceItem.setVisible((MainActivity.provKeyAccepted && MainActivity.debugMode));
            otaNodeItem.setChecked(false);
            otaForceItem.setChecked(false);
        } else {
            otaNodeItem.setVisible(false);
            otaForceItem.setVisible(false);
        }
        // Clearing flag 0 and then toggling it turns it back on through the first branch of
        // toggleMode. That clears every other flag and sets menuMode to 0.
        modeFlags[0] = false;
        toggleMode(0);
        Log.d("DDD", "normal mode...");
    }
    
    private void showOptionMenu(PopupMenu popupMenu, View view) {
        // The popup does not open while the updating overlay is visible.
        if (device_updating_view.getVisibility() == View.VISIBLE)
            return;
        popupMenu.show();
    }
    
    // -------- Mode Toggle --------
    
    private void toggleMode(int selectedIndex) {
        // Flips the chosen flag. If the flag turns on, every other flag is cleared; if it turns
        // off, the screen falls back to normal mode 0. For example, toggleMode(3) when OTA is
        // active turns flag 3 off, sets flag 0 and sets menuMode to 0. toggleMode(0) from normal
        // mode flips flag 0 off and then straight back on.
        modeFlags[selectedIndex] = !modeFlags[selectedIndex];
        if (modeFlags[selectedIndex]) {
            for (int i = 0; i < modeFlags.length; i++) {
                modeFlags[i] = i == selectedIndex;
            }
            ModenControlCommands.menuMode = selectedIndex;
        } else {
            for (int i = 1; i < modeFlags.length; i++)
                modeFlags[i] = false;
            modeFlags[0] = true;
            ModenControlCommands.menuMode = 0;
        }
        // Only flag 1 drives a toolbar icon. The remaining flags are shown through the highlight
        // colour and check state of their menu items.
        action_timer_mode_icon.setImageResource(modeFlags[1] ? R.drawable.ic_alarm_on : R.drawable.ic_alarm_off);
        setItemHighlight(picModeItem, modeFlags[2]);
        setItemHighlight(otaNodeItem, modeFlags[3]);
        setItemHighlight(otaForceItem, modeFlags[5]);
        setItemHighlight(otaP2pItem, modeFlags[8]);
        setItemHighlight(paramSettingItem, modeFlags[6]);
        setItemHighlight(resetNodeItem, modeFlags[4]);
        picModeItem.setChecked(modeFlags[2]);
        otaNodeItem.setChecked(modeFlags[3]);
        otaForceItem.setChecked(modeFlags[5]);
        otaP2pItem.setChecked(modeFlags[8]);
        paramSettingItem.setChecked(modeFlags[6]);
        resetNodeItem.setChecked(modeFlags[4]);
    }

    // -------- Voice Recognition --------

    private void handleVoiceResult(ArrayList<String> voiceInputs) {

        // Needs a live connection. Full-width and ASCII periods are stripped from each candidate
        // phrase, then a group is toggled by name first. If no group matches (a negative
        // position), a named node action is tried, and the user is asked to repeat if that fails
        // too.
        if (!MainActivity.connected)
            return;

        ArrayList<String> recognitions = new ArrayList<>();
        for (final String inputVoice: voiceInputs) {
            recognitions.add(inputVoice.replace("。", "").replace(".", ""));
        }

        int pos = groupAdapter.toggleNodeByName(recognitions);

        if (pos >= 0) {
            // A matching group scrolls the carousel to the returned position and shows its page.
            groupRecycle.smoothScrollToPosition(pos);
            MeshHomeController.groupPosition = pos;
            nodeAdapter.showPage(pos);
        } else if (!nodeAdapter.runNamedAction(recognitions)) {
            MainActivity.speakIfEnabled(getString(R.string.status_say_again));
        }
    }
    
    // -------- Image Save Methods --------
    
    private Uri savePictureFromUri(Uri src_path) {
        // Decodes the picked image, scales it to fit a 300 × 300 box with its proportions kept,
        // and writes it as a quality-100 JPEG. The file goes in a Pictures folder under the app's
        // external files directory and is named after the target plus a timestamp. Any exception
        // returns null. An unreadable image, for instance, leaves sources null and getWidth
        // throws.
        InputStream bitStream;
        try {
            bitStream = requireContext().getContentResolver().openInputStream(src_path);
            Bitmap sources = BitmapFactory.decodeStream(bitStream);
            if (bitStream != null) {
                bitStream.close();
            }
            // A 600 × 400 source has an aspect of 1.5, which exceeds the box ratio of 1, so the
            // height becomes 300 / 1.5 = 200 and the result is 300 × 200. A 400 × 600 source
            // instead gets width 300 × 0.667 ≈ 200.
            float aspectRatio = (float) sources.getWidth() / (float) sources.getHeight();
            float width = 300;
            float height = 300;
            float maxRatio = width / height;
            int finalWidth = (int) width;
            int finalHeight = (int) height;
            if (maxRatio > aspectRatio) {
                finalWidth = (int) ((float) height * aspectRatio);
            } else {
                finalHeight = (int) ((float) width / aspectRatio);
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(sources, finalWidth, finalHeight, true);
            // The timestamp uses the English locale so its digits stay ASCII in the file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            String currentDateAndTime = sdf.format(new Date());
            String path = String.valueOf(requireContext().getExternalFilesDir(null)) + File.separator + "Pictures" + File.separator;
            // nodeController.targetKind 1 names the file after the group at picturePosition; any
            // other value uses the node at that position.
            String filename = (MainActivity.nodeController.targetKind == 1 ?
                               (path + MeshHomeController.groups.get(MainActivity.nodeController.picturePosition).name + "_" + currentDateAndTime) :
                               (path + MeshHomeController.nodes.get(MainActivity.nodeController.picturePosition).name + "_" + currentDateAndTime)) + ".jpg";
            FileOutputStream out = new FileOutputStream(filename);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // Parsing a bare file path gives a Uri without a scheme, and the caller stores that
            // Uri on the group or node.
            return Uri.parse(filename);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Saves a camera bitmap at its delivered size, with no scaling, as a quality-100 JPEG under
     * the same naming scheme. It then attaches the file to the target group or node, stores the
     * change through the mesh controller, refreshes the tile and requests a backup. An IOException
     * is logged and stops the remaining steps.
     */
    private void savePicture(Bitmap bitmap) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        String currentDateAndTime = sdf.format(new Date());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String path = String.valueOf(requireContext().getExternalFilesDir(null)) + File.separator + "Pictures" + File.separator;
        String filename = (MainActivity.nodeController.targetKind == 1 ?
                            (path + MeshHomeController.groups.get(MainActivity.nodeController.picturePosition).name + "_" + currentDateAndTime) :
                            (path + MeshHomeController.nodes.get(MainActivity.nodeController.picturePosition).name + "_" + currentDateAndTime)) + ".jpg";
        File imgFile = new File(filename);
        try {
            // The result of createNewFile is logged only, and the FileOutputStream below writes
            // the file whether or not it already existed.
            Log.d("CoolMixedG", "Pic=" + imgFile.createNewFile());
            FileOutputStream outputStream = new FileOutputStream(imgFile);
            outputStream.write(baos.toByteArray());
            outputStream.close();
            // This branch mirrors the one in onActivityResult, except that the stored Uri comes
            // from Uri.fromFile and so carries a file scheme.
            if (MainActivity.nodeController.targetKind == 1) {
                MeshGroup g = MeshHomeController.groups.get(MainActivity.nodeController.picturePosition);
                g.setIconUri(Uri.fromFile(imgFile), MainActivity.nodeController.pictureMode);
                viewModel.getMeshRepository().getMeshController().updateGroup(g.getMeshNode());
                groupAdapter.refreshView();
            } else {
                NodeDisplayState n = MeshHomeController.nodes.get(MainActivity.nodeController.picturePosition);
                n.setImageUri(Uri.fromFile(imgFile), MainActivity.nodeController.pictureMode);
                viewModel.getMeshRepository().getMeshController().updateNode(n.getNode());
                nodeAdapter.notifyItemChanged(MainActivity.nodeController.picturePosition);
            }
            MeshHomeController.requestBackup();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5678) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                handleVoiceResult(result);
            }
        }
        else if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivity.activityDepth--;
                // A missing Intent or a failed save gives a null Uri, which shows the
                // use_correct_jpg error toast.
                Uri uri = data != null ? savePictureFromUri(data.getData()) : null;
                if (uri != null) {
                    if (MainActivity.nodeController.targetKind == 1) {
                        MeshGroup g = MeshHomeController.groups.get(MainActivity.nodeController.picturePosition);
                        g.setIconUri(uri, MainActivity.nodeController.pictureMode);
                        viewModel.getMeshRepository().getMeshController().updateGroup(g.getMeshNode());
                        groupAdapter.refreshView();
                    } else {
                        NodeDisplayState n = MeshHomeController.nodes.get(MainActivity.nodeController.picturePosition);
                        n.setImageUri(uri, MainActivity.nodeController.pictureMode);
                        viewModel.getMeshRepository().getMeshController().updateNode(n.getNode());
                        nodeAdapter.notifyItemChanged(MainActivity.nodeController.picturePosition);
                    }
                    MeshHomeController.requestBackup();
                    ToastHelper.show(getString(R.string.success), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                } else
                    ToastHelper.show(getString(R.string.use_correct_jpg), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            }
            else {
                Log.d("Plug-in Error", "Can't receive correct filename.");
            }
        }
        else if (requestCode == 35073) {
            if (resultCode == Activity.RESULT_OK) {
                MainActivity.activityDepth--;
                // A camera intent with no output target returns its image as the "data" extra.
                // Either requireNonNull call throws if the extras or that bitmap are absent.
                Bundle extras = data.getExtras();
                Bitmap imageBitmap = (Bitmap) Objects.requireNonNull(Objects.requireNonNull(extras).get("data"));
                savePicture(imageBitmap);
            }
        }
        // The superclass is called last for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // -------- Adapter Callbacks --------

    @Override
    public void onGroupTileClick(int position) {
        // Ignored during progress. The incoming position can be a raw carousel position or a plain
        // index, and the modulo folds it into the group list, so 3 groups and position 1537 give
        // index 1. The active menu mode then picks the action.
        if (MeshHomeController.progressIndicator.isVisible()) {
            return;
        }

        position %= MeshHomeController.groups.size();
        MainActivity.activityDepth = 0;
        MeshGroup meshGroup = MeshHomeController.groups.get(position);
        switch (ModenControlCommands.menuMode) {
            default:
                // Normal mode first records the tapped group's carousel position: with 4 groups,
                // tapping index 2 gives 2048 + 2 = 2050, and a single group gives 0.
                MeshHomeController.groupPosition = (MeshHomeController.groups.size() << 9) + position;
                if (MeshHomeController.groups.size() == 1)
                    MeshHomeController.groupPosition = 0;
                // An empty group is only scrolled into view. It is not toggled, and no connection
                // is needed for that.
                if (meshGroup.getMembers().size() == 0) {
                    groupRecycle.smoothScrollToPosition(MeshHomeController.groupPosition);
                    return;
                }
                if (!MainActivity.connected)
                    return;
                // Normal mode refuses groups of type 8 with a warning, and refuses groups where
                // isAnyNodeForced is false with an error, before toggling.
                if (meshGroup.getType() == 8) {
                     String message = meshGroup.name + " " + getString(R.string.mesg_security_issue_on_group);
                     MainActivity.speakIfEnabled(message);
                     ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                     return;
                }
                if (!meshGroup.isAnyNodeForced()) {
                    String message = meshGroup.getName() + " " + getString(R.string.node_unconfigured_borken);
                    MainActivity.speakIfEnabled(message);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    return;
                }
                toggleGroup(position);
                break;
            case 1:
                // Timer mode checks the connection and the forced state, then refuses type 2
                // groups with the security message before opening the timer flow.
                if (!MainActivity.connected)
                    return;
                if (!meshGroup.isAnyNodeForced()) {
                    String message = meshGroup.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                if (meshGroup.getType() == 2) {
                    String message = meshGroup.name + " " + getString(R.string.mesg_security_issue_on_group);
                    MainActivity.speakIfEnabled(message);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                    return;
                }
                selectNode(position, true);
                break;
            case 2:
                // Picture mode opens the picture dialog even without a connection.
                openNodeSettings(position, true);
                break;
            case 3:
            // Modes 3, 5 and 8 share one OTA path; openOtaDialog itself refuses groups in mode 8.
            case 5:
            case 8:
                if (!MainActivity.connected)
                    return;
                if (!meshGroup.isAnyNodeForced()) {
                    String message = meshGroup.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                openOtaDialog(position, true);
                break;
            case 4:
                // Reset mode asks for confirmation first; the reset is sent from onConfirm.
                if (!MainActivity.connected)
                    return;
                if (!meshGroup.isAnyNodeForced()) {
                    String message = meshGroup.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                confirmResetNode(position, true);
                break;
            case 6:
                // Parameter mode needs a connection but skips the forced-node check.
                if (!MainActivity.connected)
                    return;
                openParamSetting(position, true);
                break;
        }
    }

    /**
     * Sends the query that starts a feature session. When isQuery is true, position indexes groups
     * and targetKind becomes 1; otherwise it indexes nodes. A failed send clears
     * MainActivity.featureActive, which the long-press handlers set, so another long press can try
     * again. Without a connection it only clears that flag.
     */
    public void toggleNode(int position, boolean isQuery) {
        if(!MainActivity.connected) {
            MainActivity.featureActive = false;
            return;
        }

        MainActivity.nodeController.targetKind = isQuery ? 1 : 0;
        if(isQuery) {
            MeshGroup meshGroup = MeshHomeController.groups.get(position);
            // A successful group send marks the group checked and returns before the warning; a
            // refused send falls through to the too-fast message.
            if(ModenControlCommands.sendGroupFade(meshGroup, 0, true, true)) {
                meshGroup.setChecked(true);
                MainActivity.nodeController.updateGroupMembers(meshGroup);
                MainActivity.nodeController.updateParentGroup(meshGroup);
                groupAdapter.refreshView();
                nodeAdapter.notifyDataSetChanged();
                return;
            } else {
                MainActivity.featureActive = false;
            }
        } else {
            NodeDisplayState node = MeshHomeController.nodes.get(position);
            // Type 8 nodes send nothing and go straight to openExtraFeature, which for that type
            // shows the node detail dialog.
            if(node.getType() == 8) {
                openExtraFeature(false, null);
                return;
            }

            boolean status;
            // Types 5, 6 and 9 to 13 get the same packed value and address 130 and are sent with
            // mode 5; other types are sent with mode 0.
            switch (node.getType()) {
                case 5:
                case 6:            //Multipurpose, Switch
                    node.setPackedValue(-1737075662);
                    node.setAddress(130);
                    status = ModenControlCommands.sendNodeFade(node, 5, true, true);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:       //IR, Fan, AC, TV, Curtain
                    node.setPackedValue(-1737075662);
                    node.setAddress(130);
                    status = ModenControlCommands.sendNodeFade(node, 5, true, true);
                    break;
                default:                  //Normal mode
                    status = ModenControlCommands.sendNodeFade(node, 0, true, true);
                    break;
            }
            if (status)
                return;
            MainActivity.featureActive = false;
            // A refused send makes the tile blink and then shows the shared too-fast warning
            // below.
            node.startBlink();
        }
        String message = getString(R.string.mesg_operation_too_fast);
        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
        MainActivity.speakIfEnabled(message);
    }
    
    @Override
    @SuppressLint("ApplySharedPref")
    public void onConfirm(int position) {
        // Shared by several confirmation dialogs, and the pending fields are checked in a fixed
        // order: node reset, group reset, the plain pending dialog, then home deletion. Each field
        // is cleared before its action runs, so a repeated confirm finds nothing to do.
        if (pendingNode != null) {
            NodeDisplayState nds = pendingNode;
            pendingNode = null;
            nds.setPackedValue(0x5000000);
            nds.setAddress(0x80);
            ModenControlCommands.sendNodeFade(nds, 12, true, true);
        } else if (pendingGroup != null) {
            MeshGroup g = pendingGroup;
            pendingGroup = null;
            ModenControlCommands.sendGroupFade(g, 4, true, true);
            Log.d("DDD", "Group to reset");
        } else if (pendingDialog != null) {
            pendingDialog = null;
        } else if (pendingDeleteName != null) {
            // Deleting the home that is loaded switches to a neighbour. The check runs on the list
            // as it was before removal: with three names and the deleted one at index 1, 1 + 1
            // equals 3 − 1, so position becomes 0. Otherwise the index is kept, and it is passed
            // to onItemClick after removal.
            if (MeshHomeController.configName.equals(pendingDeleteName)) {
                if (position + 1 == MeshHomeController.networkNames.size() - 1) {
                    position--;
                    if (position < 0)
                        position = 0;
                }
                MeshHomeController.menuAdapter.removeItem(pendingDeleteName);
                MeshHomeController.menuAdapter.notifyDataSetChanged();
                MeshHomeController.deleteBackupFile(pendingDeleteName);
                onItemClick(position);
            } else {
                MeshHomeController.menuAdapter.removeItem(pendingDeleteName);
                MeshHomeController.menuAdapter.notifyDataSetChanged();
                MeshHomeController.deleteBackupFile(pendingDeleteName);
            }
            pendingDeleteName = null;
            // commit() writes synchronously, so the sync list of the network that was just handled
            // is gone before the next read of nodeSyncKey.
            MainActivity.prefs.edit().remove(MainActivity.nodeController.nodeSyncKey).commit();
        }
    }

    /**
     * Only in normal mode, and only when no feature session is open. The position is folded modulo
     * the group count and stored in featurePosition, which openExtraFeature reads. When
     * panelNameIndex is 1 the dialog opens at once; otherwise a query is sent first.
     */
    @Override
    public void onGroupTileLongClick(int position) {
        if (ModenControlCommands.menuMode != 0)
            return;
        if (MainActivity.featureActive)
            return;
        position = position % MeshHomeController.groups.size();
        MainActivity.featureActive = true;
        MainActivity.featurePosition = position;
        if (MeshHomeController.panelNameIndex != 1)
            toggleNode(position, true);
        else {
            MainActivity.nodeController.targetKind = 1;
            openExtraFeature(true, null);
        }
    }
    
    /**
     * Long press on the switch-to-group grid: selectable groups are ignored. The index is lifted
     * into the carousel range, so 3 groups and index 1 give 1537. The carousel scrolls there and
     * shows that page, and the long press is replayed as a tile long press, which folds the value
     * back to 1.
     */
    @Override
    public void onGroupLongClick(int position) {
        if (MeshHomeController.groups.get(position).isSelectable())
            return;
        mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
        position += (MeshHomeController.groups.size() << 9);
        groupRecycle.smoothScrollToPosition(position);
        nodeAdapter.showPage(position);
        onGroupTileLongClick(position);
    }

    /**
     * Ignored during progress. Normal mode needs a connection and a ready status view and then
     * runs checkNodeStatus. The other modes mirror onGroupTileClick. In timer mode, nodes where
     * isMarked is true are refused.
     */
    @Override
    public void onNodeTileClick(int position) {
        if (MeshHomeController.progressIndicator.isVisible())
            return;
        NodeDisplayState node = MeshHomeController.nodes.get(position);
        MainActivity.activityDepth = 0;
        switch (ModenControlCommands.menuMode) {
            default:
                if (!MainActivity.connected)
                    return;
                if (!ModenControlCommands.meshNodeView.isReady())
                    return;
                checkNodeStatus(position);
                break;
            case 1:
                if (!MainActivity.connected)
                    return;
                if (!node.isForcedMode()) {
                    String message = node.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                if (node.isMarked()) {
                    String message = node.name + " " + getString(R.string.mesg_security_issue_on_alarm);
                    MainActivity.speakIfEnabled(message);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                    return;
                }
                selectNode(position, false);
                break;
            case 2:
                openNodeSettings(position, false);
                break;
            case 3:
            case 5:
            case 8:
                if (!MainActivity.connected)
                    return;
                if (!node.isForcedMode()) {
                    String message = node.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                openOtaDialog(position, false);
                break;
            case 4:
                if (!MainActivity.connected)
                    return;
                if (!node.isForcedMode()) {
                    String message = node.getName() + " " + getString(R.string.node_unconfigured_borken);
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                    MainActivity.speakIfEnabled(message);
                    return;
                }
                confirmResetNode(position, false);
                break;
            case 6:
                if (!MainActivity.connected)
                    return;
                openParamSetting(position, false);
                break;
        }
    }

    /**
     * When type is 1, position indexes the members of the first group; otherwise it indexes the
     * node list. The dialog is created with that type and position.
     */
    public void showNodeDetail(int position, int type) {
        NodeDisplayState target = type == 1 ? MeshHomeController.groups.get(0).getMembers().get(position) : MeshHomeController.nodes.get(position);
        DialogQQQ dialog = DialogQQQ.newInstance(target, type, position);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Shared end of the RGB and colour-temperature scene dialogs when they are cancelled. It
     * closes the feature session, clears the featured element, sends mode 7 if music mode was on,
     * or else announces the on/off state, and redraws both adapters.
     */
    @Override
    public void onSceneCancelled(int position) {
        MainActivity.featureActive = false;
        if (MainActivity.nodeController.targetKind == 1) {
            MainActivity.featureGroup = null;
            MeshGroup g = MeshHomeController.groups.get(position);
            if (MainActivity.musicMode) {
                MainActivity.musicMode = false;
                ModenControlCommands.sendGroupFade(g, 7, true, g.isChecked());
            } else {
                String message = g.getName() + " " + getString(!g.checked ? R.string.status_off : R.string.status_on);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(message);
            }
            // On cancel, group members get their highlight applied again from the group's state
            // before the member and parent states are updated.
            applyNodeState(g);
            MainActivity.nodeController.updateGroupMembers(g);
            MainActivity.nodeController.updateParentGroup(g);
        } else {
            MainActivity.featureNode = null;
            NodeDisplayState cc = MeshHomeController.nodes.get(position);
            if (MainActivity.musicMode) {
                MainActivity.musicMode = false;
                ModenControlCommands.sendNodeFade(cc, 7, true, true);
            } else {
                Log.d("DDD", "Query");
                String message = cc.getName() + " " + getString(!cc.checked ? R.string.status_off : R.string.status_on);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(message);
            }
        }
        groupAdapter.refreshView();
        nodeAdapter.notifyDataSetChanged();
    }

    /**
     * Confirm counterpart of onSceneCancelled. The group branch skips applyNodeState, and the node
     * branch calls refreshGroupStates so the groups that contain the node follow it.
     */
    @Override
    public void onSceneConfirmed(int position) {
        MainActivity.featureActive = false;
        if (MainActivity.nodeController.targetKind == 1) {
            MainActivity.featureGroup = null;
            MeshGroup g = MeshHomeController.groups.get(position);
            if (MainActivity.musicMode) {
                MainActivity.musicMode = false;
                ModenControlCommands.sendGroupFade(g, 7, true, true);
            } else {
                String message = g.getName() + " " + getString(!g.checked ? R.string.status_off : R.string.status_on);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(message);
            }
            MainActivity.nodeController.updateGroupMembers(g);
            MainActivity.nodeController.updateParentGroup(g);
        } else {
            MainActivity.featureNode = null;
            NodeDisplayState g = MeshHomeController.nodes.get(position);
            if (MainActivity.musicMode) {
                MainActivity.musicMode = false;
                ModenControlCommands.sendNodeFade(g, 7, true, true);
            } else {
                String message = g.getName() + " " + getString(!g.checked ? R.string.status_off : R.string.status_on);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(message);
            }
            MainActivity.nodeController.refreshGroupStates(g);
        }
        groupAdapter.refreshView();
        nodeAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onNameCancel() {
        // Clearing the guard lets the next new-home flow open a fresh name dialog, and the reset
        // flags are dropped with it.
        nameDialog = null;
        deletingFlag = false;
        pendingHomeReset = false;
    }
    
    /**
     * Home list selection. The final entry starts a new home: it clears and reloads the mesh
     * (unless panelNameIndex is 1) and asks for a name. Any other entry that differs from
     * currentHomeName is saved as the configuration and loaded. Choosing the current home again
     * only closes the list.
     */
    @Override
    public void onItemClick(int position) {
        favorite_items_recycle_container.setVisibility(View.GONE);
        String selected = MeshHomeController.networkNames.get(position);
        Log.d("DDD", "item1 ... " + selected);
        if (position == MeshHomeController.menuAdapter.getItemCount() - 1) {
            mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
            currentHomeName = MeshHomeController.networkNames.get(position);
            deletingFlag = true;
            MeshHomeController.menuAdapter.setSelectedIndex(position);
            MeshHomeController.menuAdapter.notifyDataSetChanged();
            // With pendingReset and setResetting(true) set, other code can see that a reset is
            // under way; pendingHomeReset is left for onNameEntered to consume.
            if (MeshHomeController.panelNameIndex != 1) {
                MeshHomeController.pendingReset = true;
                viewModel.reset();
                MainActivity.autoScan.stop();
                viewModel.reloadNetwork();
                MeshHomeController.configName = getString(R.string.mesh_network_name);
                ModenControlCommands.meshNodeView.setResetting(true);
                pendingHomeReset = true;
            }
            showHomeNameDialog(MainActivity.nodeController.nextNetworkName());
        } else if (!currentHomeName.equals(selected)) {
            currentHomeName = selected;
            MainActivity.prefs.edit().putString("key_configuration_name", selected).apply();
            MeshHomeController.configName = selected;
            // Exceptions during the reload are printed only. The preference and configName written
            // above stay changed.
            try {
                if (MeshHomeController.panelNameIndex != 1) {
                    MeshHomeController.pendingReset = true;
                    viewModel.reset();
                    MainActivity.autoScan.stop();
                    ModenControlCommands.meshNodeView.setResetting(true);
                }
                viewModel.reloadNetwork();
                ((MainActivity) MainActivity.activity).loadPreferences();
                MeshHomeController.loadCurrentConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The final new-home entry cannot be deleted. For any other entry, its name is stored in
     * pendingDeleteName and a confirmation dialog opens; onConfirm or onCancel picks it up.
     */
    @Override
    public void onItemLongClick(int position) {
        favorite_items_recycle_container.setVisibility(View.GONE);
        if (position == MeshHomeController.networkNames.size() - 1) {
            return;
        }
        pendingDeleteName = MeshHomeController.networkNames.get(position);
        DialogFragmentConfirmToDo dialog = DialogFragmentConfirmToDo.newInstance(R.drawable.ic_trash, pendingDeleteName, getString(R.string.confirm_to_delete), false, position);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }
    
    /**
     * Tap on the switch-to-group grid. The index is lifted by the group count shifted left by 9,
     * the carousel and page move there, and the tap is replayed through onGroupTileClick, which
     * folds it back with a modulo.
     */
    @Override
    public void onGroupClick(int position) {
        Log.d("DDD", "onSwitchToGroupItemClick..." + position + ", " + MeshHomeController.groupPosition);
        mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
        position += (MeshHomeController.groups.size() << 9);
        groupRecycle.smoothScrollToPosition(position);
        nodeAdapter.showPage(position);
        onGroupTileClick(position);
    }
    
    /**
     * Only in normal mode, and only when no feature session is open. Nodes where isForcedMode is
     * false are refused. Otherwise the session opens for this position, with a query sent first,
     * or the dialog opened directly when panelNameIndex is 1.
     */
    @Override
    public void onNodeTileLongClick(int position) {
        if (ModenControlCommands.menuMode != 0)
            return;
        if (MainActivity.featureActive)
            return;

        NodeDisplayState node = MeshHomeController.nodes.get(position);
        if (!node.isForcedMode()) {
            String message = node.getName() + " " + getString(R.string.node_unconfigured_borken);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            MainActivity.speakIfEnabled(message);
            return;
        }
        MainActivity.featureActive = true;
        MainActivity.featurePosition = position;
        if (MeshHomeController.panelNameIndex != 1) {
            toggleNode(position, false);
        } else {
            MainActivity.nodeController.targetKind = 0;
            openExtraFeature(false, null);
        }
    }

    @Override
    public void onCancel(int position) {
        pendingNode = null;   // a cancelled reset or delete is forgotten, so no later confirmation carries it out
        pendingGroup = null;
        pendingDeleteName = null;
    }
    
    // -------- Group/Node Control --------
    
    private void toggleGroup(int position) {
        // Sends on/off with the opposite of the current state. On success it plays the icon
        // animation, announces the new state and only then flips checked. Member highlights, the
        // parent group and member states follow, and the grid redraws.
        MeshGroup meshGroup = MeshHomeController.groups.get(position);
        if (ModenControlCommands.sendGroupFade(meshGroup, 0, true, !meshGroup.isChecked())) {
            animateIcon(meshGroup);
            // Both texts are worked out from the state before the flip, so a group that was
            // checked is announced as off.
            String message = meshGroup.name + " " + context.getString(R.string.action_generic_on);
            if (meshGroup.isChecked()) {
                String message2 = meshGroup.name + " " + context.getString(R.string.action_generic_off);
                message = message2;
            }
            ToastHelper.show(meshGroup.name + " " + context.getString(meshGroup.isChecked() ? R.string.action_generic_off : R.string.action_generic_on), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
            MainActivity.speakIfEnabled(message);
            meshGroup.setChecked(!meshGroup.checked);
            applyNodeState(meshGroup);
            MainActivity.nodeController.updateParentGroup(meshGroup);
            MainActivity.nodeController.updateGroupMembers(meshGroup);
            nodeAdapter.notifyDataSetChanged();
        } else {
            String message = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
            MainActivity.speakIfEnabled(message);
        }
    }

    /**
     * Copies a group's state to the highlight of its members. A checked type 4 group uses its
     * display colour and a checked type 7 group its gradient colour. A checked group of any other
     * type tints the members only when the group's packed value is 0xFFFF. An unchecked group
     * clears highlights only for types 4 and 7, and other types leave the members unchanged.
     */
    private void applyNodeState(MeshGroup meshGroup) {
        if (meshGroup.isChecked()) {
            boolean footMode = meshGroup.meshNode.getPackedValue() == 0xFFFF;
            if (meshGroup.getType() == 4) {
                for (NodeDisplayState nds : meshGroup.getMembers())
                    nds.setHighlight(true, meshGroup.getDisplayColor());
            } else if (meshGroup.getType() == 7) {
                for (NodeDisplayState nds : meshGroup.getMembers())
                    nds.setHighlight(true, meshGroup.getGradientColor());
            } else {
                if (footMode) {
                    for (NodeDisplayState member : meshGroup.getMembers()) {
                        // In that case each member's own type picks a fixed colour: types 4 and 7
                        // get one each and any other type gets 0. The color > 0 test then turns
                        // the highlight on or off.
                        int color = member.getType();
                        if (color == 4)
                            color = 16777215;
                        else if (color == 7)
                            color = 6553800;
                        else
                            color = 0;
                        member.setHighlight(color > 0, color);
                    }
                } else {
                    for (NodeDisplayState member : meshGroup.getMembers()) {
                        member.setHighlight(false, 0);
                    }
                }
            }
        } else {
            if (meshGroup.getType() == 4) {
                for (NodeDisplayState nds : meshGroup.getMembers())
                    nds.setHighlight(false, 0);
            } else if (meshGroup.getType() == 7) {
                for (NodeDisplayState nds : meshGroup.getMembers())
                    nds.setHighlight(false, 0);
            }
        }
    }

    private void syncNodeList() {
        // The stored list is split on commas and the first field is skipped. The rest must be
        // decimal addresses, since parseInt throws on anything else. For example "x,3,17" gives
        // addresses 3 and 17, logged as 0003 and 0011. With the "AAA" default there is one field,
        // so activation is sent with false and no update starts.
        String syncList = MainActivity.prefs.getString(MainActivity.nodeController.nodeSyncKey, "AAA");
        String[] nodeList = syncList.split(",");
        if (nodeList.length == 1) {
            ModenControlCommands.sendActivation(false);
        } else {
            ModenControlCommands.sendActivation(true);
            List<Integer> addressBundle = new ArrayList<>();
            for(int i = 1; i < nodeList.length; i++) {
                int address = Integer.parseInt(nodeList[i]);
                addressBundle.add(address);
                Log.d("DDD", "gonna sync node..." + String.format("%04X", address));
            }

            MeshHomeController.progressIndicator.startUpdate(addressBundle);
        }
    }
    
    /**
     * Fades the group icon out over 200 ms and back in over 500 ms, chained through the first
     * animator's end callback. When the fade-in ends, the groups redraw and the carousel scrolls
     * to MeshHomeController.groupPosition.
     */
    private void animateIcon(MeshGroup meshGroup) {
        final ImageView avatarView = meshGroup.icon;
        final ObjectAnimator animatorTemp = ObjectAnimator.ofFloat(avatarView, "alpha", 1f, 0f);
        final ObjectAnimator animatorTemp2 = ObjectAnimator.ofFloat(avatarView, "alpha", 0f, 1f);
        animatorTemp.setInterpolator(new DecelerateInterpolator());
        animatorTemp.setDuration(200);
        animatorTemp2.setDuration(500);
        animatorTemp2.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorTemp.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatorTemp2.start();
            }
        });
        animatorTemp2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                groupAdapter.refreshView(); // update icon
                groupRecycle.smoothScrollToPosition(MeshHomeController.groupPosition);
            }

        });
        animatorTemp.start();
    }

    /**
     * Opens at most one name dialog, guarded by nameDialog. It cannot be cancelled, so it ends
     * only through onNameEntered or onNameCancel. The suggested name is prefilled.
     */
    private void showHomeNameDialog(String config) {
        if (nameDialog == null) {
            nameDialog = DialogFragmentName.newInstance(0, R.drawable.ic_house_color, getString(R.string.title_input_your_home_name),
                    config,
                    getString(R.string.action_continue), getString(R.string.action_exit), true);
            nameDialog.setCancelable(false);
            nameDialog.setTargetFragment(this, 0);
            nameDialog.show(getParentFragmentManager(), null);
        }
    }

    /**
     * Builds the switch-to-group grid with 3 or 4 columns, matching the node grid, and publishes
     * the title, page, indicator, progress bar and grid views to MeshHomeController, then
     * registers the button.
     */
    private void setupSwitchToGroup() {
        mSwitchToGroupRecycle.setLayoutManager(new GridLayoutManager(requireContext(), MainActivity.fourColumns ? 4 : 3));
        MeshHomeController.statusText = title_page;
        MeshHomeController.titleText = title_name;
        MeshHomeController.iconImage = title_feature_indicator;
        MeshHomeController.progressBar = main_scanning_bar;
        MeshHomeController.nodeList = mSwitchToGroupRecycle;
        MainActivity.nodeController.switchAdapter = new SwitchToGroupAdapter(false);
        mSwitchToGroupRecycle.setAdapter(MainActivity.nodeController.switchAdapter);
        MainActivity.nodeController.switchAdapter.setListener(this);
        switchToGroup_btn.setOnClickListener(view -> onSwitchToGroupClick(view));

        // The four tooltips are shown only when operation hints are on. The last one is modal and
        // centred over the node grid.
        if (!MainActivity.operationHints)
            return;

        Tooltip.Builder switchHint = new Tooltip.Builder(context);
        switchHint.anchorView(switchToGroup_btn);
        switchHint.text(R.string.switch_groups_views_shortcut);
        switchHint.gravity(Gravity.BOTTOM);
        switchHint.backgroundColor(ContextCompat.getColor(context, R.color.darkgreen));
        switchHint.arrowColor(ContextCompat.getColor(context, R.color.darkgreen));
        switchHint.textColor(ContextCompat.getColor(context, R.color.white));
        Tooltip switchTip = switchHint.build();
        switchTip.show();

        Tooltip.Builder newDeviceHint = new Tooltip.Builder(context);
        newDeviceHint.anchorView(action_new_device_icon);
        newDeviceHint.text(R.string.add_device_to_home);
        newDeviceHint.backgroundColor(ContextCompat.getColor(context, R.color.navy));
        newDeviceHint.arrowColor(ContextCompat.getColor(context, R.color.navy));
        newDeviceHint.textColor(ContextCompat.getColor(context, R.color.white));
        newDeviceHint.gravity(Gravity.BOTTOM);
        newDeviceHint.modal(false);
        Tooltip newDeviceTip = newDeviceHint.build();
        newDeviceTip.show();

        Tooltip.Builder optionHint = new Tooltip.Builder(context);
        optionHint.anchorView(action_option_icon);
        optionHint.text(R.string.main_more_features_text);
        optionHint.backgroundColor(ContextCompat.getColor(context, R.color.magenta));
        optionHint.arrowColor(ContextCompat.getColor(context, R.color.magenta));
        optionHint.textColor(ContextCompat.getColor(context, R.color.white));
        optionHint.gravity(Gravity.BOTTOM);
        optionHint.margin(TooltipUtils.dpToPx(50.f));
        optionHint.modal(false);
        Tooltip optionTip = optionHint.build();
        optionTip.show();

        Tooltip.Builder nodeHint = new Tooltip.Builder(context);
        nodeHint.anchorView(nodeRecycle);
        nodeHint.text(R.string.main_click_operation_text);
        nodeHint.backgroundColor(ContextCompat.getColor(context, R.color.navyblue));
        nodeHint.arrowColor(ContextCompat.getColor(context, R.color.navyblue));
        nodeHint.textColor(ContextCompat.getColor(context, R.color.white));
        nodeHint.gravity(Gravity.CENTER);
        nodeHint.showArrow(false);
        nodeHint.modal(true);
        Tooltip nodeTip = nodeHint.build();
        nodeTip.show();
    }

    /**
     * Ignored during progress. An open grid closes. A closed grid opens only when a real home is
     * selected, not the new-home entry; the carousel first moves to group 0, the group count
     * shifted left by 9.
     */
    private void onSwitchToGroupClick(View v) {
        if (MeshHomeController.progressIndicator.isVisible()) {
            return;
        }
        if (mSwitchToGroupRecycle.getVisibility() == View.VISIBLE)
            mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
        else if (MeshHomeController.menuAdapter.getSelectedIndex() != MeshHomeController.menuAdapter.getItemCount() - 1) {
            int groupPosition = MeshHomeController.groups.size() << 9;
            if (MeshHomeController.groups.size() == 1)
                groupPosition = 0;
            groupRecycle.smoothScrollToPosition(groupPosition);
            nodeAdapter.showPage(groupPosition);
            mSwitchToGroupRecycle.setVisibility(View.VISIBLE);
            MainActivity.nodeController.switchAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Normal-mode node tap. Nodes where isMarked is true get a status query (mode 10). Type 8
     * nodes get a fixed packed value and mode 9. Visible nodes toggle with mode 0 to the opposite
     * state. Other nodes are queried with mode 10 and keep their state. A forced-mode node blinks
     * whether or not the send was accepted.
     */
    private void checkNodeStatus(int position) {
        NodeDisplayState node = MeshHomeController.nodes.get(position);
        node.setHighlight(false, 0);
        String message;
        boolean result;
        if (node.isMarked()) {
            result = ModenControlCommands.sendNodeFade(node, 10, true, true);
            message = context.getString(R.string.action_status_check) + " " + node.getName();
        } else if (node.getType() == 8) {
            node.setPackedValue(0x3123456);
            result = ModenControlCommands.sendNodeFade(node, 9, true, true);
            message = getString(R.string.action_status_check) + " " + node.getName();
        } else {
            if (node.isVisible()) {
                result = ModenControlCommands.sendNodeFade(node, 0, true, !node.isChecked());
                // The announcement uses the state before the send, so a node that was on reads as
                // turning off.
                message = node.getName() + " " + (node.isChecked() ? context.getString(R.string.action_generic_off) : context.getString(R.string.action_generic_on));
            } else {
                result = ModenControlCommands.sendNodeFade(node, 10, true, node.isChecked());
                message = getString(R.string.action_status_check) + " " + node.getName();
            }
        }
        if (result) {
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        } else {
            message = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
        }
        if (node.isForcedMode())
            node.startBlink();
        MainActivity.speakIfEnabled(message);
    }
    
    /**
     * Picture dialog for a group or node; targetKind records which, and operationBusy blocks a
     * second dialog until a picture callback clears it.
     */
    public void openNodeSettings(int pos, boolean group) {
        if (operationBusy)
            return;
        operationBusy = true;
        MainActivity.nodeController.targetKind = group ? 1 : 0;
        androidx.fragment.app.DialogFragment dr = group ? PicSelectionDialog.newInstance(context.getString(R.string.title_timer_setting_mode), "", pos, MeshHomeController.groups.get(pos), null) :
                                          PicSelectionDialog.newInstance(context.getString(R.string.title_timer_setting_mode), "", pos, null, MeshHomeController.nodes.get(pos));
        dr.setTargetFragment(this, 0);
        dr.show(getParentFragmentManager(), null);
    }
    
    /**
     * Timer dialog for the node at MainActivity.timerPosition, which stampNow sets just before
     * calling this.
     */
    public void openTimerSetting() {
        final int pos = MainActivity.timerPosition;
        final NodeDisplayState node = MeshHomeController.nodes.get(pos);

        TimerSettingDialog dialog = TimerSettingDialog.newInstance(context.getString(R.string.title_timer_setting_mode), "", pos, null, node);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Clears the busy flag and starts the image picker when imageMode asks for it. The element's
     * packed value is then written back as its colour, and the mesh controller is updated only if
     * the two differ. A backup is requested in either case.
     */
    @Override
    public void onPicSelectionConfirmed(int position, boolean imageMode, int type, int shotMode) {
        operationBusy = false;
        if (imageMode)
            openPictureChooser(position, type, shotMode);
        if (MainActivity.nodeController.targetKind == 1) {
            MeshGroup g = MeshHomeController.groups.get(position);
            if (g.meshNode.getColor() != g.getPackedValue()) {
                g.meshNode.setColor(g.getPackedValue());
                viewModel.getMeshRepository().getMeshController().updateGroup(g.getMeshNode());
            }
        } else {
            NodeDisplayState n = MeshHomeController.nodes.get(position);
            if (n.node.getColor() != n.getPackedValue()) {
                n.node.setColor(n.getPackedValue());
                viewModel.getMeshRepository().getMeshController().updateNode(n.getNode());
            }
        }
        MeshHomeController.requestBackup();
    }

    @Override
    public void onPicSelectionCanceled() {
        operationBusy = false;
    }

    /**
     * Saves the position and source mode for onActivityResult and the save methods. shotMode 1
     * opens the document picker with request code 1234; any other value opens the camera with
     * 35073. activityDepth goes up either way.
     */
    public void openPictureChooser(int position, int srcMode, int shotMode) {
        MainActivity.nodeController.picturePosition = position;
        MainActivity.nodeController.pictureMode = srcMode;
        if (shotMode == 1) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            String path = String.valueOf(requireContext().getExternalFilesDir(null)) + File.separator + "Node" + File.separator;
            Uri myUri = Uri.parse(path);
            intent.setDataAndType(myUri, "*/*");
            MainActivity.activityDepth++;
            startActivityForResult(intent, 1234);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, 35073);
            MainActivity.activityDepth++;
        }
    }
    
    /**
     * Clears the guard so onNewDeviceClick can open another password dialog, then hands the
     * outcome to MeshHomeController.
     */
    @Override
    public void onPasswordChecked(int keyCode, boolean failed) {
        passwordDialog = null;
        MeshHomeController.applyPasswordResult(keyCode, failed);
    }

    /**
     * Requires password to parse as a decimal int when not cancelled, since parseInt throws
     * otherwise. Type 0 targets a node: the PIN is sent with bit 24 set when the node is off, so
     * PIN 1234 on an off node gives 16777216 + 1234 = 16778450. Type 1 targets a member of the
     * first group, with bit 25 set (1234 gives 33555666). Every path clears pinDialogShown.
     */
    @Override
    public void onPasswordResult(int position, int type, boolean cancelEvent, String password) {
        NodeDisplayState target;
        if (!cancelEvent && type != -1) {
            int attachedPin = Integer.parseInt(password);
            if (type == 0) {
                target = MeshHomeController.nodes.get(position);
                target.setPackedValue(attachedPin | ((target.checked ? 0 : 1) << 24));
                ModenControlCommands.sendNodeFade(target, 9, true, target.checked);
                String message = target.getName() + " " + context.getString(target.isChecked() ? R.string.action_lock_on : R.string.action_generic_on);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(message);
            } else if(type == 1) {
                target = MeshHomeController.groups.get(0).getMembers().get(position);
                target.setPackedValue(attachedPin | (1 << 25));
                ModenControlCommands.sendNodeFade(target, 9, true, target.checked);
            }
            MainActivity.pinDialogShown = false;
        } else
            MainActivity.pinDialogShown = false;
    }

    /**
     * Timer dialog result. global sends mode -1 and the other case sends mode 1, each with the
     * element's current on/off state. Groups also get a success toast and announcement, while
     * nodes return silently.
     */
    @Override
    public void onTimerSet(int position, boolean global) {
        if (global) {
            if (MainActivity.nodeController.targetKind != 1) {
                NodeDisplayState nds = MeshHomeController.nodes.get(position);
                ModenControlCommands.sendNodeFade(nds, -1, true, nds.isChecked());
                return;
            }
            final MeshGroup mixedElement = MeshHomeController.groups.get(position);
            ModenControlCommands.sendGroupFade(mixedElement, -1, true, mixedElement.isChecked());
            String message = mixedElement.getName() + " " + context.getString(R.string.operation_success);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled(message);
            return;
        }
        if (MainActivity.nodeController.targetKind != 1) {
            NodeDisplayState nds = MeshHomeController.nodes.get(position);
            ModenControlCommands.sendNodeFade(nds, 1, true, nds.isChecked());
            return;
        }
        final MeshGroup mixedElement = MeshHomeController.groups.get(position);
        ModenControlCommands.sendGroupFade(mixedElement, 1, true, mixedElement.isChecked());
        String message = mixedElement.getName() + " " + context.getString(R.string.operation_success);
        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        MainActivity.speakIfEnabled(message);
    }

    /**
     * Opens the feature dialog for the group or node at MainActivity.featurePosition, chosen by
     * element type, and records it as featureGroup or featureNode. Types without a case return
     * before a dialog is shown.
     */
    public void openExtraFeature(boolean groupMode, byte[] extraData) {
        MainActivity.featureActive = true;
        final int pos = MainActivity.featurePosition;
        androidx.fragment.app.DialogFragment f;
        if (groupMode) {
            final MeshGroup g = MeshHomeController.groups.get(pos);
            MainActivity.featureGroup = g;
            final int type = g.getType();
                switch (type) {        // Group
                    case 4:     // RGB
                        f = DialogExtraFeaturedRGB.newInstance("", "", pos, g, null);
                        break;
                    case 5:     // Multi-purpose
                        f = ExtraFeaturedMultiPurpose.newInstance("", "", pos, g, null, extraData);
                        break;
                    case 6:     // Switch
                        f = DialogExtraFeaturedSwitch.newInstance("", "", pos, g, null, extraData);
                        break;
                    case 7:
                        f = ColorTempSceneDialog.newInstance("", "", pos, g, null);
                        break;
                    case 10:
                        f = ExtraFeaturedFan.newInstance("", "", pos, g, null, extraData);
                        break;
                    case 13:
                        f = ExtraFeaturedCurtain.newInstance("", "", pos, g, null, extraData);
                        break;
                    default:
                        return;
                }

        } else {
            final NodeDisplayState cc = MeshHomeController.nodes.get(pos);
            MainActivity.featureNode = cc;
                switch (cc.getType()) {
                    case 4:         // RGB
                        f = DialogExtraFeaturedRGB.newInstance("", "", pos, null, cc);
                        break;
                    case 5:         // Multi-purpose
                        f = ExtraFeaturedMultiPurpose.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 6:         // Switch
                        f = DialogExtraFeaturedSwitch.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 7:
                        f = ColorTempSceneDialog.newInstance("", "", pos, null, cc);
                        break;
                    case 8:
                        MainActivity.featureNode = null;
                        MainActivity.featureActive = false;
                        // Type 8 nodes end the session at once: their level steps through 0 to 3
                        // and wraps, so level 3 becomes 0, and the detail dialog opens instead.
                        cc.level = (cc.level + 1) % 4;
                        showNodeDetail(pos, 0);
                        return;
                    case 9:     // IR
                        f = ExtraFeaturedIR.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 10:    // Fan
                        f = ExtraFeaturedFan.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 11:    // AC
                        f = ExtraFeaturedAC.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 12:    // TV
                        f = ExtraFeaturedTV.newInstance("", "", pos, null, cc, extraData);
                        break;
                    case 13:    // Curtain
                        f = ExtraFeaturedCurtain.newInstance("", "", pos, null, cc, extraData);
                        break;
                    default:
                        return;
                }
        }

        // The chosen dialog reports back through the matching listener on this fragment, for
        // example onSceneConfirmed or onSceneCancelled.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), null);
    }

    /**
     * Stores the chosen element in pendingGroup or pendingNode and asks for confirmation; nothing
     * is sent until onConfirm, and onCancel discards the choice.
     */
    public void confirmResetNode(int pos, boolean groupMode) {
        final MeshNode device;
        MainActivity.nodeController.targetKind = groupMode ? 1 : 0;
        if (groupMode) {
            final MeshGroup g = MeshHomeController.groups.get(pos);
            device = g;
            pendingGroup = g;
        } else {
            final NodeDisplayState cc = MeshHomeController.nodes.get(pos);
            device = cc;
            pendingNode = cc;
        }
        DialogFragmentConfirmToDo dialog = DialogFragmentConfirmToDo.newInstance(R.drawable.ic_trash, device.getName(), getString(R.string.reset_node_rationale), false, pos);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Sets packed value and address 1 on the element to mark the current time, then sends it with
     * mode 2. Nodes open the timer dialog instead when panelNameIndex is 1.
     * MainActivity.timerPosition is updated for openTimerSetting.
     */
    public void stampNow(int position, boolean forGroup) {
        MainActivity.timerPosition = position;
        Calendar now = Calendar.getInstance();
        final int y = now.get(Calendar.YEAR);
        final int m = now.get(Calendar.MONTH);
        final int d = now.get(Calendar.DAY_OF_MONTH);
        final int h = now.get(Calendar.HOUR_OF_DAY);
        // Bits 0–5 hold the minute, 6–10 the hour, 11–15 the day, 16–19 the zero-based Calendar
        // month and 20 upward the year, so no fields overlap. For example, hour 13 and minute 5
        // fill the low bits with 13 × 64 + 5 = 837.
        int nowValue = now.get(Calendar.MINUTE) | (y << 20 | (m << 16) | ((d << 11) | (h << 6)));
        MainActivity.nodeController.targetKind = (forGroup ? 1 : 0);
        if (forGroup) {
            MeshGroup g = MeshHomeController.groups.get(position);
            g.setPackedValue(nowValue);
            g.setAddress(1);
            ModenControlCommands.sendGroupFade(g, 2, true, g.isChecked());
        } else {
            NodeDisplayState cc = MeshHomeController.nodes.get(position);
            cc.setAddress(1);
            cc.setPackedValue(nowValue);
            if (MeshHomeController.panelNameIndex != 1)
                ModenControlCommands.sendNodeFade(cc, 2, true, cc.isChecked());
            else
                openTimerSetting();
        }
    }

    /**
     * Timer-mode entry point. Type 8 elements are refused with the security message. Groups are
     * time-stamped and then get the timer dialog here; nodes only get stampNow, which sends or
     * opens the dialog itself.
     */
    public void selectNode(int pos, boolean forGroup) {
        MainActivity.nodeController.targetKind = (forGroup ? 1 : 0);
        if (forGroup) {
            MeshGroup g = MeshHomeController.groups.get(pos);
            if (g.getType() == 8) {
                String message = getString(R.string.mesg_security_issue_on_alarm);
                MainActivity.speakIfEnabled(message);
                ToastHelper.show(getString(R.string.mesg_security_issue_on_alarm), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                return;
            }
            stampNow(pos, true);
            TimerSettingDialog dialog = TimerSettingDialog.newInstance(context.getString(R.string.title_timer_setting_mode), "", pos, g, null);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), null);
        } else {
            NodeDisplayState cc = MeshHomeController.nodes.get(pos);
            if (cc.getType() == 8) {
                String message = getString(R.string.mesg_security_issue_on_alarm);
                MainActivity.speakIfEnabled(message);
                ToastHelper.show(getString(R.string.mesg_security_issue_on_alarm), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                return;
            }
            stampNow(pos, false);
        }
    }

    /**
     * Does nothing while MeshHomeController.lastSourceAddress is -1. Groups are refused in mode 8,
     * and nodes in mode 8 need API level 21 or higher. The dialog receives the current menu mode
     * and is published as MainActivity.otaDialog, which onDialogCancel clears.
     */
    public void openOtaDialog(int pos, boolean forGroup) {
        if(MeshHomeController.lastSourceAddress == -1)
            return;
        MainActivity.nodeController.targetKind = (forGroup ? 1 : 0);

        DialogOTA f;

        if (forGroup) {
            MeshGroup group = MeshHomeController.groups.get(pos);
            if(ModenControlCommands.menuMode == 8) {
                String message = group.getName() + " " + getString(R.string.group_no_support);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                MainActivity.speakIfEnabled(message);
                return;
            }
            f = DialogOTA.newTargetInstance(context.getString(R.string.title_timer_setting_mode), "", pos, group, null, ModenControlCommands.menuMode);
        } else {
            if (ModenControlCommands.menuMode == 8 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                String message = getString(R.string.feature_no_support);
                ToastHelper.show(getString(R.string.feature_no_support), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                MainActivity.speakIfEnabled(message);
                return;
            }
            NodeDisplayState node = MeshHomeController.nodes.get(pos);
            f = DialogOTA.newTargetInstance(context.getString(R.string.title_timer_setting_mode), "", pos, null, node, ModenControlCommands.menuMode);
        }
        MainActivity.otaDialog = f;

        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), null);
    }

    public void openParamSetting(int pos, boolean forGroup) {
        androidx.fragment.app.DialogFragment f;
        MainActivity.nodeController.targetKind = (forGroup ? 1 : 0);
        if (forGroup)
            f = DialogParamSetting.newInstance(MeshHomeController.groups.get(pos).getName(), "", pos, MeshHomeController.groups.get(pos), null);
        else
            f = DialogParamSetting.newInstance(MeshHomeController.nodes.get(pos).getName(), "", pos, null, MeshHomeController.nodes.get(pos));
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), null);
    }

    /**
     * Cancelling OTA stops the next chunk, drops the firmware and forgets the published dialog.
     */
    @Override
    public void onDialogCancel() {
        ModenControlCommands.otaUpdater.cancelNext();
        ModenControlCommands.otaUpdater.setFirmware(null);
        MainActivity.otaDialog = null;
    }
    
    /**
     * Fills pendingChunks by pushing from getVersion() − 1 down to 0, so with last-in-first-out
     * pushes chunk 0 ends on top; a version of 3 pushes 2, 1, 0. The target group's members or the
     * single node get model id 0xF0. Vendor command 15 carries the multiSelect flag, and then the
     * timer starts and the first chunk goes out.
     */
    @Override
    public void onFirmwareSelected(int position, String ver) {
        
        ModenControlCommands.otaUpdater.pendingChunks.clear();
        for (int i = ModenControlCommands.otaUpdater.getVersion() - 1; i >= 0; i--) {
            ModenControlCommands.otaUpdater.pendingChunks.push(i);
        }
        if (MainActivity.nodeController.targetKind == 1) {
            ModenControlCommands.otaUpdater.group = MeshHomeController.groups.get(position);
            for (NodeDisplayState nds : ModenControlCommands.otaUpdater.group.getMembers())
                nds.setModelId(0xF0);
            // Only one of group and singleNode stays set, which tells the updater whether the run
            // targets a group or one node.
            ModenControlCommands.otaUpdater.singleNode = null;
            ModenControlCommands.sendGroupVendorCommand(ModenControlCommands.otaUpdater.group,
                                                  15, (multiSelect ? 1 : 0));
        } else {
            ModenControlCommands.otaUpdater.singleNode = MeshHomeController.nodes.get(position);
            ModenControlCommands.otaUpdater.singleNode.setModelId(0xF0);
            ModenControlCommands.otaUpdater.group = null;
            ModenControlCommands.sendNodeVendorCommand(ModenControlCommands.otaUpdater.singleNode, 15, (multiSelect ? 1 : 0));
        }
        MainActivity.dataStore.startTimer();
        ModenControlCommands.otaUpdater.sendNextChunk();
        
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("DDD", "You Clicked : " + item.getTitle());
        switch (item.getItemId()) {
            case R.id.action_feature_intro: {
                DialogAbout dialog = DialogAbout.newInstance(getString(R.string.mesg_title_operation_hint), "");
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), null);
                return true;
            }
            case R.id.action_grid: {
                // The assignment inside the condition flips fourColumns first, so the icon,
                // highlight, check state and both grids follow the new value.
                item.setIcon((MainActivity.fourColumns = !MainActivity.fourColumns) ? R.drawable.ic_square_grid_2x2_on : R.drawable.ic_square_grid_2x2_off);
                setItemHighlight(gridItem, MainActivity.fourColumns);
                gridItem.setChecked(MainActivity.fourColumns);
                nodeRecycle.setLayoutManager(new GridLayoutManager(requireContext(), MainActivity.fourColumns ? 4 : 3));
                mSwitchToGroupRecycle.setLayoutManager(new GridLayoutManager(requireContext(), MainActivity.fourColumns ? 4 : 3));
                nodeAdapter.notifyDataSetChanged();
                return true;
            }
            case R.id.action_timer_mode: {
                toggleMode(1);
                String message = getString(modeFlags[1] ? R.string.message_enable_alarm : R.string.message_disable_alarm);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                MainActivity.speakIfEnabled(message);
                return true;
            }
            case R.id.action_reset_node: {
                if (MeshHomeController.panelNameIndex == 1) {
                    showRemoteNotSupported();
                    return true;
                }
                toggleMode(4);
                String message = getString(modeFlags[4] ? R.string.message_enter_reset_mode : R.string.message_leave_reset_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                MainActivity.speakIfEnabled(message);
                return true;
            }
            
            case R.id.action_ota_node: {
                if (MeshHomeController.panelNameIndex == 1) {
                    showRemoteNotSupported();
                    return true;
                }
                toggleMode(3);
                String message = getString(modeFlags[3] ? R.string.message_enter_ota_mode : R.string.message_leave_ota_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                MainActivity.speakIfEnabled(message);
                // multiSelect is changed only on entering a mode. Leaving OTA node mode keeps its
                // last value.
                if (modeFlags[3])
                    multiSelect = false;
                return true;
            }
            case R.id.action_ota_force: {
                toggleMode(5);
                String message = getString(modeFlags[5] ? R.string.message_enter_ota_forced_mode : R.string.message_leave_ota_forced_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                MainActivity.speakIfEnabled(message);
                if (modeFlags[5])
                    multiSelect = true;
                return true;
            }
            case R.id.action_ota_p2p: {
                if (MeshHomeController.panelNameIndex == 1) {
                    showRemoteNotSupported();
                    return true;
                }
                toggleMode(8);
                String message = getString(modeFlags[8] ? R.string.message_enter_ota_p2p_mode : R.string.message_leave_ota_p2p_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                MainActivity.speakIfEnabled(message);
                if (modeFlags[8])
                    multiSelect = true;
                return true;
            }
            case R.id.action_pic_mode: {
                toggleMode(2);
                String message = getString(modeFlags[2] ? R.string.message_enable_picture : R.string.message_disable_picture_selection);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                MainActivity.speakIfEnabled(message);
                return true;
            }
            case R.id.action_param_setting:
                toggleMode(6);
                String message = getString(modeFlags[6] ? R.string.message_enter_param_setting_mode : R.string.message_leave_param_setting_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                MainActivity.speakIfEnabled(message);
                return true;
        }
        
        return false;
    }
    
    /**
     * Drags the voice button within the clamp bounds and consumes each down, move and up event. An
     * up event that moved at most 15 pixels on both axes counts as a tap and starts speech input
     * with request code 5678.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                // The offset from the finger to the view's position is kept, so that later moves
                // shift the view by the finger's travel instead of snapping its corner to the
                // finger.
                touchOffsetX = v.getX() - touchDownX;
                touchOffsetY = v.getY() - touchDownY;
            break;
        
            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX() + touchOffsetX;
                float newY = event.getRawY() + touchOffsetY;
                
                if (newX > maxX) {
                    newX = maxX;
                }
                if (newX < minX) {
                    newX = minX;
                }
                
                if (newY > maxY) {
                    newY = maxY;
                }
                if (newY < minY) {
                    newY = minY;
                }
                
                v.setX(newX);
                v.setY(newY);
            
                break;
            case MotionEvent.ACTION_UP: {
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                
                if (!(Math.abs(touchDownX - currentX) > 15f) &&
                    !(Math.abs(touchDownY - currentY) > 15f)) {
                    Intent intent;
                    // When localeVariant() is 0, the system recognizer is used, and the tap is
                    // refused with a spoken message if no activity can handle that intent. Any
                    // other value opens ChinaVoiceActivity instead.
                    if (MainActivity.localeVariant() == 0) {
                        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
                        int listening = context.getPackageManager().queryIntentActivities(intent, 0).size();
                        if (listening <= 0) {
                            MainActivity.speakIfEnabled(getString(R.string.feature_voice_not_support));
                            return true;
                        }
                    } else {
                        intent = new Intent(context, ChinaVoiceActivity.class);
                    }

                    startActivityForResult(intent, 5678);
                }
                break;
            }
            // Other actions, such as a cancel, return false without changing anything.
            default:
                return false;
        }
        
        return true;
    }

    /**
     * Recolours the whole title with a span, amber when selected and grey otherwise. parseColor
     * accepts both the eight-digit and six-digit hex forms used here.
     */
    private void setItemHighlight(MenuItem item, boolean selected) {
        SpannableString s = new SpannableString(item.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.parseColor(selected ? "#FFFFCC33" : "#AAABAF")), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(s);
    }

    /**
     * When panelNameIndex is not 1 and the link is up, the status redraws. When
     * MainActivity.resumeFlag differs from wasConnected, it is copied over and the connection
     * count grows, and the method returns on the first connection ever. When the link is down, a
     * reconnect scan may start and the Bluetooth-off icon is set. When panelNameIndex is 1, the
     * Wi‑Fi icon follows MainActivity.connected.
     */
    public void updateConnectionIcon() {
        if (MeshHomeController.panelNameIndex != 1) {
            int count = ModenControlCommands.nodesByAddress.size();
            Boolean isConnected = viewModel.getConnectionState().getValue();
            if (isConnected != null && isConnected) {
                ModenControlCommands.meshNodeView.refreshStatus();
                if (MainActivity.resumeFlag != MainActivity.wasConnected) {
                    MainActivity.resumeFlag = MainActivity.wasConnected;
                    ModenControlCommands.connectionCount++;
                    if (!ModenControlCommands.connectedOnce) {
                        ModenControlCommands.connectedOnce = true;
                        return;
                    }
                }
            } else {
                MainActivity.resumeFlag = false;
                // A scan restarts only when no backup is awaited, some nodes are known and no
                // reset is pending. After at least one earlier connection, a positive cooldown
                // stops the scan and starts the countdown timer before autoScan.start() runs.
                if (!MainActivity.waitingForBackup && count > 0 && !MeshHomeController.pendingReset) {
                    if (ModenControlCommands.connectionCount > 0) {
                        MainActivity.scanCooldown = ModenControlCommands.getScanCooldown(context);
                        ModenControlCommands.coolingDown = (MainActivity.scanCooldown > 0);
                        if (ModenControlCommands.coolingDown) {
                            MainActivity.autoScan.stop();
                            ModenControlCommands.meshNodeView.startTimer(MainActivity.scanCooldown, false);
                        }
                    }
                    MainActivity.autoScan.start();
                }
                bluetooth_status_icon.setImageResource(R.drawable.ic_ble_24_off);
                return;
            }
        } else {
            if (MainActivity.connected)
                bluetooth_status_icon.setImageResource(R.drawable.ic_wifi_24_on);
            else
                bluetooth_status_icon.setImageResource(R.drawable.ic_wifi_24_off);
        }
    }

    /**
     * Info-style confirmation with position -1; unlike the other confirmations it is shown without
     * a target fragment.
     */
    public void showConfirmDialog(String title, String message) {
        DialogFragmentConfirmToDo.newInstance(R.drawable.info, title, message, true, -1).show(getParentFragmentManager(), null);
    }

    /**
     * Applies changed settings again: voice button visibility, status line visibility, both
     * adapters and a rebuilt option menu. The rebuilt menu also returns the screen to normal mode.
     */
    public void refreshViews() {
        voiceFab.setVisibility(MainActivity.voiceIn ? View.VISIBLE : View.GONE);
        Log.d("DDD", "updateStatus = " + MainActivity.activityDepth);
        MainActivity.statusText.setVisibility(!MainActivity.autoNotify ? View.INVISIBLE : View.VISIBLE);
        nodeAdapter.notifyDataSetChanged();
        groupAdapter.refreshView();
        setupOptionMenu();
    }
    
    /**
     * Checks the typed home name. If it differs from configName, or deletingFlag is set, it is
     * accepted only when indexOfNetwork returns the last menu index; every node is then removed
     * from the mesh controller. If the name equals configName and no delete is pending, it is
     * accepted as is. An accepted name renames the network and resets it, full when
     * pendingHomeReset was set. A rejected name reopens the dialog with a new suggestion.
     */
    @Override
    public void onNameEntered(String name) {
        nameDialog = null;
        boolean ret = false;
        if (!name.equals(MeshHomeController.configName) || deletingFlag) {
            if (MeshHomeController.indexOfNetwork(name) != MeshHomeController.menuAdapter.getItemCount() - 1) {
                ret = false;
            } else {
                deletingFlag = false;
                // Runs only in the accepting case, so the old network's nodes are removed from the
                // mesh controller before the network is renamed and reset.
                for (NodeDisplayState nds : MeshHomeController.nodes)
                    viewModel.getMeshRepository().getMeshController().removeNode(nds.node);
                Log.d("DDD.afterdel", viewModel.getMeshRepository().getMeshController().describeNodes());
                ret = true;
            }
        } else
            ret = true;

        if (ret) {
            viewModel.getMeshRepository().setNetworkName(name);
            // pendingHomeReset is consumed here, so a later rename through this method resets with
            // false unless the new-home flow sets it again.
            if(pendingHomeReset) {
                pendingHomeReset = false;
                MeshHomeController.resetNetwork(true);
            } else
                MeshHomeController.resetNetwork(false);
        } else
            showHomeNameDialog(MainActivity.nodeController.nextNetworkName());
    }
}
