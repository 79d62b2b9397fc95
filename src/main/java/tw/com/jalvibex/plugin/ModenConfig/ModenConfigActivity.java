/*
 * Runs the screen for editing a mesh lighting network: a horizontal, repeating carousel of groups
 * over a grid of the nodes in the selected group, plus dialogs to add, configure and delete both.
 * Mesh data is loaded from the JSON file named in the launching intent into the static meshData,
 * and saved back to that file when the user leaves. To provision a node, the app picks a device
 * through DeviceListActivity, builds the node's provisioning bytes, then sends them over
 * Bluetooth. Below API 21 this goes through a bound ProvisionService that reports back by local
 * broadcasts; from API 21 it goes through MeshBleManager callbacks. A successful send flags the
 * node in shared preferences and moves it out of the active node list.
 */
package tw.com.jalvibex.plugin.ModenConfig;

import androidx.core.content.ContextCompat;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Objects;

import no.nordicsemi.android.ble.ConnectRequest;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenConfig.Adapter.ModenGroupAdapter;
import tw.com.jalvibex.plugin.ModenConfig.Adapter.ModenNodeAdapter;
import tw.com.jalvibex.plugin.ModenConfig.Dialog.DialogFragmentHelp;
import tw.com.jalvibex.plugin.ModenConfig.Dialog.DialogGroupConfig;
import tw.com.jalvibex.plugin.ModenConfig.Dialog.DialogNodeConfig;
import tw.com.jalvibex.plugin.ModenConfig.Dialog.DialogNodeToGroupConfig;
import tw.com.jalvibex.plugin.ModenControl.Adapter.SwitchToGroupAdapter;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogOTA;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.MyScanner.DeviceListActivity;
import tw.com.jalvibex.plugin.utils.MyScanner.GattResult;
import tw.com.jalvibex.plugin.utils.MyScanner.ProvisionService;
import tw.com.jalvibex.plugin.utils.MyScanner.ble.MeshBleManager;
import tw.com.jalvibex.plugin.utils.MyScanner.ble.ScannerCallback;
import tw.com.jalvibex.plugin.utils.Widget.CenterZoomLayoutManager;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;
import tw.com.jalvibex.plugin.utils.Widget.tooltip.Tooltip;

/**
 * Acts as the listener for every adapter and dialog it opens, and as the GATT callback for
 * MeshBleManager, so most of its state is shared between UI callbacks and Bluetooth results.
 */
@SuppressLint("NonConstantResourceId")
public class ModenConfigActivity extends AppCompatActivity implements
        View.OnTouchListener,
        ModenGroupAdapter.GroupActionListener,
        DialogNodeToGroupConfig.GroupResultListener,
        ModenNodeAdapter.NodeActionListener,
        DialogNodeConfig.ConfigResultListener,
        DialogFragmentConfirmToDo.ConfirmListener,
        DialogFragmentHelp.OnHelpConfirmListener,
        DialogOTA.OtaListener,
        ScannerCallback,
        SwitchToGroupAdapter.GroupSelectListener,
        DialogGroupConfig.OnGroupResultListener
{
    @BindView(R.id.add_group_or_node)
    View add_group_or_node;
    @BindView(R.id.image_waiting_view)
    ImageView image_waiting_view;

    /**
     * Offset from the touch point to the dragged view's corner, recorded on ACTION_DOWN so the
     * view keeps its grip point while moving.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Address of the device chosen in the picker; reset to empty before each result is read, and
     * connectRunnable does nothing while it is empty.
     */
    private String deviceAddress;
    /**
     * Path of the mesh JSON passed in by the caller; it is imported on create and overwritten on
     * the first back press.
     */
    private String jsonPath;
    private ModenGroupAdapter groupAdapter;
    private ModenNodeAdapter nodeAdapter;
    /**
     * Passed to meshData.initialize when an imported file has no nodes.
     */
    private boolean resetKey;
    /**
     * Position in the group carousel, not a group index: callers take it modulo the group count to
     * find the group.
     */
    private int selectedGroupPos;
    private CenterZoomLayoutManager groupLayoutManager;

    @BindView(R.id.switchToGroupRecycle)
    RecyclerView mSwitchToGroupRecycle;
    @BindView(R.id.recycler_view_groups)
    RecyclerView recycler_view_groups;
    @BindView(R.id.recycler_view_nodes)
    RecyclerView recycler_view_nodes;
    @BindView(R.id.node_add_btn)
    ImageButton node_add_btn;
    @BindView(R.id.switchToGroup_btn)
    LinearLayout switchToGroup_btn;
    @BindView(R.id.title_page)
    TextView title_page;
    @BindView(R.id.title_name)
    TextView title_name;
    @BindView(R.id.title_feature_indicator)
    ImageView title_feature_indicator;

    @BindView(R.id.toastView)
    View toastView;
    /**
     * Bounds for dragging the floating add control, set at the end of onCreate.
     */
    private float minY;
    private float minX;
    /**
     * Static so the node being provisioned survives while DeviceListActivity runs, and can be read
     * by broadcast and BLE callbacks.
     */
    private static volatile String pendingNodeName = "";
    private static volatile MeshConfig.Node pendingNode;
    /**
     * Provisioning payload built in onActivityResult and written to the device once the link is
     * ready, by either Bluetooth path.
     */
    private static volatile byte[] provisionData;
    /**
     * Tracks whether the GATT-ready signal has already been acted on, so the payload goes out once
     * per connection.
     */
    private boolean isGattReady;

    private float maxX;
    private float maxY;
    private BroadcastReceiver gattReceiver;
    /**
     * Guards against binding ProvisionService twice and tells onDestroy whether there is anything
     * to unbind.
     */
    static boolean isGattServiceBound = false;
    /**
     * Replaced with a new MeshConfig on every onCreate; other classes reach the network through
     * this field.
     */
    @SuppressLint("StaticFieldLeak")
    public static MeshConfig meshData;
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Hides the spinner and stops its animation; waitingDrawable must already exist, which
     * setupWaitingView ensures at the end of onCreate.
     */
    public void hideWaiting(){
        image_waiting_view.setVisibility(View.INVISIBLE);
        waitingDrawable.stop();
    }

    private static ProvisionService provisionService;
    private AudioManager audioManager;
    public static AppCompatActivity activeInstance;
    public static MeshBleManager bleManager;
    /**
     * Counts device pickers still open; onStop uses it to tell a picker launch apart from the user
     * leaving the screen.
     */
    public static int activeRequestCount;
    /**
     * Set by the first back press or by onStop; on the next back press it switches from saving the
     * JSON to exporting the archive.
     */
    private boolean isExiting = false;

    /**
     * At most one of these two is non-null while a delete confirmation is open; onConfirm reads
     * whichever is set and onCancel clears both.
     */
    private MeshConfig.Node pendingDeleteNode = null;
    private MeshConfig.Group pendingDeleteGroup = null;
    /**
     * Set by the legacy service's connect and disconnect broadcasts.
     */
    public static boolean isSelectingDevice;
    /**
     * True from the start of a device pick until its result arrives; while true,
     * onNodeConfigResult does not open the group picker.
     */
    private boolean isAwaitingDevice = false;
    /**
     * Bound to the thread that constructs the activity, the main thread, so delayed connects run
     * on the UI thread.
     */
    private final Handler handler;
    /**
     * Stop a second tap from stacking a second config dialog; each is cleared when its dialog
     * reports back.
     */
    private boolean isGroupClickBusy;
    private boolean isNodeClickBusy;
    private ServiceConnection gattServiceConnection;
    private Observer<Boolean> gattReadyObserver;
    private loading.drawable.SpinnerDrawable waitingDrawable;

    private Vibrator vibrator;

    /**
     * Posted 500 ms after a device is chosen. Below API 21 it connects through ProvisionService;
     * otherwise it connects through MeshBleManager.
     */
    private final Runnable connectRunnable;

    /**
     * Looper.myLooper is non-null here because activities are constructed on the main thread;
     * requireNonNull turns any other case into an immediate failure.
     */
    public ModenConfigActivity() {
        Looper looper = Looper.myLooper();
        Objects.requireNonNull(looper);
        this.handler = new Handler(looper);
        this.isGroupClickBusy = false;
        this.isNodeClickBusy = false;
        this.connectRunnable = new Runnable() {
            @Override
            public void run() {
                // Skips the connect when the picker returned no usable address.
                if (ModenConfigActivity.this.deviceAddress.length() > 0) {
                    if (Build.VERSION.SDK_INT < 21) {
                        provisionService.connect(ModenConfigActivity.this.deviceAddress);
                        ModenConfigActivity.this.showWaiting();
                    } else {
                        ModenConfigActivity.this.connectToDevice();
                    }
                }
                // Drops any other pending post of this same runnable so a quick second pick cannot
                // connect twice.
                ModenConfigActivity.this.handler.removeCallbacks(ModenConfigActivity.this.connectRunnable);
            }
        };
    }

    /**
     * Adds a node to the group now centred in the carousel; e.g. with 3 groups and position 1537,
     * 1537 % 3 = 1 picks the second group.
     */
    @SuppressLint("DefaultLocale")
    private void addNodeToCurrentGroup(MeshConfig.Node node) {
        MeshConfig mesh = meshData;
        mesh.addNode(node, this.selectedGroupPos % mesh.getGroups().size());
        // Re-selecting the group rebuilds the node grid so the new node shows up.
        this.nodeAdapter.selectGroup(this.selectedGroupPos);
        this.recycler_view_nodes.scrollToPosition(meshData.getNodes().size() - 1);
    }

    /**
     * Replaces the action bar title with a white, left-aligned TextView; with no action bar, the
     * view is built and then dropped.
     */
    private void setupToolbarTitle() {
        ActionBar actionBar = getSupportActionBar();
        TextView titleView = new TextView(this);
        titleView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setText(getString(R.string.meshcfg_app_name));
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.START);
        titleView.setTextSize(20);
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(titleView);
    }

    /**
     * Saves a comma list of node addresses under "<network hex>_nodeUpdated:" in
     * MainActivity.prefs, for code outside this screen to read.
     */
    @SuppressLint({"DefaultLocale", "ApplySharedPref"})
    private void saveNodeState() {
        StringBuilder builder = new StringBuilder();
        // Fixed prefix ahead of the address list; with no matching nodes, the stored value is just
        // this prefix.
        builder.append("AAA");
        Iterator iterator = meshData.getNodes().iterator();
        while (iterator.hasNext()) {
            MeshConfig.Node node = (MeshConfig.Node) iterator.next();
            // Active nodes are listed only when their subscriptions have not changed since the
            // last snapshot; each address is four uppercase hex digits, so 18 becomes ",0012".
            if (!node.hasSubscriptionChanged()) {
                builder.append(String.format(",%04X", node.getAddress()));
            }
        }
        Iterator iterator2 = meshData.pendingNodes.iterator();
        while (iterator2.hasNext()) {
            MeshConfig.Node pendingNode = (MeshConfig.Node) iterator2.next();
            // Pending, removed nodes are listed only when blacklisted, i.e. flagged as
            // provisioned.
            if (pendingNode.isBlacklisted()) {
                builder.append(String.format(",%04X", pendingNode.getAddress()));
            }
        }
        String key = meshData.getNetworkIdHex() + "_nodeUpdated:";
        Log.d("DDD", key + "... " + builder);

        // commit writes synchronously, so the list is on disk before onBackPressed finishes the
        // activity.
        MainActivity.prefs.edit().putString(key, builder.toString()).commit();
    }

    /**
     * Deletes a group that is not the main one: drops stored node configs for its address,
     * unsubscribes each listed node, moves nodes left with no group to the pending list, then
     * removes the group and re-centres the carousel.
     */
    private void deleteGroup(MeshConfig.Group group, int index) {
        clearNodeConfigs(group.getAddress());
        Iterator iterator = nodeAdapter.getNodes().iterator();
        while (iterator.hasNext()) {
            MeshConfig.Node node = (MeshConfig.Node) iterator.next();
            node.removeSubscribeAddress(group.getAddress());
            // A node with no remaining subscription cannot stay active; it moves to pendingNodes,
            // the list onConfirm also uses for deleted nodes.
            if (node.getSubscribeCount() == 0) {
                meshData.getNodes().remove(node);
                meshData.addPendingNode(node);
            }
        }
        int groupCount = meshData.getGroups().size();
        boolean isLast = false;
        // Must be worked out before the removal, which changes the size; deleting the last group
        // would leave index past the end.
        if (index == groupCount - 1) {
            isLast = true;
        }
        meshData.getGroups().remove(index);
        this.groupAdapter.replaceGroups(meshData.getGroups());
        this.nodeAdapter.selectGroup(index);
        meshData.groupAdapter.notifyDataSetChanged();
        // If the switch-to-group grid is open, the carousel goes back to the first group;
        // otherwise it stays at the same index, wrapping to 0 when the last group went.
        if (this.mSwitchToGroupRecycle.getVisibility() == View.VISIBLE) {
            scrollToGroup(0);
        } else {
            int targetIndex = index;
            if (isLast) {
                targetIndex = 0;
            }
            scrollToGroup(targetIndex);
        }
    }

    /**
     * Opens the delete confirmation unless one is already pending; index is carried in the dialog
     * and returns as onConfirm's optionIndex.
     */
    private void confirmDeleteGroup(MeshConfig.Group group, int index) {
        if (this.pendingDeleteGroup != null) {
            return;
        }
        // Clearing the node target makes onConfirm take the group branch.
        this.pendingDeleteNode = null;
        this.pendingDeleteGroup = group;
        DialogFragmentConfirmToDo.newInstance(R.drawable.ic_trash, group.getName(), getString(R.string.confirm_to_delete), false, index).show(getSupportFragmentManager(), null);
    }

    /**
     * Starts device selection for a node; the node and its name are kept in static fields for
     * onActivityResult and the provisioning callbacks.
     */
    private void pickDeviceForNode(MeshConfig.Node node) {
        isAwaitingDevice = true;
        pendingNode = node;
        pendingNodeName = node.getName();
        node.setDefaultColorForType();
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.putExtra("ROLE", node.getType());
        // Raised before launching so onStop, which runs as the picker covers this screen, does not
        // treat it as leaving.
        activeRequestCount++;
        MeshHomeController.pageIndex = 0;
        // Request code 1 is the only one onActivityResult accepts.
        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds the network around a fresh main group: stored configs for nodes on 65535 are
     * erased, those nodes become the new pending list, then meshData is re-initialised and given
     * one group with the default on and off images.
     */
    private void resetMainGroup(boolean isRestore, boolean generateKeys) {
        // Must run before initialize, since it needs the current subscriptions to find which
        // nodes' prefs keys to remove.
        ModenConfigActivity.clearNodeConfigs(65535);
        meshData.pendingNodes.clear();
        Iterator it2 = meshData.getNodesSubscribedTo(65535).iterator();
        while (it2.hasNext()) {
            meshData.addPendingNode((MeshConfig.Node) it2.next());
        }
        // The two flags are passed straight to MeshConfig.initialize; onConfirm uses (true, false)
        // when the main group is "deleted".
        meshData.initialize(isRestore, generateKeys);
        meshData.addGroup(this.getString(R.string.main_switch));
        MeshConfig.Group group = (MeshConfig.Group) meshData.getGroups().get(0);
        Uri uriImgOn = HexCodec.getFileUri(this, "default_on.jpg", false);
        group.setImageUri(uriImgOn);
        group.setImagePath(uriImgOn.toString());
        Uri uriImg = HexCodec.getFileUri(this, "default.jpg", false);
        group.setOffImagePath(uriImg.toString());
        this.groupAdapter.replaceGroups(meshData.getGroups());
        // A single group always sits at carousel position 0.
        selectedGroupPos = 0;
        this.nodeAdapter.selectGroup(0);
        this.recycler_view_groups.smoothScrollToPosition(this.selectedGroupPos);
    }

    /**
     * Writes the encrypted mesh archive to Documents/STX_MeshPanel/<mesh name>.stx in public
     * storage, creating the folder if needed.
     */
    private void exportToPublic() {
        String sDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "STX_MeshPanel";
        File fexport = new File(sDir);
        if (!fexport.exists()) {
            fexport.mkdirs();
        }
        String fileName = sDir + File.separator + meshData.getMeshName() + ".stx";
        try {
            // The app's external files folder serves as scratch space for the temporary mesh.json
            // and mesh.zip; the boolean result is not checked.
            writeMeshArchive(activeInstance.getExternalFilesDir(null).toString(), new FileOutputStream(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("DDD", "ERR: exportJsonToPublic");
        }
    }

    /**
     * Exports meshData to dir/mesh.json, packs it into an encrypted dir/mesh.zip, copies the zip
     * into targetOut, then deletes both temp files; returns false and logs on any IOException.
     */
    private Boolean writeMeshArchive(String dir, OutputStream targetOut) {
        try {
            FileOutputStream exported = new FileOutputStream(dir + File.separator + "mesh.json");
            meshData.exportTo(exported);
            exported.close();
            // Uses ZIP standard encryption at normal compression, with the password given to the
            // ZipFile constructor.
            ZipParameters zParams = new ZipParameters();
            zParams.setEncryptFiles(true);
            zParams.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zParams.setCompressionLevel(net.lingala.zip4j.model.enums.CompressionLevel.NORMAL);
            new ZipFile(dir + File.separator + "mesh.zip", "ZIP_PASSWORD_PLACEHOLDER"
                    .toCharArray()).addFile(dir + File.separator + "mesh.json", zParams);
            InputStream in = new FileInputStream(dir + File.separator + "mesh.zip");
            // The buffer is sized from available(), and one read fills it before the bytes are
            // copied to the caller's stream.
            byte[] buff = new byte[in.available()];
            in.read(buff);
            targetOut.write(buff);
            targetOut.close();
            // Temp files are removed only on success; an exception earlier leaves them in dir.
            File fmesh = new File(dir + File.separator + "mesh.json");
            File fzip = new File(dir + File.separator + "mesh.zip");
            if (fmesh.exists() && fmesh.isFile()) {
                fmesh.delete();
            }
            if (fzip.exists() && fzip.isFile()) {
                fzip.delete();
            }
            return Boolean.valueOf(true);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e("BleManager.me", "Exception ex: exportJsonToPublic ");
            return Boolean.valueOf(false);
        }
    }

    /**
     * The add button opens the node dialog with no node, which DialogNodeConfig gets as a null
     * node.
     */
    private void onAddButtonClick(View view) {
        this.onNodeClick(null);
    }

    /**
     * Reacts to MeshBleManager's GATT-ready LiveData. The first true after a reset sends
     * provisionData. A later true is ignored. False clears the flag so the next true sends again.
     */
    private void onGattReadyChanged(Boolean isReady) {
        if (isReady == null) {
            return;
        }
        if (!this.isGattReady && isReady.booleanValue()) {
            this.isGattReady = true;
            ToastHelper.show("Gatt Ready to use!", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled("Gatt Ready to use!");
            bleManager.sendProvisionData(provisionData);
        } else {
            // Reached when already ready or when the value is false; only false changes state.
            if (isReady.booleanValue()) return;
            this.isGattReady = false;
        }
    }

    /**
     * Toggles between the node grid and the switch-to-group grid; opening the grid also snaps the
     * carousel to the first group and refreshes the grid's adapter.
     */
    private void onSwitchToGroupClick(View view) {
        if (this.mSwitchToGroupRecycle.getVisibility() == View.VISIBLE) {
            this.mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
            this.recycler_view_nodes.setVisibility(View.VISIBLE);
        } else {
            this.scrollToGroup(0);
            this.recycler_view_nodes.setVisibility(View.INVISIBLE);
            this.mSwitchToGroupRecycle.setVisibility(View.VISIBLE);
            meshData.groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the broadcast receiver and service connection used only on the pre-API-21 path;
     * bindProvisionService needs both fields set before it binds and registers.
     */
    private void createReceivers() {
        this.gattReceiver = new BroadcastReceiver() {

            @SuppressLint({"DefaultLocale"})
            @Override
            public void onReceive(Context context, Intent intent) {
                int status;
                String message;
                // Every handled broadcast must carry a GattResult extra; requireNonNull throws if
                // extras or the result are missing.
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                String tag = "BleManager.me";
                Bundle extras = intent.getExtras();
                Objects.requireNonNull(extras);
                GattResult result = extras.getParcelable("com.example.bluetooth.le.EXTRA_GATT_RESULT");
                Objects.requireNonNull(result);
                status = result.getStatus();
                Log.d(tag, "Intent action=" + action + ", " + status + ", " + ModenConfigActivity.this.isAwaitingDevice);
                // Connect only marks a device as in use; the provisioning write waits for service
                // discovery.
                if ("tw.com.jalvibex.ACTION_GATT_CONNECTED".equals(action)) {
                    isSelectingDevice = true;
                } else if ("tw.com.jalvibex.ACTION_GATT_DISCONNECTED".equals(action)) {
                    isSelectingDevice = false;
                    // The legacy connection is always closed on disconnect; status 0 shows no
                    // toast, and any status hides the spinner.
                    provisionService.close();
                    if (status != 0) {
                        // Status 19 counts as a completed provisioning
                        if (status == 19) {
                            message = pendingNodeName + getString(R.string.prov_success);
                            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                        } else {
                            message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), status, getString(R.string.status_try_again)});
                            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                        }
                    }
                    hideWaiting();
                } else if ("tw.com.jalvibex.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    actionDiscoverServices(status);
                } else if ("tw.com.jalvibex.SEND_DATA_SUCCESS".equals(action)) {
                    actionSendSuccess(status);
                } else if ("tw.com.jalvibex.SEND_DATA_FAIL".equals(action)) {
                    actionSendFail(status);
                } else {
                    // Of the six registered actions, only DEVICE_DOES_NOT_SUPPORT reaches here; a
                    // nonzero status reports failure and closes the service.
                    if (status != 0) {
                        message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), status, getString(R.string.status_try_again)});
                        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
                        provisionService.close();
                    }
                }

            }
        };
        // Gets the ProvisionService instance from its local binder; if Bluetooth cannot be
        // initialised, the screen closes.
        this.gattServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
                provisionService = ((ProvisionService.LocalBinder) rawBinder).getService();
                String tag = "BleManager.me";

                Log.d(tag, "onServiceConnected mService= " + String.valueOf(provisionService));
                if (!provisionService.initialize()) {
                    Log.e(tag, "Unable to initialize Bluetooth");
                    ModenConfigActivity.this.finish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                provisionService = null;
            }
        };
    }

    /**
     * The actions the legacy receiver is registered for; adding a new one here also needs a branch
     * in onReceive.
     */
    private static IntentFilter createGattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tw.com.jalvibex.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tw.com.jalvibex.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("tw.com.jalvibex.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("tw.com.jalvibex.cfgmesh.DEVICE_DOES_NOT_SUPPORT");
        intentFilter.addAction("tw.com.jalvibex.SEND_DATA_SUCCESS");
        intentFilter.addAction("tw.com.jalvibex.SEND_DATA_FAIL");
        return intentFilter;
    }

    /**
     * Centres the carousel on a group. With one group the position is 0; otherwise it is index
     * plus count × 512 (count << 9), e.g. 4 groups, index 2 → 2050, and 2050 % 4 = 2.
     */
    private void scrollToGroup(int index) {
        if (meshData.getGroups().size() == 1) {
            selectedGroupPos = 0;
        } else {
            // The group carousel repeats; start from a lap far from its beginning
            selectedGroupPos = (meshData.getGroups().size() << 9) + index;
        }
        // The node grid is re-selected with the same carousel position; the adapter turns it into
        // a group.
        this.recycler_view_groups.smoothScrollToPosition(selectedGroupPos);
        this.nodeAdapter.selectGroup(selectedGroupPos);
    }

    /**
     * A failed send with status 0 is retried by writing the payload again; a nonzero status ends
     * the attempt and closes the service.
     */
    @SuppressLint({"DefaultLocale"})
    private void actionSendFail(int status) {
        String tag = "BleManager.me";
        if (status != 0) {
            String message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), status, getString(R.string.status_try_again)});
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            provisionService.close();
        } else {
            checkProvisionResult();
        }
        Log.d(tag, "SEND_DATA_FAIL");
    }

    /**
     * Once services are found with status 0, the provisioning payload is written; a nonzero status
     * shows an error but leaves the connection to the later disconnect handling.
     */
    @SuppressLint({"DefaultLocale"})
    private void actionDiscoverServices(int status) {
        String message;
        if (status != 0) {
            message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), status, getString(R.string.status_try_again)});
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
        } else {
            checkProvisionResult();
        }
    }

    /**
     * Ends a legacy send: it reports success or failure by status, speaks it, closes the service,
     * hides the spinner, and then marks pendingNode as provisioned in both cases.
     */
    @SuppressLint({"DefaultLocale"})
    private void actionSendSuccess(int status) {
        String message;
        if (status != 0) {
            message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), status, getString(R.string.status_try_again)});
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
        } else {
            message = pendingNodeName + getString(R.string.prov_success);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
        }
        MainActivity.speakIfEnabled(message);
        provisionService.close();
        this.hideWaiting();
        onProvisionSuccess();
    }

    /**
     * Reads the launch extras "JSON", "grpPos" and "resetKey". When a JSON path is given, the
     * network is imported from it, then the file is deleted. Any exception is only logged, and the
     * steps after it are skipped.
     */
    private void loadIntentData() {
        try {
            Intent intent = this.getIntent();
            jsonPath = null;
            this.jsonPath = intent.getStringExtra("JSON");
            selectedGroupPos = intent.getIntExtra("grpPos", -1);
            this.resetKey = intent.getBooleanExtra("resetKey", false);
            if (this.jsonPath != null) {
                // Clears meshData before import so nothing from the fresh MeshConfig is merged
                // with the file's content.
                meshData.initialize(false, true);
                File f2 = new File(this.jsonPath);
                FileInputStream is = new FileInputStream(f2);
                if (!meshData.importFrom(is)) {
                    Log.e("BleManager.me", "Wrong format");
                }
                is.close();
                // The source file is removed after import; onBackPressed later writes the current
                // state back to the same path.
                File fdelete = new File(this.jsonPath);
                if (fdelete.isFile() && fdelete.exists()) {
                    fdelete.delete();
                }
                // A file without nodes is treated as a new network and re-initialised with the
                // caller's resetKey choice.
                if (meshData.getNodes().size() == 0) {
                    meshData.initialize(true, this.resetKey);
                }
            }
            // Every network must have the main group, since the carousel and resetMainGroup both
            // assume one.
            if (!meshData.hasBroadcastGroup()) {
                meshData.addGroup(this.getString(R.string.main_switch));
            }
            this.loadNodeImages();
            this.restoreNodeStates();
            this.groupAdapter.replaceGroups(meshData.getGroups());
            // With no grpPos extra (-1), the carousel starts on the first group of a far lap: 3
            // groups give 1536, and 1536 % 3 = 0.
            if (selectedGroupPos == -1) {
                selectedGroupPos = this.groupAdapter.getGroups().size() << 9;
            }
            if (meshData.getGroups().size() == 1) {
                this.selectedGroupPos = 0;
            }
            this.nodeAdapter.selectGroup(this.selectedGroupPos);
            this.recycler_view_groups.smoothScrollToPosition(this.selectedGroupPos);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds image URIs from the stored image paths, since URIs are not kept in the JSON; nodes
     * and groups pass different flags to HexCodec.getFileUri.
     */
    private void loadNodeImages() {
        Uri uriImgOn;
        Iterator iterator = meshData.getNodes().iterator();
        while (iterator.hasNext()) {
            MeshConfig.Node node = (MeshConfig.Node) iterator.next();
            uriImgOn = HexCodec.getFileUri(this, node.getImagePath(), true);
            node.setImageUri(uriImgOn);
        }
        Iterator iterator2 = meshData.getGroups().iterator();
        while (iterator2.hasNext()) {
            MeshConfig.Group group = (MeshConfig.Group) iterator2.next();
            uriImgOn = HexCodec.getFileUri(this, group.getImagePath(), false);
            group.setImageUri(uriImgOn);
        }
    }

    /**
     * Removes the stored config entry, key "<MainActivity.networkId>_<decimal address>_cfg", for
     * each node subscribed to the address; e.g. node 18 on network N uses "N_18_cfg".
     */
    @SuppressLint({"DefaultLocale"})
    public static void clearNodeConfigs(int subscribeAddress) {
        Iterator iterator = meshData.getNodesSubscribedTo(subscribeAddress).iterator();
        while (iterator.hasNext()) {
            MeshConfig.Node node = (MeshConfig.Node) iterator.next();
            String key = String.format("%s_%d_cfg", new Object[]{MainActivity.networkId, node.getAddress()});
            MainActivity.prefs.edit().remove(key).apply();
        }
    }

    /**
     * Same key format as clearNodeConfigs, for one node.
     */
    @SuppressLint({"DefaultLocale"})
    public static void clearNodeConfig(MeshConfig.Node node) {
        String key = String.format("%s_%d_cfg", new Object[]{MainActivity.networkId, node.getAddress()});
        MainActivity.prefs.edit().remove(key).apply();
    }

    /**
     * Records pendingNode as provisioned: bit 128 is stored in its config key (the bit
     * restoreNodeStates reads), it is blacklisted, its subscriptions are snapshotted, and it is
     * removed from the active mesh.
     */
    private void onProvisionSuccess() {
        String key = String.format("%s_%d_cfg", new Object[]{meshData.getNetworkIdHex(), pendingNode.getAddress()});
        MainActivity.prefs.edit().putInt(key, 128).apply();
        pendingNode.setBlacklisted(true);
        pendingNode.snapshotSubscriptions();
        // pendingNode must have been set by pickDeviceForNode; a provisioning callback with no
        // pick would hit a null here.
        meshData.removeNode(pendingNode);
        this.nodeAdapter.notifyDataSetChanged();
    }

    /**
     * Writes provisionData through the legacy service; a refused write is shown as failure status
     * -1 and the link is closed.
     */
    private void checkProvisionResult() {
        if (!provisionService.writeData(provisionData)) {
            String message = String.format("%s %d, %s", new Object[]{getString(R.string.provision_fail), -1, getString(R.string.status_try_again)});
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            provisionService.close();
        }
    }

    private void bindProvisionService() {
        this.createReceivers();
        Intent intent = new Intent(this, ProvisionService.class);
        this.bindService(intent, gattServiceConnection, Context.BIND_AUTO_CREATE);
        // Uses LocalBroadcastManager, so only broadcasts sent within this app process reach the
        // receiver; onDestroy unregisters it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.gattReceiver, ModenConfigActivity.createGattIntentFilter());
    }

    /**
     * Kept in a field so onProvisionComplete and onDeviceDisconnected can remove exactly this
     * observer; it is also bound to the activity's lifecycle.
     */
    private void observeGattReady() {
        this.gattReadyObserver = isReady -> ModenConfigActivity.this.onGattReadyChanged(isReady);
        bleManager.getGattReady().observe(this, this.gattReadyObserver);
    }

    /**
     * Restores each active node's blacklisted flag from bit 128 of its stored config, with 0 when
     * missing; e.g. stored 128 → blacklisted, 0 → not.
     */
    @SuppressLint({"DefaultLocale"})
    private void restoreNodeStates() {
        Iterator iterator = meshData.getNodes().iterator();
        while (iterator.hasNext()) {
            MeshConfig.Node node = (MeshConfig.Node) iterator.next();
            String key = String.format("%s_%d_cfg", new Object[]{meshData.getNetworkIdHex(), node.getAddress()});
            boolean blacklisted = (MainActivity.prefs.getInt(key, 0) & 128) != 0;
            node.setBlacklisted(blacklisted);
            // Taking the snapshot now makes hasSubscriptionChanged, used by saveNodeState, compare
            // against the state at load time.
            node.snapshotSubscriptions();
        }
    }

    /**
     * Sets up the switch-to-group grid and hands the title views to meshData so
     * SwitchToGroupAdapter can update them; the column count follows the same setting as the node
     * grid.
     */
    private void setupSwitchToGroupView() {
        this.mSwitchToGroupRecycle.setLayoutManager(new GridLayoutManager(this, MainActivity.fourColumns ? 4 : 3));
        meshData.nameView = this.title_page;
        meshData.summaryView = this.title_name;
        meshData.iconView = this.title_feature_indicator;
        // meshData.groupAdapter must exist before onCreate notifies it and before deleteGroup or
        // onSwitchToGroupClick refresh it.
        meshData.groupAdapter = new SwitchToGroupAdapter(true);
        this.mSwitchToGroupRecycle.setAdapter(meshData.groupAdapter);
        meshData.groupAdapter.setListener(this);
        this.switchToGroup_btn.setOnClickListener(view -> ModenConfigActivity.this.onSwitchToGroupClick(view));
        // The operation tooltip is shown only when hints are enabled; it is modal and anchored
        // over the node grid.
        if (!MainActivity.operationHints) {
            return;
        }
        Tooltip.Builder guide = new Tooltip.Builder(this);
        guide.anchorView(this.recycler_view_nodes);
        guide.text(R.string.config_click_operation_text);
        guide.backgroundColor(ContextCompat.getColor(this, R.color.navyblue));
        guide.arrowColor(ContextCompat.getColor(this, R.color.navyblue));
        guide.textColor(ContextCompat.getColor(this, R.color.white));
        guide.gravity(Gravity.CENTER);
        guide.modal(true);
        guide.build().show();
    }

    /**
     * API 21+ path: it leaves OTA mode so callbacks are handled as provisioning, watches GATT
     * readiness, then queues a connect with 3 retries 200 ms apart and shows the spinner.
     */
    private void connectToDevice() {
        bleManager.setOtaMode(false);
        bleManager.prepareConnection();
        this.observeGattReady();
        // Cleared so the next ready signal from this connection triggers the payload send in
        // onGattReadyChanged.
        this.isGattReady = false;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(this.deviceAddress);
        if (device != null) {
            ConnectRequest connector = bleManager.connect(device);
            connector.retry(3, 200);
            connector.enqueue();
            this.showWaiting();
        }
    }

    /**
     * Opens the node config dialog; the click sound plays even when a dialog is already open and
     * the tap is ignored.
     */
    @Override
    public void onNodeClick(MeshConfig.Node node) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        if (this.isNodeClickBusy) {
            return;
        }
        // Cleared in onNodeConfigResult.
        this.isNodeClickBusy = true;
        DialogNodeConfig.newInstance("", "", node).show(this.getSupportFragmentManager(), null);
    }

    /**
     * index is a carousel position, so it is reduced to a group index before going into the
     * confirmation dialog.
     */
    @Override
    public void onGroupLongClick(MeshConfig.Group group, int index) {
        vibrator.vibrate(5);
        this.confirmDeleteGroup(group, index % meshData.getGroups().size());
    }

    /**
     * Only drops the static OTA dialog reference once a firmware is chosen.
     */
    @Override
    public void onFirmwareSelected(int selected, String fileName) {
        MainActivity.otaDialog = null;
    }

    /**
     * Asks before deleting a node; a node in more than one group gets a message noting it also
     * belongs elsewhere.
     */
    @Override
    public void onNodeLongClick(MeshConfig.Node node) {
        vibrator.vibrate(5);
        if (this.pendingDeleteNode != null) {
            return;
        }
        this.pendingDeleteNode = node;
        this.pendingDeleteGroup = null;
        short subscribeCount = node.getSubscribeCount();
        String message = this.getString(R.string.exist_in_other_group) + " " + this.getString(R.string.confirm_to_delete);
        // getSubscribeCount is a short; 0 or 1 subscriptions means this group is the only one.
        if (subscribeCount <= 1) {
            message = this.getString(R.string.confirm_to_delete);
        }
        DialogFragmentConfirmToDo.newInstance(R.drawable.ic_trash, node.getName(), message, false, -1).show(getSupportFragmentManager(), null);
    }

    /**
     * Confirms whichever delete is pending. A node has its config removed and moves to
     * pendingNodes. The main group (address 65535) is not removed but rebuilt by resetMainGroup.
     * Any other group goes to deleteGroup with the index carried in the dialog.
     */
    @Override
    public void onConfirm(int optionIndex) {
        if (this.pendingDeleteNode != null) {
            clearNodeConfig(this.pendingDeleteNode);
            meshData.getNodes().remove(this.pendingDeleteNode);
            meshData.addPendingNode(this.pendingDeleteNode);
            this.nodeAdapter.selectGroup(this.selectedGroupPos);
            this.pendingDeleteNode = null;
        } else {
            if (this.pendingDeleteGroup == null) return;
            if (this.pendingDeleteGroup.getAddress() == 65535) {
                this.resetMainGroup(true, false);
                this.pendingDeleteGroup = null;
            } else {
                this.deleteGroup(this.pendingDeleteGroup, optionIndex);
                this.pendingDeleteGroup = null;
            }
        }
    }

    /**
     * Centres the tapped group and opens its config dialog; the main group opens no dialog, so the
     * busy flag is cleared at once.
     */
    @Override
    public void onGroupClick(MeshConfig.Group group, int index) {
        this.audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        if (this.isGroupClickBusy) {
            return;
        }
        this.isGroupClickBusy = true;
        // index may be any carousel position; e.g. 3 groups and index 7 give n = 1, and the
        // position becomes 1537.
        int n = index % meshData.getGroups().size();
        selectedGroupPos = (meshData.getGroups().size() << 9) + n;
        if (meshData.getGroups().size() == 1) {
            this.selectedGroupPos = 0;
        }
        this.recycler_view_groups.smoothScrollToPosition(this.selectedGroupPos);
        if (group.getAddress() == 65535) {
            this.isGroupClickBusy = false;
            return;
        }
        DialogGroupConfig.newInstance("", "", group, this.selectedGroupPos).show(this.getSupportFragmentManager(), null);
    }

    /**
     * Runs when the group dialog finishes: it re-bases the carousel position, refreshes the
     * carousel and grid, and starts a device pick if the dialog returned a node.
     */
    @Override
    public void onGroupConfigResult(MeshConfig.Node node) {
        int index = this.selectedGroupPos % meshData.getGroups().size();
        this.selectedGroupPos = (meshData.getGroups().size() << 9) + index;
        this.groupAdapter.replaceGroups(meshData.getGroups());
        this.nodeAdapter.selectGroup(this.selectedGroupPos);
        this.recycler_view_groups.smoothScrollToPosition(this.selectedGroupPos);
        if (node != null) {
            this.pickDeviceForNode(node);
        }
    }

    /**
     * Runs when the node dialog closes: it adds a new node to the current group, then offers the
     * group picker unless a device pick is under way.
     */
    @Override
    public void onNodeConfigResult(boolean shouldShowGroupPicker, MeshConfig.Node node, boolean isNewNode) {
        DialogNodeToGroupConfig dialog;
        this.isNodeClickBusy = false;
        if (isNewNode && node != null) {
            this.addNodeToCurrentGroup(node);
        }
        this.nodeAdapter.notifyDataSetChanged();
        if (!shouldShowGroupPicker || this.isAwaitingDevice) {
            return;
        }
        // Converts the carousel position to the group index, as in addNodeToCurrentGroup.
        int n = this.selectedGroupPos % meshData.getGroups().size();
        MeshConfig.Group group = (MeshConfig.Group) meshData.getGroups().get(n);
        String title = this.getString(R.string.choose_desired_groups);
        dialog = DialogNodeToGroupConfig.newInstance(title, "", group, node);
        dialog.show(this.getSupportFragmentManager(), null);
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) { return ScannerCallback.super.shouldEnableBatteryLevelNotifications(device); }

    /**
     * Result from DialogGroupConfig: it always re-enables group clicks, and a non-negative
     * position refreshes that group's nodes and carousel item.
     */
    @Override
    public void onResult(int position) {
        this.isGroupClickBusy = false;
        if (position >= 0) {
            this.nodeAdapter.selectGroup(position);
            this.groupAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    /**
     * Passes raw vendor data from the device straight to MainActivity's LiveData for other screens
     * to observe.
     */
    @Override
    public void onDataReceived(BluetoothDevice device, int value, byte[] data) {
        MainActivity.nodeController.vendorLive.setValue(data);
    }

    /**
     * BLE-path success: it is skipped in OTA mode; otherwise it reports success, disconnects,
     * stops watching readiness and records the node via onProvisionSuccess.
     */
    @Override
    public void onProvisionComplete(BluetoothDevice device, int value, byte[] data) {
        if (bleManager.isOtaMode()) {
            return;
        }
        this.hideWaiting();
        String message = pendingNodeName + this.getString(R.string.prov_success);
        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
        MainActivity.speakIfEnabled(message);
        bleManager.disconnect().enqueue();
        bleManager.getGattReady().removeObserver(this.gattReadyObserver);
        this.onProvisionSuccess();
    }

    /**
     * BLE-path error: status 19 is not reported here, matching the broadcast path. Otherwise the
     * error is spoken, and shown as a toast when provisioning or added to the OTA log when an OTA
     * dialog is open.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onError(BluetoothDevice device, String message, int status) {
        if (status == 19) {
            return;
        }
        String statusText = String.format("%s %d\n", new Object[]{this.getString(R.string.provision_fail), status});
        Log.d("DDD", message);
        MainActivity.speakIfEnabled(statusText);
        if (!bleManager.isOtaMode()) {
            this.hideWaiting();
            ToastHelper.show(statusText, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
        } else {
            if (MainActivity.otaDialog == null) return;
            MainActivity.otaDialog.logView.append(statusText);
        }
    }

    /**
     * Always stops watching readiness and resets the flag so the next connectToDevice starts
     * clean; the OTA dialog is updated only when one is open.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        String message;
        bleManager.getGattReady().removeObserver(this.gattReadyObserver);
        this.isGattReady = false;
        if (MainActivity.otaDialog == null) return;
        MainActivity.otaDialog.okBtn.setEnabled(true);
        MainActivity.otaDialog.okBtn.setAlpha(1.0f);
        message = this.getString(R.string.status_disconnected) + "\n";
        MainActivity.speakIfEnabled(message);
        MainActivity.otaDialog.logView.append(message);
        MainActivity.otaDialog.stopWaitingAnimation();
    }

    /**
     * Tap in the switch-to-group grid, where index is already a group index: it closes the grid
     * and centres the carousel on that group at count × 512 + index.
     */
    @Override
    public void onGroupClick(int index) {
        this.mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
        this.recycler_view_nodes.setVisibility(View.VISIBLE);

        Log.d("DDD", "onSwitchToGroupItemClick..." + index + ", " + this.selectedGroupPos);
        this.groupAdapter.replaceGroups(meshData.getGroups());
        this.selectedGroupPos = (meshData.getGroups().size() << 9) + index;
        this.nodeAdapter.selectGroup(this.selectedGroupPos);
        this.recycler_view_groups.smoothScrollToPosition(this.selectedGroupPos);
        this.groupAdapter.notifyDataSetChanged();
    }

    /**
     * Long press in the switch-to-group grid, where index is a plain group index.
     */
    @Override
    public void onGroupLongClick(int index) {
        MeshConfig.Group group = (MeshConfig.Group) meshData.getGroups().get(index);
        if (group.getAddress() != 65535 && meshData.getNodesSubscribedTo(group.getAddress()).size() == 0) {   // the main group is reset, after the confirmation
            this.deleteGroup(group, index);
            return;
        }
        this.confirmDeleteGroup(group, index);
    }

    /**
     * Drags the floating add control. Positions are kept within [minX, maxX] and [minY, maxY].
     * Returning true for down and move keeps the move events coming, while other actions return
     * false.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            default: {
                return false;
            }
            // e.g. view at x 100 touched at raw x 130 stores -30.
            case MotionEvent.ACTION_DOWN: {
                this.dragOffsetX = view.getX() - event.getRawX();
                this.dragOffsetY = view.getY() - event.getRawY();
                Log.d("DDD", "1111...");
                break;
            }
            // Continuing that example, moving the finger to raw x 500 places the view at 470
            // unless maxX is smaller.
            case MotionEvent.ACTION_MOVE: {
                float newX = event.getRawX() + this.dragOffsetX;
                float newY = event.getRawY() + this.dragOffsetY;

                if (newX > maxX) {
                    newX = maxX;
                }
                if (newX < minX) {
                    newX = minX;
                }
                view.setX(newX);

                if (newY > maxY) {
                    newY = maxY;
                }
                if (newY < minY) {
                    newY = minY;
                }
                view.setY(newY);
            }
        }
        return true;
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onDialogCancel() {
        MainActivity.otaDialog = null;
    }

    @Override
    public void onConfirm() {
    }

    /**
     * Closing the confirmation without confirming clears both targets so a new long press can ask
     * again.
     */
    @Override
    public void onCancel(int position) {
        this.pendingDeleteNode = null;
        this.pendingDeleteGroup = null;
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        ScannerCallback.super.onBatteryValueReceived(device, value);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }

    /**
     * Spinner area takes half the screen height; must run before showWaiting or hideWaiting is
     * called.
     */
    public void setupWaitingView() {
        image_waiting_view.getLayoutParams().height = MainActivity.screenHeight / 2;
        waitingDrawable = new loading.drawable.SpinnerDrawable();
        waitingDrawable.setColor(-2144085453);
        image_waiting_view.setImageDrawable(waitingDrawable);
        image_waiting_view.setBackgroundColor(Color.TRANSPARENT);
    }
    /**
     * Shows and animates the spinner; used while connecting and hidden by the success, error or
     * disconnect handlers.
     */
    public void showWaiting(){
        image_waiting_view.setVisibility(View.VISIBLE);
        waitingDrawable.start();
    }
    /**
     * Handles the device picker result. On an accepted device with a matching role, it builds
     * provisionData and posts connectRunnable after 500 ms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 1) {
            Log.e("BleManager.me", String.format("Wrong request code = %08X", requestCode));
            return;
        }

        // The counter and waiting state are reset before the result is checked, so a cancelled
        // pick also ends the wait.
        activeRequestCount--;
        deviceAddress = "";
        isAwaitingDevice = false;
        if (resultCode != RESULT_OK) {
            return;
        }
        if (intent == null) {
            return;
        }
        this.deviceAddress = intent.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
        if (this.deviceAddress == null) {
            return;
        }
        if (deviceAddress.length() == 0) {
            return;
        }
        // A missing role extra defaults to the node's own type and so passes the check.
        int role = intent.getIntExtra("STX_MESH_ROLE", pendingNode.getType());
        if (role != pendingNode.getType()) {
            ToastHelper.show(this.getString(R.string.role_mismatch), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            MainActivity.speakIfEnabled(this.getString(R.string.role_mismatch));
            return;
        }
        // The proxy flag changes how toProvisioningBytes builds the payload.
        boolean useProxyName = intent.getBooleanExtra("STX_LEGACY_PROXY", false);
        provisionData = pendingNode.toProvisioningBytes(meshData, useProxyName);
        Log.d("DDD.proxy", "" + useProxyName);
        this.handler.postDelayed(this.connectRunnable, 500L);

    }

    /**
     * The first call, from the user or onStop, saves meshData to jsonPath and returns it with
     * RESULT_OK. A later call returns result code 2 and writes the public archive instead. Both
     * also save the node list.
     */
    @SuppressLint(value={"ApplySharedPref"})
    @Override
    public void onBackPressed() {
        this.saveNodeState();
        // The flag set here stops onStop from calling this again after the user's own back press.
        if (!this.isExiting) {
            this.isExiting = true;
            try {
                // false truncates the file, so the JSON is rewritten rather than appended.
                FileOutputStream out = new FileOutputStream(new File(this.jsonPath), false);
                meshData.exportTo(out);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            Intent result = new Intent();
            Log.d("DDD.P", "onBackpressed");
            result.putExtra("JSON", this.jsonPath);
            this.setResult(RESULT_OK, result);
        } else {
            this.setResult(2, new Intent());
            this.exportToPublic();
        }
        super.onBackPressed();
    }

    /**
     * Unbinds the legacy service and unregisters its receiver only if this process bound them;
     * errors are ignored so teardown always continues.
     */
    @Override
    protected void onDestroy() {
        if (ModenConfigActivity.isGattServiceBound) {
            try {
                this.unbindService(this.gattServiceConnection);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.gattReceiver);
            }
            catch (Exception exception) {
            }
            // Static, so the next instance can bind again.
            ModenConfigActivity.isGattServiceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Order matters: views are bound before use, a fresh meshData comes before the adapters that
     * wrap its lists, and setupSwitchToGroupView creates meshData.groupAdapter before
     * loadIntentData and the notify after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_moden_config);
        ButterKnife.bind(this);
        activeInstance = this;
        meshData = new MeshConfig();
        ToastHelper.attach(this.toastView);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        this.setupToolbarTitle();
        this.vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        ActionBar actionBar = this.getSupportActionBar();

        Objects.requireNonNull(actionBar);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#21262F")));
        bluetoothAdapter = ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Below API 21 the bound ProvisionService is used; from API 21 a MeshBleManager gets this
        // activity as its callback. Only one of the two is set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!ModenConfigActivity.isGattServiceBound) {
                this.bindProvisionService();
                ModenConfigActivity.isGattServiceBound = true;
            }
        } else {
            bleManager = new MeshBleManager(this);
            bleManager.setGattCallbacks(this);
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.recycler_view_nodes.setLayoutManager(new GridLayoutManager(this, MainActivity.fourColumns ? 4 : 3));
        this.recycler_view_nodes.setHasFixedSize(true);
        this.recycler_view_groups.setHasFixedSize(true);

        // The adapters wrap meshData's own group and node lists, so edits to meshData show after a
        // notify or selectGroup.
        this.groupAdapter = new ModenGroupAdapter(this, meshData.getGroups());
        this.nodeAdapter = new ModenNodeAdapter(this, meshData.getNodes());

        this.nodeAdapter.setListener(this);
        this.groupAdapter.setListener(this);
        this.recycler_view_nodes.setAdapter(this.nodeAdapter);
        this.recycler_view_groups.setAdapter(this.groupAdapter);
        this.groupLayoutManager = new CenterZoomLayoutManager(this, RecyclerView.HORIZONTAL, false);
        this.recycler_view_groups.setLayoutManager(this.groupLayoutManager);

        // The snap helper keeps one group centred; when scrolling stops, the centred item becomes
        // the selected group.
        final LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this.recycler_view_groups);
        this.recycler_view_groups.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(ModenConfigActivity.this.groupLayoutManager);
                    // Selection is frozen while a group delete confirmation is open.
                    if (ModenConfigActivity.this.pendingDeleteGroup != null) {
                        return;
                    }
                    if (centerView == null) return;
                    int pos = ModenConfigActivity.this.groupLayoutManager.getPosition(centerView);
                    if (ModenConfigActivity.this.mSwitchToGroupRecycle.getVisibility() == View.VISIBLE) {
                        ModenConfigActivity.this.mSwitchToGroupRecycle.setVisibility(View.INVISIBLE);
                        ModenConfigActivity.this.recycler_view_nodes.setVisibility(View.VISIBLE);
                    }

                    // The raw layout position is stored as-is; other code reduces it modulo the
                    // group count.
                    ModenConfigActivity.this.selectedGroupPos = pos;
                    ModenConfigActivity.this.nodeAdapter.selectGroup(pos);
                }
            }
        });
        this.node_add_btn.setOnClickListener(view -> ModenConfigActivity.this.onAddButtonClick(view));
        this.add_group_or_node.setOnTouchListener(this);
        this.setupSwitchToGroupView();
        this.loadIntentData();
        meshData.groupAdapter.notifyDataSetChanged();
        MainActivity.otaDialog = null;
        this.minY = 0.0F;
        this.minX = 0.0F;
        // Right bound keeps the control's width on screen; the bottom bound keeps 2.5 times its
        // height clear. Both use node_add_btn's size.
        this.maxX = MainActivity.screenWidth - this.node_add_btn.getLayoutParams().width;
        this.maxY = MainActivity.screenHeight - this.node_add_btn.getLayoutParams().height * 2.5f;
        this.setupWaitingView();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Opens the OTA dialog only on API 21+, since bleManager is created only there; older devices
     * get a not-supported warning.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.do_p2pOTA) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String message = this.getString(R.string.message_enter_ota_p2p_mode);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                MainActivity.speakIfEnabled(message);
                MainActivity.otaDialog = DialogOTA.newInstance("", "");
                MainActivity.otaDialog.show(this.getSupportFragmentManager(), null);
            } else {
                String message = this.getString(R.string.feature_no_support);
                ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                MainActivity.speakIfEnabled(message);
            }
            return true;
        }
        return false;
    }

    /**
     * Leaving the screen any way other than a device pick acts like back: it marks exit, then
     * calls onBackPressed, which then takes the archive-export branch.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (activeRequestCount <= 0 && !this.isExiting) {
            this.isExiting = true;
            this.onBackPressed();
        }
    }
}
