/*
 * Turns mesh replies and '@'-separated status strings into node and group state on screen, and
 * moves network configurations between backup archives and the mesh repository. onMeshMessage
 * offers each message to handleMusicModeReport and handleVendorMessage first, then handles on/off,
 * TTL, reset and vendor replies itself; onStatusMessage does the same for string reports. Handlers
 * find the node in ModenControlCommands.nodesByAddress, set its state, roll it up with
 * refreshGroupStates, then toast, speak and refresh the adapters, so setAdapters and loadNodes
 * must run before any message arrives. Lists, flags and the retry timer are static and shared
 * app-wide.
 */
package tw.com.jalvibex.plugin.ModenControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.meshhomepanel.viewmodels.MainViewModel;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.MeshProvisionerData;
import tw.com.jalvibex.meshprovisioner.transport.ConfigDefaultTtlStatus;
import tw.com.jalvibex.meshprovisioner.transport.ConfigNodeResetStatus;
import tw.com.jalvibex.meshprovisioner.transport.Element;
import tw.com.jalvibex.meshprovisioner.transport.GenericOnOffStatus;
import tw.com.jalvibex.meshprovisioner.transport.MeshMessage;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.meshprovisioner.transport.VendorModelMessageStatus;
import tw.com.jalvibex.meshprovisioner.utils.CodecUtil;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MenuItemAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MixedGroupAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.MixedNodeAdapter;
import tw.com.jalvibex.plugin.ModenControl.Adapter.SwitchToGroupAdapter;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.CommandScheduler;
import tw.com.jalvibex.plugin.node.DelayGate;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.ProgressIndicator;
import tw.com.jalvibex.plugin.node.RetryTimer;
import tw.com.jalvibex.plugin.node.SandClockPanel;
import tw.com.jalvibex.plugin.node.TimestampedFlag;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

public class MeshHomeController {
    /**
     * Display groups, rebuilt by loadGroups in list order and scanned by packed value in the group
     * handlers below.
     */
    public static List<MeshGroup> groups = new ArrayList<>();
    /**
     * Display nodes, rebuilt by loadNodes; nodes whose unicast address is 0x7777 are left out, and
     * a node's position here is the index stored in ModenControlCommands.addressByNode.
     */
    public static List<NodeDisplayState> nodes = new ArrayList<>();
    /**
     * Set true only by importAbc123Config, after mesh.json was extracted and before the import
     * call itself runs.
     */
    public static boolean imported = false;
    public static boolean resetPending = false;
    public static String currentNetworkName = null;
    public static ImageView iconImage;
    public static TextView titleText;
    public static ImageView importFromTvButton;
    public static int pageIndex = 0;
    public static RecyclerView recyclerView;
    /**
     * Source address of the last 198/1 vendor report, or -1 after an unhandled 198 subtype;
     * applyDisabledBits skips its extra vendor command for the node at this address.
     */
    public static int lastSourceAddress = -1;
    public static TextView statusText;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar progressBar;
    /**
     * Backup names from listBackupNames; when panelNameIndex is not 1 the last entry is the
     * new-home label, and indexOfNetwork returns that same last index for unknown names.
     */
    public static ArrayList<String> networkNames;
    public static ProgressIndicator progressIndicator = new ProgressIndicator();
    public static DelayGate delayGate = new DelayGate();
    public static CommandScheduler commandScheduler = new CommandScheduler();
    /**
     * Shared with the command side: handlers set its per-kind replied flags and compare its node
     * with a message's sender to decide whether a reply answers the pending request.
     */
    public static RetryTimer retryTimer = new RetryTimer();
    /**
     * Read in the constructor; any stored value above 1, including the 999 default for a missing
     * key, is written back as 0. The value 1 turns off message observing, scanning in loadGroups
     * and the new-home entry in listBackupNames.
     */
    public static int panelNameIndex = -1;
    /**
     * Set by removeGroup and removeNode just before they write a backup.
     */
    public static boolean configDirty = false;
    /**
     * Four on-state and four off-state image paths in the Node folder, filled by initNodeImageUris
     * at the end of loadNodes.
     */
    public static Uri[] nodeOnImageUris = new Uri[4];
    public static Uri[] nodeOffImageUris = new Uri[4];
    /**
     * Passed to the configuration editor as the grpPos extra by openConfigEditor.
     */
    public static int groupPosition = -1;
    public static boolean pendingReset = false;
    /**
     * Consecutive failed checks for key code 2 in applyPasswordResult; it returns to 0 on success,
     * on other key codes and after the third failure.
     */
    public static int failedPasswordCount = 0;
    /**
     * Base name of the archive that backupConfig writes and loadCurrentConfig reads, taken from
     * the key_configuration_name preference.
     */
    public static String configName = "";
    public static boolean backupRequested = false;
    /**
     * Set by requestBackup before it writes the backup.
     */
    public static boolean backupOnExit = false;
    public static MenuItemAdapter menuAdapter;
    /**
     * The "User" preferences, opened in the constructor; static methods such as
     * applyPasswordResult need an instance to have been built first.
     */
    public static SharedPreferences prefs;
    public static RecyclerView nodeList;
    public static ImageView importNetworkButton;
    /**
     * Receives the data carried by 199 vendor replies addressed to this device and decides whether
     * their toast is shown.
     */
    public SandClockPanel sandClockPanel = new SandClockPanel();
    /**
     * Set by setAdapters; the handlers call notifyDataSetChanged and groupAdapter.refreshView on
     * it without a null check, so it must be set before any message arrives.
     */
    public MixedNodeAdapter nodeAdapter;
    public MixedGroupAdapter groupAdapter;
    public boolean updating = false;
    public SwitchToGroupAdapter switchAdapter = null;
    public String[] roleNames;
    public int[] colors;
    /**
     * While an observer is active, 201 replies are forwarded here as address-prefixed bytes
     * instead of changing node state or showing a toast.
     */
    public androidx.lifecycle.MutableLiveData<byte[]> statusLive = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Receives 195 replies whose mode bits are zero, in place of the toast, while it has an active
     * observer.
     */
    public androidx.lifecycle.MutableLiveData<byte[]> keyLive = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<byte[]> vendorLive = new androidx.lifecycle.MutableLiveData<>();
    public androidx.lifecycle.MutableLiveData<Boolean> onOffLive = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Set true on 198/1 reports, through MainActivity.nodeController rather than this instance,
     * when an observer is active.
     */
    public androidx.lifecycle.MutableLiveData<Boolean> busyLive = new androidx.lifecycle.MutableLiveData<>();
    /**
     * Receives the fields of 197 reports of type 6, prefixed with the sender's address, while an
     * observer is active; those reports show no toast.
     */
    public androidx.lifecycle.MutableLiveData<byte[]> timerLive = new androidx.lifecycle.MutableLiveData<>();
    Context context;
    public int picturePosition;
    public int pictureMode;
    public int targetKind;
    public String nodeSyncKey;
    /**
     * Address plus payload of the latest vendor reply that answered the retry timer's node: the
     * payload's first six hex digits are dropped and the four-digit address put in their place.
     */
    public byte[] pendingPayload;

    /**
     * Reads the panel settings, subscribes to mesh messages and loads role names, backup list and
     * colours. Preferences come from MainActivity.activity, so that activity must exist before
     * construction.
     */
    public MeshHomeController(Context ctx, FragmentActivity fm, MainViewModel viewModel) {
        this.context = ctx;
        prefs = MainActivity.activity.getSharedPreferences("User", Context.MODE_PRIVATE);
        panelNameIndex = prefs.getInt("PannelNameIndex", 999);
        // Clamps the stored index: any value above 1 becomes 0 and is committed synchronously, so
        // a missing key (default 999) ends up stored as 0.
        if (panelNameIndex > 1) {
            prefs.edit().putInt("PannelNameIndex", 0).commit();
            panelNameIndex = 0;
        }
        // Only when panelNameIndex is not 1 are mesh messages routed to onMeshMessage; with 1 this
        // instance never reacts to MeshMessage objects.
        if (panelNameIndex != 1) {
            viewModel.getMessages().observe(fm, this::onMeshMessage);
        }
        roleNames = ctx.getResources().getStringArray(R.array.roleList);
        configName = prefs.getString("key_configuration_name", "empty_network");
        // load available networks
        networkNames = listBackupNames();
        // Gives each LiveData an initial value, null for the byte feeds and false for onOffLive,
        // before anything posts to them.
        statusLive.setValue(null);
        vendorLive.setValue(null);
        timerLive.setValue(null);
        onOffLive.setValue(false);
        keyLive.setValue(null);
        colors = ctx.getResources().getIntArray(R.array.cw_colors);
    }

    /**
     * Handles a 201 vendor reply and always sets featureReplied. With statusLive observed, four
     * hex digits of the node address replace the first six hex digits of the payload, so address
     * 0x0012 and payload "C9AABB0001" go out as the bytes of "00120001". Otherwise bit 0 of
     * parts[5] sets the node on or off and a toast is shown.
     */
    private void handleDimmerReply(NodeDisplayState state, int[] parts, String payloadHex) {
        retryTimer.featureReplied = true;
        if (statusLive.hasActiveObservers()) {
            String addrHex = String.format("%04X", state.node.getUnicastAddress());
            statusLive.setValue(HexCodec.hexToBytes(addrHex + payloadHex.substring(6)));
        } else {
            boolean isOn = (parts[5] & 0x01) != 0;
            state.setEnabled(isOn, false);
            refreshGroupStates(state);
            String msg = state.getName() + " " + (isOn
                    ? context.getString(R.string.status_on)
                    : context.getString(R.string.status_off));
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
            MainActivity.speakIfEnabled(msg);
            nodeAdapter.notifyDataSetChanged();
            nodeAdapter.groupAdapter.refreshView();
        }
    }

    /**
     * Handles a 205 lock reply only when parts[1] is 1; other subtypes leave lockReplied
     * unchanged. parts[2] is a result code: 0 and 1 also set the node off or on, 2 and 4 only
     * report, 3 opens the node's detail in mode 1 while MainActivity.pinDialogShown is false, and
     * any other code stays silent.
     */
    private void handleLockReply(NodeDisplayState state, int[] parts) {
        if (parts[1] == 1) {
            retryTimer.lockReplied = true;
            String result;
            switch (parts[2]) {
                case 0:
                    result = state.getName() + " " + context.getString(R.string.already_locked);
                    state.setEnabled(false, false);
                    break;
                case 1:
                    result = state.getName() + " " + context.getString(R.string.status_on);
                    state.setEnabled(true, false);
                    break;
                case 2:
                    result = state.getName() + " " + context.getString(R.string.operation_success);
                    break;
                case 3:
                    if (!MainActivity.pinDialogShown) {
                        // The detail view is opened by the node's list position from
                        // addressByNode; unboxing throws if loadNodes never registered this node.
                        int idx = ModenControlCommands.addressByNode.get(state);
                        MainActivity.pinDialogShown = true;
                        VirtualNodeFragment.mixedFragment.showNodeDetail(idx, 1);
                    }
                    // Returns before the toast and group refresh, so code 3 changes no displayed
                    // state.
                    return;
                case 4:
                    result = state.getName() + " " + context.getResources().getString(R.string.status_password_wrong);
                    break;
                default:
                    result = "";
                    break;
            }
            // An empty text, from an unknown code, skips the toast, speech and refresh.
            if (result.length() > 0) {
                ToastHelper.show(result,
                        ToastHelper.DISPLAY_DURATION,
                        ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(result);
                refreshGroupStates(state);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            }
        }
    }

    /**
     * Same result handling as handleLockReply, for the array built by toPayloadBytes from a string
     * report: the subtype and result sit at payload[2] and payload[3], which equal parts[2] and
     * parts[3] of that report.
     */
    private void handleLockReplyBytes(NodeDisplayState state, byte[] payload) {
        if (payload[2] == 1) {
            retryTimer.lockReplied = true;
            String result;
            // The switch compares signed byte values; codes 0 to 4 are unaffected, and a byte
            // above 0x7F lands in default.
            switch (payload[3]) {
                case 0:
                    result = state.getName() + " " + context.getString(R.string.already_locked);
                    state.setEnabled(false, false);
                    break;
                case 1:
                    result = state.getName() + " " + context.getString(R.string.status_on);
                    state.setEnabled(true, false);
                    break;
                case 2:
                    result = state.getName() + " " + context.getString(R.string.operation_success);
                    break;
                case 3:
                    if (!MainActivity.pinDialogShown) {
                        int idx = ModenControlCommands.addressByNode.get(state);
                        MainActivity.pinDialogShown = true;
                        VirtualNodeFragment.mixedFragment.showNodeDetail(idx, 1);
                    }
                    return;
                case 4:
                    result = state.getName() + " " + context.getResources().getString(R.string.status_password_wrong);
                    break;
                default:
                    result = "";
                    break;
            }
            if (result.length() > 0) {
                ToastHelper.show(result,
                        ToastHelper.DISPLAY_DURATION,
                        ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(result);
                refreshGroupStates(state);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            }
        }
    }

    /**
     * Deletes a group's members and the group from the mesh controller and writes a backup. The
     * static groups list is not changed here, so it still holds the group until loadGroups runs
     * again.
     */
    public static void removeGroup(MeshGroup displayGroup) {
        ModenControlCommands.clearGroupConfigs(displayGroup);
        for (NodeDisplayState displayState : displayGroup.getMembers()) {
            MainActivity.meshViewModel.getMeshRepository().getMeshController().removeNode(displayState.node);
        }
        // For a group at 0xFFFF nothing of that value is removed; instead every group in groups
        // whose packed value is not 0xFFFF is removed, without removing those groups' own members.
        if (displayGroup.meshNode.getPackedValue() != 0xFFFF) {
            MainActivity.meshViewModel.getMeshRepository().getMeshController().removeGroup(displayGroup.meshNode);
        } else {
            for (MeshGroup group : groups) {
                if (group.meshNode.getPackedValue() != 0xFFFF) {
                    MainActivity.meshViewModel.getMeshRepository().getMeshController().removeGroup(group.meshNode);
                }
            }
        }
        // Marks the configuration changed and saves it at once to the archive named by configName.
        configDirty = true;
        backupConfig();
    }

    /**
     * Clears the node's stored configuration, removes it from the controller and writes a backup;
     * nodes and nodesByAddress keep the entry until the next loadNodes.
     */
    private static void removeNode(NodeDisplayState node) {
        ModenControlCommands.clearNodeConfig(node);
        MainActivity.meshViewModel.getMeshRepository().getMeshController().removeNode(node.node);
        configDirty = true;
        backupConfig();
    }

    /**
     * Raises backupOnExit and writes the backup right away.
     */
    public static void requestBackup() {
        backupOnExit = true;
        backupConfig();
    }

    /**
     * Reads which indices a node reports and queues them for sending. Five payload bytes at hex
     * positions 14, 12, 10, 8 and 6 are read in that order; each below 0x80 adds its eight indices
     * value*8 to value*8+7, keeping those below otaUpdater.getVersion(). Example: with
     * getVersion() 20, byte 0x01 at position 6 and the rest 0x80 or more give 8 to 15; a byte 0x02
     * would add only 16 to 19.
     */
    public static void applyDisabledBits(NodeDisplayState node, String payloadHex) {
        int snapshot = 0xFF;
        TreeSet<Integer> solo = new TreeSet<>();
        for (int pos = 6 + 8; pos >= 6; pos -= 2) {
            snapshot = Integer.parseInt(payloadHex.substring(pos, pos + 2), 16);
            if (snapshot < 0x80) {
                for (int b = 0; b < 8; b++) {
                    int n = snapshot * 8 + b;
                    if (n < ModenControlCommands.otaUpdater.getVersion()) {
                        solo.add(n);
                    }
                }
            }
        }
        // A descending view backed by solo, not a copy: indices added to solo further down also
        // appear in it.
        TreeSet<Integer> firmwareSolo = (TreeSet<Integer>) solo.descendingSet();
        // Nothing reported: the byte read last, at hex position 6, becomes the node's model id,
        // the updater status is shown and, when the updater reports all clear, the method stops
        // without sending another chunk.
        if (firmwareSolo.size() == 0) {
            node.setModelId(snapshot);
            // The extra vendor command is skipped for the node whose 198/1 report set
            // lastSourceAddress.
            if (lastSourceAddress != node.node.getUnicastAddress()) {
                ModenControlCommands.sendNodeVendorCommand(node, 0x00F, 0xFF);
            }
            MainActivity.otaDialog.logView.setText(
                    ModenControlCommands.otaUpdater.getStatusText(snapshot));
            if (ModenControlCommands.otaUpdater.isAllClear()) {
                ModenControlCommands.otaUpdater.cancelNext();
                ModenControlCommands.otaUpdater.setFirmware(null);
                ModenControlCommands.otaUpdater.scheduleFinish();
                return;
            }
        }
        // Indices still queued, plus currentIndex when in range, are merged into solo, so the
        // stack is rebuilt without duplicates.
        if (!ModenControlCommands.otaUpdater.pendingChunks.empty()) {
            ModenControlCommands.otaUpdater.scheduleNext();
            if (ModenControlCommands.otaUpdater.currentIndex <
                    ModenControlCommands.otaUpdater.getVersion()) {
                solo.add(ModenControlCommands.otaUpdater.currentIndex);
            }
            while (!ModenControlCommands.otaUpdater.pendingChunks.empty()) {
                solo.add(ModenControlCommands.otaUpdater.pendingChunks.pop());
            }
        }
        // Pushes from the largest down, so the smallest index ends on top and is popped first;
        // with 8 to 15 the top is 8.
        for (int val : firmwareSolo) {
            ModenControlCommands.otaUpdater.pendingChunks.push(val);
        }
        ModenControlCommands.otaUpdater.sendNextChunk();
    }

    /**
     * Reports a node as alive from a string report. parts[0] is the address and parts[2] a status
     * byte: bit 7 clear gives a success toast with speech, set gives an error toast without
     * speech, and its low 7 bits index temperatureCurve.
     */
    private void handleAliveStatus(int[] parts) {
        int addr = parts[0];
        int alive = parts[2];
        boolean notify = (alive & 0x80) == 0;
        NodeDisplayState state = ModenControlCommands.nodesByAddress.get(addr);
        if (state == null) {
            return;
        }
        String message = state.getName() + " " + context.getString(R.string.status_alive);
        // An alive report always leaves the node shown as off.
        state.setEnabled(false, false);
        if (MainActivity.healthReport) {
            // Indices outside temperatureCurve skip the temperature part. In debug mode the
            // reading is appended; otherwise only readings of -20 or below, or 115 or above, are
            // mentioned and the node flagged.
            int raw = alive & 0x7F;
            if (raw < ModenControlCommands.temperatureCurve.length) {
                int temp = ModenControlCommands.temperatureCurve[raw];
                if (MainActivity.debugMode) {
                    message += ", " + context.getString(R.string.temperature) + " " + temp;
                } else if (temp <= -20 || temp >= 115) {
                    message += ", " + context.getString(R.string.temperature_abnormal);
                    ModenControlCommands.meshNodeView.flagAbnormal(addr);
                }
            }
        }
        if (notify) {
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                    ToastHelper.TYPE_SUCCESS, false);
            MainActivity.speakIfEnabled(message);
        } else {
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                    ToastHelper.TYPE_ERROR, false);
        }
        refreshGroupStates(state);
        nodeAdapter.notifyDataSetChanged();
    }

    /**
     * Applies an on/off status from a string report. stateArr[4] holds on (bit 0) and an alert
     * (bit 4); stateArr[2] holds a temperature index in bits 0 to 5 and a flag in bit 6;
     * stateArr[3] bits 0 to 5 are the transition steps. Example: stateArr[2] 0x45 gives index 5
     * with bit 6 set, so an error toast without speech.
     */
    private void handleOnOffStatus(int[] stateArr) {
        int bright = stateArr[4];
        int byte3 = stateArr[2];
        int byte4 = stateArr[3];
        boolean isOn = (bright & 0x01) != 0;
        int alert = (bright & 0x10) != 0 ? 1 : 0;
        int appliance = byte3 & 0x3F;
        int noise = (byte3 & 0x40) != 0 ? 1 : 0;
        int duration = byte4 & 0x3F;
        NodeDisplayState state = ModenControlCommands.nodesByAddress.get(stateArr[0]);
        if (state == null) {
            return;
        }
        state.setEnabled(isOn, false);
        // The text follows state.checked as left by setEnabled, not isOn directly.
        String message = state.getName() + " "
                + (state.checked
                ? context.getString(R.string.status_on)
                : context.getString(R.string.status_off));
        // Bit 6 set in stateArr[2] picks the error toast; clear picks the success toast with
        // speech.
        int noisy = noise ^ 1;
        // Unlike handleAliveStatus, an abnormal reading here only flags the node; the text gains
        // the abnormal and protection parts only from the alert bit.
        if (MainActivity.healthReport) {
            if (appliance < ModenControlCommands.temperatureCurve.length) {
                int t = ModenControlCommands.temperatureCurve[appliance];
                if (MainActivity.debugMode) {
                    message += ", " + context.getString(R.string.temperature)
                            + " " + t;
                } else if (t <= -20 || t >= 115) {
                    ModenControlCommands.meshNodeView.flagAbnormal(stateArr[0]);
                }
            }
        }
        if (alert != 0) {
            message += ", " + context.getString(R.string.temperature_abnormal);
            message += ", " + context.getString(R.string.protection);
        }
        // The transition steps are passed on for every known node, whatever the alert bit says.
        ModenControlCommands.meshNodeView.setTransitionSteps(duration);
        if (noisy != 0) {
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                    ToastHelper.TYPE_SUCCESS, false);
            MainActivity.speakIfEnabled(message);
        } else {
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                    ToastHelper.TYPE_ERROR, false);
        }
        refreshGroupStates(state);
        nodeAdapter.notifyDataSetChanged();
        nodeAdapter.groupAdapter.refreshView();
    }

    /**
     * Entry point for MeshMessage objects from the view model. A known sender is marked forced
     * first; then the message is dropped or claimed by the music-mode or vendor handlers, and only
     * unclaimed messages reach the type-specific branches.
     */
    private void onMeshMessage(MeshMessage msg) {
        int sourceId = msg.getSrc();
        int destId = msg.getDst();
        NodeDisplayState srcState = ModenControlCommands.nodesByAddress.get(sourceId);
        NodeDisplayState dstNode = ModenControlCommands.nodesByAddress.get(destId);
        Log.d("DDD.ADDRESS", String.format("%04X, %04X", sourceId, destId));
        boolean wasForced = true;
        if (srcState != null) {
            srcState.setForced(wasForced);
        }
        // Empty statements form a claim chain: a message between two known nodes whose destination
        // type is not 3 is dropped; in music mode handleMusicModeReport may claim it;
        // handleVendorMessage claims 207, 197 and 198 and returns false otherwise, including after
        // handling 199, so 195, 196, 201 and 205 reach the switch below.
        if (srcState != null && dstNode != null && dstNode.getType() != 3) ;
        else if (MainActivity.musicMode && handleMusicModeReport(msg)) ;
        else if (handleVendorMessage(msg)) ;
        else {
            // A reply answers the pending request only when it comes from a known node, is
            // addressed to this device's own address and its sender is the retry timer's node.
            boolean answersRetry = srcState != null && ModenControlCommands.ownAddress == destId &&
                    retryTimer.node == srcState;
            // On/off status takes one of four paths: a reply to the pending request, a report from
            // a single node, a group report without target state (ignored) and a group report with
            // target state.
            if (msg instanceof GenericOnOffStatus) {
                GenericOnOffStatus onOff = (GenericOnOffStatus) msg;
                boolean isOn = onOff.getPresentState();
                Boolean targetState = onOff.getTargetState();
                String message;
                if (answersRetry) {
                    retryTimer.onOffReplied = true;
                    int warning = 0;
                    // With a target state present, temperature and protection details are added,
                    // and protection turns the toast into a warning.
                    if (targetState != null) {
                        message = srcState.getName() + " " + (isOn
                                ? context.getString(R.string.status_on)
                                : context.getString(R.string.status_off));
                        if (MainActivity.healthReport) {
                            int raw = onOff.getTargetTemperature();
                            if (raw < ModenControlCommands.temperatureCurve.length) {
                                int t = ModenControlCommands.temperatureCurve[raw];
                                if (MainActivity.debugMode) {
                                    message += ", " + context.getString(R.string.temperature)
                                            + " " + t;
                                } else if (t <= -20 || t >= 115) {
                                    ModenControlCommands.meshNodeView.flagAbnormal(sourceId);
                                }
                            }
                        }
                        if (onOff.isInProtection()) {
                            warning = 1;
                            message += ", " + context.getString(R.string.temperature_abnormal);
                            message += ", " + context.getString(R.string.protection);
                        }
                        srcState.setEnabled(isOn, false);
                        ModenControlCommands.meshNodeView.setTransitionSteps(onOff.getTransitionSteps());
                    } else {
                        // Without a target state, retry state -1 reports plain success and leaves
                        // the node unchanged; other states set it from the present state.
                        if (retryTimer.state == -1) {
                            message = context.getString(R.string.operation_success);
                        } else {
                            message = srcState.getName() + " " +
                                    (isOn ? context.getString(R.string.status_on)
                                            : context.getString(R.string.status_off));
                            if (isOn) {
                                srcState.setEnabled(true, false);
                            } else {
                                srcState.setEnabled(false, false);
                            }
                        }
                    }
                    // Only retry states -1, 0 and 10 produce a toast and speech; other states
                    // update the display silently.
                    if (retryTimer.state == -1 || retryTimer.state == 0 ||
                            retryTimer.state == 10) {
                        ToastHelper.show(message,
                                ToastHelper.DISPLAY_DURATION,
                                warning != 0
                                        ? ToastHelper.TYPE_WARNING
                                        : ToastHelper.TYPE_SUCCESS, false);
                        MainActivity.speakIfEnabled(message);
                    }
                    refreshGroupStates(srcState);
                    nodeAdapter.notifyDataSetChanged();
                } else if (destId < 0xC000 || !onOff.isGroup()) {
                    // Reached for destinations below 0xC000 or messages that are not group
                    // messages; unknown senders end handling here.
                    if (srcState == null) {
                        return;
                    }
                    srcState.setEnabled(isOn, false);
                    message = srcState.getName() + " " + (srcState.checked
                            ? context.getString(R.string.status_on)
                            : context.getString(R.string.status_off));
                    boolean showToast = true;
                    // A target state of true gives an error toast without speech; false, or no
                    // target state, keeps the success toast with speech.
                    if (targetState != null) {
                        showToast = !targetState;
                        if (MainActivity.healthReport) {
                            int raw = onOff.getTargetTemperature();
                            if (raw < ModenControlCommands.temperatureCurve.length) {
                                int t = ModenControlCommands.temperatureCurve[raw];
                                if (MainActivity.debugMode) {
                                    message += ", " + context.getString(R.string.temperature)
                                            + " " + t;
                                } else if (t <= -20 || t >= 115) {
                                    ModenControlCommands.meshNodeView.flagAbnormal(sourceId);
                                }
                            }
                        }
                        if (onOff.isInProtection()) {
                            message += ", " + context.getString(R.string.temperature_abnormal);
                            message += ", " + context.getString(R.string.protection);
                        }
                        ModenControlCommands.meshNodeView.setTransitionSteps(onOff.getTransitionSteps());
                    }
                    if (showToast) {
                        ToastHelper.show(message,
                                ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_SUCCESS, ModenControlCommands.ownAddress != destId);
                        MainActivity.speakIfEnabled(message);
                    } else {
                        ToastHelper.show(message,
                                ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_ERROR, true);
                    }
                    refreshGroupStates(srcState);
                    nodeAdapter.notifyDataSetChanged();
                } else if (onOff.getTargetState() == null) {
                    // A group report without target state is ignored, and the final refresh below
                    // is skipped too.
                    return;
                } else {
                    // Repeat suppression: a group report is dropped when fewer than 1000 ms passed
                    // since the time stored by set and isExpired() equals the new state. Example:
                    // a report accepted at 5000 ms stores that time; one at 5600 ms is dropped if
                    // isExpired() matches, one at 6200 ms is always accepted. Destinations without
                    // an entry are never suppressed.
                    TimestampedFlag timed = ModenControlCommands.sceneById.get(destId);
                    if (timed != null) {
                        long now = System.currentTimeMillis();
                        if (now - timed.getTimestamp() < 1000
                                && timed.isExpired() == isOn) {
                            return;
                        }
                        timed.set(now, isOn);
                    }
                    // Only the first group with the destination's packed value is updated; its
                    // state then goes to the 0xFFFF group through updateParentGroup and to its
                    // members through updateGroupMembers.
                    for (MeshGroup g : groups) {
                        if (g.meshNode.getPackedValue() == destId) {
                            g.setChecked(isOn);
                            message = g.getName() + " "
                                    + (g.checked
                                    ? context.getString(R.string.status_on)
                                    : context.getString(R.string.status_off));
                            if (srcState != null) {
                                srcState.setEnabled(isOn, false);
                                refreshGroupStates(srcState);
                            }
                            ToastHelper.show(message,
                                    ToastHelper.DISPLAY_DURATION,
                                    ToastHelper.TYPE_WARNING, true);
                            MainActivity.speakIfEnabled(message);
                            updateParentGroup(g);
                            updateGroupMembers(g);
                            nodeAdapter.notifyDataSetChanged();
                            nodeAdapter.groupAdapter.refreshView();
                            break;
                        }
                    }
                }
                // Runs after each on/off path that did not return early.
                nodeAdapter.groupAdapter.refreshView();
            } else if (msg instanceof ConfigDefaultTtlStatus) {
                ConfigDefaultTtlStatus ttlStatus = (ConfigDefaultTtlStatus) msg;
                int ttlVal;
                String message;
                // TTL status is treated as an alive report: the node is shown off and the TTL's
                // low 7 bits index temperatureCurve. A reply to the pending request always uses
                // the success toast; other reports use bit 7 of the TTL to choose success or
                // error.
                if (answersRetry) {
                    retryTimer.onOffReplied = true;
                    message = srcState.getName() + " "
                            + context.getString(R.string.status_alive);
                    srcState.setEnabled(false, false);
                    if (MainActivity.healthReport) {
                        ttlVal = ttlStatus.getTtl() & 0x7F;
                        if (ttlVal < ModenControlCommands.temperatureCurve.length) {
                            int t = ModenControlCommands.temperatureCurve[ttlVal];
                            if (MainActivity.debugMode) {
                                message += ", " + context.getString(R.string.temperature)
                                        + " " + t;
                            } else if (t <= -20 || t >= 115) {
                                message += ", " + context.getString(R.string.temperature_abnormal);
                                ModenControlCommands.meshNodeView.flagAbnormal(sourceId);
                            }
                        }
                    }
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                            ToastHelper.TYPE_SUCCESS, false);
                    MainActivity.speakIfEnabled(message);
                } else if (srcState != null) {
                    ttlVal = ttlStatus.getTtl();
                    boolean notify = (ttlVal & 0x80) == 0;
                    message = srcState.getName() + " "
                            + context.getString(R.string.status_alive);
                    srcState.setEnabled(false, false);
                    if (MainActivity.healthReport) {
                        int raw = ttlStatus.getTtl() & 0x7F;
                        if (raw < ModenControlCommands.temperatureCurve.length) {
                            int t = ModenControlCommands.temperatureCurve[raw];
                            if (MainActivity.debugMode) {
                                message += ", " + context.getString(R.string.temperature)
                                        + " " + t;
                            } else if (t <= -20 || t >= 115) {
                                message += ", "
                                        + context.getString(R.string.temperature_abnormal);
                                ModenControlCommands.meshNodeView.flagAbnormal(sourceId);
                            }
                        }
                    }
                    if (notify) {
                        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_SUCCESS,
                                ModenControlCommands.ownAddress != destId);
                        MainActivity.speakIfEnabled(message);
                    } else {
                        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_ERROR, true);
                    }
                } else {
                    // TTL status from an unknown sender is ignored without refreshing.
                    return;
                }
                refreshGroupStates(srcState);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            } else if (msg instanceof ConfigNodeResetStatus) {
                // A reset status from a known node marks it off, clears its forced flag, then
                // removes it and writes a backup through removeNode; the two paths differ in
                // setting onOffReplied and in the toast's last argument.
                if (srcState != null) {
                    String title;
                    if (answersRetry) {
                        retryTimer.onOffReplied = true;
                        srcState.setEnabled(false, true);
                        srcState.setForced(false);
                        refreshGroupStates(srcState);
                        nodeAdapter.notifyDataSetChanged();
                        title = srcState.getName() + " "
                                + context.getString(R.string.operation_success);
                        ToastHelper.show(title, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_SUCCESS, false);
                    } else {
                        srcState.setEnabled(false, true);
                        srcState.setForced(false);
                        refreshGroupStates(srcState);
                        nodeAdapter.notifyDataSetChanged();
                        title = srcState.getName() + " "
                                + context.getString(R.string.operation_success);
                        ToastHelper.show(title, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_SUCCESS, true);
                    }
                    MainActivity.speakIfEnabled(title);
                    nodeAdapter.groupAdapter.refreshView();
                    removeNode(srcState);
                    return;
                }
                return;
            } else if (msg instanceof VendorModelMessageStatus) {
                // The payload is parsed before the sender check; an unknown sender ends handling
                // here.
                String payload = CodecUtil.toHexString(
                        ((VendorModelMessageStatus) msg).getAccessPayload(), false);
                int[] parts = ModenControlCommands.parseAddressBytes(payload);
                if (srcState == null) {
                    return;
                }
                // Only replies to the pending request are kept in pendingPayload.
                if (answersRetry) {
                    pendingPayload = HexCodec.hexToBytes(
                            String.format("%04X", sourceId) + payload.substring(6));
                }
                // parts[0] is the opcode; opcodes other than 195, 196, 201 and 205 are ignored
                // here.
                switch (parts[0]) {
                    case 195:
                        handleVendorStatus(answersRetry, srcState, parts, payload);
                        break;
                    case 196:
                        // The last argument is true when the reply was not addressed to this
                        // device.
                        handleTimerReply(answersRetry, srcState, parts, ModenControlCommands.ownAddress != destId);
                        break;
                    case 201:
                        handleDimmerReply(srcState, parts, payload);
                        break;
                    case 205:
                        Log.d("DDD", "response = " + payload);
                        handleLockReply(srcState, parts);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on a password check. Key code 1 resets the network on success and does nothing on
     * failure. Key code 2 accepts and selects the network tab on success; on failure the counter
     * rises, and the third failure in a row overwrites both stored keys with the fixed value shown
     * and restarts the count. Example: failures one and two return early, the third writes the
     * keys, a fourth counts as one again. Other key codes clear the counter.
     */
    @SuppressLint("ApplySharedPref")
    public static void applyPasswordResult(int keyCode, boolean failed) {
        switch (keyCode) {
            case 1:
                if (!failed) {
                    resetNetwork(false);
                }
                break;
            case 2:
                if (!failed) {
                    failedPasswordCount = 0;
                    MainActivity.provKeyAccepted = true;
                    MainActivity.selectNetworkTab();
                    return;
                }
                ++failedPasswordCount;
                if (failedPasswordCount == 3) {
                    // ProvKey is written with apply and AdminKey with commit; both go to the same
                    // preferences file.
                    prefs.edit().putString("ProvKey", "0000").apply();
                    prefs.edit().putString("AdminKey", "0000").commit();
                } else {
                    return;
                }
                failedPasswordCount = 0;
                break;
            default:
                failedPasswordCount = 0;
                break;
        }
    }

    /**
     * Deletes the archive with the given name plus ".stx" from the backup folder under the public
     * Documents directory, creating the folder first if missing; a missing file is ignored.
     */
    public static void deleteBackupFile(String name) {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "STX_MeshPanel";
        java.io.File dir = new java.io.File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(path + File.separator + name + ".stx");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Starts a network reset: saves node configurations, raises waitingForBackup, reloads the
     * network, stops auto scan, pauses the node view, points the repository at the app's external
     * files directory and opens the configuration editor with keepDefinition as the resetKey
     * extra.
     */
    public static void resetNetwork(boolean keepDefinition) {
        ModenControlCommands.saveNodeConfigs(MainActivity.activity);
        MainActivity.waitingForBackup = true;
        MainActivity.meshViewModel.reloadNetwork();
        MainActivity.autoScan.stop();
        ModenControlCommands.meshNodeView.setPaused(true);
        failedPasswordCount = 0;
        Log.d("DDD.afterdel2", MainActivity.meshViewModel.getMeshRepository().getMeshController().describeNodes());
        initStorageDir();
        Log.d("DDD.afterdel3", MainActivity.meshViewModel.getMeshRepository().getMeshController().describeNodes());
        openConfigEditor(keepDefinition);
    }

    /**
     * Creates the app's external files directory if needed and sets it, with a trailing separator,
     * as the repository's working directory.
     */
    public static void initStorageDir() {
        java.io.File dir = new java.io.File(
                MainActivity.activity.getExternalFilesDir(null) + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        MainActivity.meshViewModel.getMeshRepository().setDirectory(
                MainActivity.activity.getExternalFilesDir(null) + File.separator);
    }

    /**
     * Exports the current network to configName plus ".stx" in the backup folder under public
     * Documents, truncating any file of that name. Only FileNotFoundException is caught, and it is
     * only logged.
     */
    public static void backupConfig() {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "STX_MeshPanel";
        java.io.File dir = new java.io.File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(path + File.separator + configName + ".stx");
        try {
            String absPath = MainActivity.activity.getExternalFilesDir(null).toString();
            FileOutputStream os = new FileOutputStream(file);
            MainActivity.meshViewModel.exportToStream(absPath, os);
            Log.d("DDD", "backup configuration");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("DDD", "ERR: backup configuration");
        }
    }

    /**
     * Finds a name ignoring case and returns its index; an unknown name gets the last index, so a
     * name equal to the last entry reads the same as an unknown one. An empty list gives -1.
     */
    public static int indexOfNetwork(String name) {
        int i = 0;
        while (i < networkNames.size()) {
            if (networkNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
            i++;
        }
        return networkNames.size() - 1;
    }

    /**
     * Packs a parsed string report into 7 bytes: the 16-bit address in parts[0] goes big-endian
     * into bytes 0 and 1, and parts[2] to parts[6] are copied, so the opcode in parts[1] is not
     * carried. Example: {0x0012, 205, 1, 3, 0, 0, 0} gives 00 12 01 03 00 00 00. It expects at
     * most seven parts, as parseHexBytes produces.
     */
    private byte[] toPayloadBytes(int[] parts) {
        byte[] payload = new byte[7];
        payload[0] = (byte) ((parts[0] >> 8) & 0xFF);
        payload[1] = (byte) (parts[0] & 0xFF);
        int i = 2;
        while (i < parts.length) {
            payload[i] = (byte) parts[i];
            i++;
        }
        return payload;
    }

    /**
     * Imports abc123.stx from the app's external files directory when it exists: the file is read
     * with limit 0x100000, written as mesh.zip, extracted there with the fixed password, and
     * mesh.json imported before the network reloads. reloadNeeded and imported are set before the
     * import call, so they stay set if it throws; any failure is only logged.
     */
    public static void importAbc123Config() {
        java.lang.String filePath =
                java.lang.String.valueOf(MainActivity.activity.getExternalFilesDir((String) null))
                        + java.io.File.separator + "abc123.stx";
        java.io.File file = new java.io.File(filePath);
        if (! file.exists()) return;
        try {
            java.lang.String absPath = MainActivity.activity.getExternalFilesDir((String) null)
                                               .toString();
            byte[] bytes;
            try (java.io.InputStream is = new java.io.FileInputStream(file)) {
                bytes = FileUtils.readAll(is, 0x100000);
            }
            try (java.io.OutputStream os = new java.io.FileOutputStream(
                    absPath + java.io.File.separator + "mesh.zip")) {
                os.write(bytes);
            }

            new ZipFile(absPath + java.io.File.separator + "mesh.zip",
                    "ZIP_PASSWORD_PLACEHOLDER".toCharArray()).extractAll(absPath);
            java.io.File unzip = new java.io.File(absPath + java.io.File.separator + "mesh.json");
            // Without mesh.json the zip is deleted and the exception sends control to the catch
            // block, so nothing is imported.
            if (! unzip.exists() || ! unzip.isFile()) {
                java.io.File discard =
                        new java.io.File(absPath + java.io.File.separator + "mesh.zip");
                if (discard.exists() && discard.isFile()) discard.delete();
                throw new java.lang.IllegalArgumentException();
            }

            MainActivity.reloadNeeded = true;
            imported = true;

            // import network configuration
            android.net.Uri jsonUri = android.net.Uri.fromFile(unzip);
            MainActivity.meshViewModel.getMeshRepository().importFromUri(absPath, jsonUri);

            // mesh.zip is removed after import; the extracted mesh.json stays in the directory.
            java.io.File discard = new java.io.File(absPath + java.io.File.separator + "mesh.zip");
            if (discard.exists() && discard.isFile()) discard.delete();

            MainActivity.meshViewModel.reloadNetwork();
        } catch (java.lang.Exception e) {
            android.util.Log.d("DDD", "Import Error");
        }
    }

    /**
     * Same pipeline as importAbc123Config, but the archive comes from the app's assets and neither
     * reloadNeeded nor imported is set. loadCurrentConfig uses it with empty_network.stx as its
     * fallback.
     */
    public static void importAssetConfig(String assetFileName) {
        try {
            java.lang.String absPath = MainActivity.activity.getExternalFilesDir((String) null)
                                               .toString();
            byte[] bytes;
            try (java.io.InputStream is = MainActivity.activity.getAssets().open(assetFileName)) {
                bytes = FileUtils.readAll(is, 0x100000);
            }
            try (java.io.OutputStream os = new java.io.FileOutputStream(
                    absPath + java.io.File.separator + "mesh.zip")) {
                os.write(bytes);
            }

            new ZipFile(absPath + java.io.File.separator + "mesh.zip",
                    "ZIP_PASSWORD_PLACEHOLDER".toCharArray()).extractAll(absPath);

            java.io.File tempFile = new java.io.File(absPath + java.io.File.separator + "mesh.json");
            if (! tempFile.exists() || ! tempFile.isFile()) {
                java.io.File discardFile =
                        new java.io.File(absPath + java.io.File.separator + "mesh.zip");
                if (discardFile.exists() && discardFile.isFile()) discardFile.delete();
                throw new java.lang.IllegalArgumentException();
            }

            // import network configuration
            android.net.Uri jsonFile = android.net.Uri.fromFile(tempFile);
            MainActivity.meshViewModel.getMeshRepository().importFromUri(absPath, jsonFile);

            java.io.File discardFile =
                    new java.io.File(absPath + java.io.File.separator + "mesh.zip");
            if (discardFile.exists() && discardFile.isFile()) discardFile.delete();

            MainActivity.meshViewModel.reloadNetwork();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DDD", "Import Error.1");
        }
    }

    /**
     * Loads configName plus ".stx" from the backup folder under public Documents into the
     * repository and sets reloadNeeded. A missing archive, or any failure in reading, extracting
     * or importing, falls back to the empty_network.stx asset.
     */
    public static void loadCurrentConfig() {
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "STX_MeshPanel";
        java.io.File dir = new java.io.File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String filePath = path + File.separator + configName + ".stx";
        java.io.File file = new java.io.File(filePath);
        if (!file.exists()) {
            Log.d("DDD", "import_MeshConfigFromApp not exist..." + filePath);
            importAssetConfig("empty_network.stx");
            return;
        }
        Log.d("DDD", "load file:" + filePath);
        try {
            String absPath = MainActivity.activity.getExternalFilesDir(null).toString();
            byte[] buffer;
            try (InputStream is = new FileInputStream(file)) {
                buffer = FileUtils.readAll(is, 1024 * 1024);
            }
            try (OutputStream os = new FileOutputStream(absPath + File.separator + "mesh.zip")) {
                os.write(buffer);
            }
            new ZipFile(absPath + File.separator + "mesh.zip", "ZIP_PASSWORD_PLACEHOLDER".toCharArray())
                    .extractAll(absPath);
            java.io.File json = new java.io.File(absPath + File.separator + "mesh.json");
            if (!json.exists() || !json.isFile()) {
                java.io.File zipFile = new java.io.File(absPath + File.separator + "mesh.zip");
                if (zipFile.exists() && zipFile.isFile()) {
                    zipFile.delete();
                }
                throw new IllegalArgumentException();
            }
            MainActivity.reloadNeeded = true;
            // import network configuration
            Uri jsonUri = Uri.fromFile(json);
            MainActivity.meshViewModel.getMeshRepository().importFromUri(absPath, jsonUri);
            java.io.File zipFile = new java.io.File(absPath + File.separator + "mesh.zip");
            if (zipFile.exists() && zipFile.isFile()) {
                zipFile.delete();
            }
            MainActivity.meshViewModel.reloadNetwork();
        } catch (Exception e) {
            // A failure even after mesh.json was imported still ends with the asset import.
            Log.d("DDD", "Import Error.2");
            importAssetConfig("empty_network.stx");
        }
    }

    /**
     * Opens the configuration editor for result with request code 888, passing the JSON path built
     * from the external files directory and the controller's file name, grpPos and resetKey.
     * requireNonNull throws if the repository has no controller; activityDepth is raised before
     * the start.
     */
    public static void openConfigEditor(boolean keepDefinition) {
        android.content.Intent intent =
                new android.content.Intent(MainActivity.activity, ModenConfigActivity.class);
        MeshController activeConfig = MainActivity.meshViewModel.getMeshRepository().getMeshController();
        Objects.requireNonNull(activeConfig);
        intent.putExtra("JSON", java.lang.String.valueOf(
                MainActivity.activity.getExternalFilesDir((String) null)) +
                java.io.File.separator +
                activeConfig.getFileName() + ".json");
        intent.putExtra("grpPos", groupPosition);
        intent.putExtra("resetKey", keepDefinition);
        ++MainActivity.activityDepth;
        MainActivity.activity.startActivityForResult(intent, 888);
    }

    /**
     * Splits a status string on '@' and parses exactly seven hex fields. Example:
     * "0012@C9@01@00@00@00@01" gives {0x12, 201, 1, 0, 0, 0, 1}. Fewer than seven fields throws
     * ArrayIndexOutOfBoundsException, non-hex text throws NumberFormatException, and extra fields
     * are ignored.
     */
    private int[] parseHexBytes(String data) {
        int[] cmd = new int[]{0, 0, 0, 0, 0, 0, 0};
        String[] args = data.split("@");

        for (int i = 0; i < cmd.length; ++i) {
            cmd[i] = Integer.parseInt(args[i], 16);
        }
        return cmd;
    }

    /**
     * Builds four on and four off image paths in the Node folder from the default lock name
     * tables, which must hold at least four entries each.
     */
    private static void initNodeImageUris(Context ctx) {
        for (int i = 0; i < 4; i++) {
            nodeOnImageUris[i] = Uri.parse(ctx.getExternalFilesDir(null)
                    + File.separator + "Node" + File.separator +
                    ModenControlCommands.defaultLockOnNames[i]);
            nodeOffImageUris[i] = Uri.parse(ctx.getExternalFilesDir(null)
                    + File.separator + "Node" + File.separator +
                    ModenControlCommands.defaultLockNames[i]);
        }
    }

    /**
     * Handles a 195 vendor reply, acting only when bits 3 to 6 of parts[5] are zero: 0x01 gives
     * (0x01 & 0x78) >> 3 = 0 and sets the node on, while 0x09 gives 1 and is ignored. With keyLive
     * observed, the address-prefixed payload is forwarded instead of changing state.
     */
    private void handleVendorStatus(boolean answersRetry, NodeDisplayState state,
                                    int[] parts, String payloadHex) {
        Log.d("DDD.C3", payloadHex);
        if (((parts[5] & 0x78) >> 3) == 0) {
            retryTimer.lampTimerReplied = true;
            if (keyLive.hasActiveObservers()) {
                String addrHex = String.format("%04X", state.node.getUnicastAddress());
                keyLive.setValue(HexCodec.hexToBytes(addrHex + payloadHex.substring(6)));
            } else {
                boolean isOn = (parts[5] & 0x01) != 0;
                state.setEnabled(isOn, false);
                refreshGroupStates(state);
                String msg = state.getName() + " " + (isOn
                        ? context.getString(R.string.status_on)
                        : context.getString(R.string.status_off));
                ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(msg);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            }
        }
    }

    /**
     * String-report form of handleVendorStatus: the mode and on bits come from payload[6], which
     * is parts[6] of the report, one index later than the vendor form because the string report
     * starts with the address. With keyLive observed, the whole 7-byte array is forwarded.
     */
    private void handleLightReply(NodeDisplayState state, byte[] payload) {
        if (((payload[6] & 0x78) >> 3) == 0) {
            retryTimer.lampTimerReplied = true;
            if (keyLive.hasActiveObservers()) {
                keyLive.setValue(payload);
            } else {
                boolean isOn = (payload[6] & 0x01) != 0;
                state.setEnabled(isOn, false);
                refreshGroupStates(state);
                String msg = state.getName() + " " + (isOn
                        ? context.getString(R.string.status_on)
                        : context.getString(R.string.status_off));
                ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                MainActivity.speakIfEnabled(msg);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            }
        }
    }

    /**
     * Handles a 196 timer reply and always sets timerReplied. Subtype 1 passes the fields to
     * parseVendorId without a toast; subtype 2 reports a settings change when parts[2] is 2, or
     * else the on/off state in parts[2], which also sets nodes that are not marked. Other subtypes
     * do nothing more.
     */
    private void handleTimerReply(boolean answersRetry, NodeDisplayState state,
                                  int[] parts, boolean silent) {
        retryTimer.timerReplied = true;
        if (parts[1] == 1) {
            state.parseVendorId(parts);
        } else if (parts[1] == 2) {
            String timerMsg;
            if (parts[2] == 2) {
                timerMsg = state.getName() + " " + context.getString(
                        answersRetry ? R.string.operation_success
                                : R.string.mesg_timer_setting_changed);
            } else {
                if (!state.isMarked()) {
                    state.setEnabled(parts[2] != 0, false);
                }
                timerMsg = state.getName() + " " + (parts[2] != 0
                        ? context.getString(R.string.status_on)
                        : context.getString(R.string.status_off));
            }
            // The last toast argument is true only for reports that neither answer the pending
            // request nor were addressed to this device.
            ToastHelper.show(timerMsg, ToastHelper.DISPLAY_DURATION,
                    ToastHelper.TYPE_SUCCESS, !answersRetry && silent);
            MainActivity.speakIfEnabled(timerMsg);
            // Marked nodes keep their displayed state, so groups and lists are not refreshed for
            // them.
            if (!state.isMarked()) {
                refreshGroupStates(state);
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
            }
        }
    }

    /**
     * Stores both adapters; the 198/1 path refreshes through groupAdapter, while other handlers go
     * through nodeAdapter.groupAdapter.
     */
    public void setAdapters(MixedNodeAdapter nodes, MixedGroupAdapter groups) {
        this.nodeAdapter = nodes;
        this.groupAdapter = groups;
    }

    /**
     * Rolls one node's state up to the groups containing it, skipping type-8 nodes and groups with
     * no forced node. A node turned on turns its groups on, except type-8 groups; a node turned
     * off turns a group off only when no member other than type 8 is still on. Example: members A
     * and B with B on; A reported off leaves the group on. A type-8 group can be turned off here
     * but never on.
     */
    public void refreshGroupStates(NodeDisplayState state) {
        if (state.getType() == 8) {
            return;
        }
        for (MeshGroup group : groups) {
            if (!group.getMembers().contains(state) || !group.isAnyNodeForced()) {
                continue;
            }
            if (state.isChecked()) {
                if (group.getType() != 8) {
                    group.setChecked(true);
                }
                continue;
            }
            boolean allOff = true;
            for (NodeDisplayState ns : group.getMembers()) {
                if (ns.isChecked() && ns.getType() != 8) {
                    allOff = false;
                    break;
                }
            }
            if (allOff) {
                group.setChecked(false);
            }
        }
    }

    /**
     * Handles a status string, where parts[0] is the source address and parts[1] the opcode.
     * Addresses below 1 are ignored and a known node is marked forced before the switch. Case
     * labels match in any order, so 205, 195 and 196 still reach their own cases although default
     * is listed before them.
     */
    public void onStatusMessage(String payload) {
        int[] parts = parseHexBytes(payload);
        Log.d("DDD.ADDRESS", String.format("%04X, %02X", parts[0], parts[1]));
        if (parts[0] < 1) {
            return;
        }
        NodeDisplayState state = ModenControlCommands.nodesByAddress.get(parts[0]);
        if (state != null) {
            state.setForced(true);
        }
        String message;
        switch (parts[1]) {
            case 201:
                state = ModenControlCommands.nodesByAddress.get(parts[0]);
                if (state == null) {
                    return;
                }
                retryTimer.featureReplied = true;
                // With statusLive observed, the packed bytes are forwarded and the method returns
                // before the list refresh; otherwise bit 0 of parts[6] sets the node on or off.
                if (statusLive.hasActiveObservers()) {
                    statusLive.setValue(toPayloadBytes(parts));
                    return;
                } else {
                    boolean isOn = (parts[6] & 0x01) != 0;
                    state.setEnabled(isOn, false);
                    refreshGroupStates(state);
                    String msg = state.getName() + " " + (isOn
                            ? context.getString(R.string.status_on)
                            : context.getString(R.string.status_off));
                    ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_SUCCESS, false);
                    MainActivity.speakIfEnabled(msg);
                }
                nodeAdapter.notifyDataSetChanged();
                nodeAdapter.groupAdapter.refreshView();
                break;
            case 197:
                state = ModenControlCommands.nodesByAddress.get(parts[0]);
                if (state == null) {
                    return;
                }
                // Unknown report types fall back to 0 so the systemErrors lookup stays in range;
                // nothing is shown unless autoNotify is on.
                int item = parts[2];
                if (item >= MainActivity.systemErrors.length) {
                    item = 0;
                }
                if (MainActivity.autoNotify) {
                    message = state.name + " " + MainActivity.systemErrors[item];
                    // Type 5 appends the 16-bit value from parts[3] and parts[4]: 0x01 and 0x2C
                    // give 300. Type 3 reads parts[4] as signed: 0xF6 is 246 and shows as -10.
                    if (item == 5) {
                        try {
                            message += " " + ((parts[3] << 8) | parts[4]);
                        } catch (Exception e) {
                            message += " NULL";
                        }
                    } else if (item == 3) {
                        try {
                            int value = parts[4];
                            message += " " + (value > 127 ? value - 256 : value);
                        } catch (Exception e) {
                            message += " NULL";
                        }
                    } else if (item == 6) {
                        // Type 6 forwards parts[2] to parts[6] behind the address and leaves the
                        // switch without a toast or log entry.
                        if (timerLive.hasActiveObservers()) {
                            String addrHex = String.format("%04X", state.node.getUnicastAddress());
                            timerLive.setValue(HexCodec.hexToBytes(addrHex + String.format("%02X%02X%02X%02X%02X",
                                    parts[2], parts[3], parts[4], parts[5], parts[6])));
                        }
                        break;
                    }
                    MainActivity.statusText.setText(Html.fromHtml(
                            ModenControlCommands.appendLog(message, false)));
                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                            ToastHelper.TYPE_MODE, false);
                    MainActivity.speakIfEnabled(message);
                }
                break;
            default:
                // Opcodes below 0xC0 are plain on/off reports; other opcodes without a case are
                // ignored. A source of 0xC000 or above is treated as a group with that packed
                // value, with the same 1000 ms repeat suppression as onMeshMessage and bit 0 of
                // parts[4] as the state.
                if (parts[1] < 0xC0) {
                    int sceneId = parts[0];
                    if (sceneId >= 0xC000) {
                        boolean isOn = (parts[4] & 0x01) != 0;
                        TimestampedFlag timed = ModenControlCommands.sceneById.get(sceneId);
                        if (timed != null) {
                            long now = System.currentTimeMillis();
                            if (now - timed.getTimestamp() < 1000
                                    && timed.isExpired() == isOn) {
                                return;
                            }
                            timed.set(now, isOn);
                        }
                        for (MeshGroup gr : groups) {
                            if (gr.meshNode.getPackedValue() == sceneId) {
                                gr.setChecked(isOn);
                                message = gr.getName() + " " + (gr.checked
                                        ? context.getString(R.string.status_on)
                                        : context.getString(R.string.status_off));
                                ToastHelper.show(message,
                                        ToastHelper.DISPLAY_DURATION,
                                        ToastHelper.TYPE_WARNING, true);
                                MainActivity.speakIfEnabled(message);
                                updateParentGroup(gr);
                                updateGroupMembers(gr);
                                nodeAdapter.notifyDataSetChanged();
                                nodeAdapter.groupAdapter.refreshView();
                                break;
                            }
                        }
                        return;
                    }
                    // For a node, a report from the retry timer's node answers it; marked nodes
                    // are handled as alive reports, others as on/off status.
                    state = ModenControlCommands.nodesByAddress.get(parts[0]);
                    if (state == null) {
                        return;
                    }
                    if (retryTimer.node == state) retryTimer.onOffReplied = true;
                    if (state.isMarked()) {
                        handleAliveStatus(parts);
                    } else {
                        handleOnOffStatus(parts);
                    }
                }
                break;
            case 205:
                state = ModenControlCommands.nodesByAddress.get(parts[0]);
                if (state == null) {
                    return;
                }
                handleLockReplyBytes(state, toPayloadBytes(parts));
                break;
            case 195:
                // Uses the lookup made before the switch, which finds the same node.
                if (state == null) {
                    return;
                }
                handleLightReply(state, toPayloadBytes(parts));
                break;
            case 196:
                state = ModenControlCommands.nodesByAddress.get(parts[0]);
                if (state == null) {
                    return;
                }
                retryTimer.timerReplied = true;
                // Subtype 1 syncs the timer through parseVendorIdOffset and announces it; subtype
                // 2 reports a setting change when parts[3] is 2, or the on/off state in parts[3],
                // fields one index later than in handleTimerReply.
                if (parts[2] == 1) {
                    state.parseVendorIdOffset(parts);
                    String replyMsg = state.getName() + " " + context.getString(R.string.mesg_timer_synced);
                    ToastHelper.show(replyMsg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                    MainActivity.speakIfEnabled(replyMsg);
                    return;
                }
                if (parts[2] == 2) {
                    String timerMsg;
                    if (parts[3] == 2) {
                        timerMsg = state.getName() + " " + context.getString(
                                R.string.mesg_timer_setting_changed);
                    } else {
                        if (!state.isMarked()) {
                            state.setEnabled(parts[3] == 0 ? false : true,
                                    false);
                        }
                        timerMsg = state.getName() + " " + (parts[3] != 0
                                ? context.getString(R.string.status_on)
                                : context.getString(R.string.status_off));
                    }
                    ToastHelper.show(timerMsg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                    MainActivity.speakIfEnabled(timerMsg);
                    if (!state.isMarked()) {
                        refreshGroupStates(state);
                        nodeAdapter.notifyDataSetChanged();
                        nodeAdapter.groupAdapter.refreshView();
                    }
                }
                break;
        }
    }

    /**
     * Pushes a group's state down to its forced-mode members, skipping type-8 groups and members;
     * marked members are set off instead of following the group.
     */
    public void updateGroupMembers(MeshGroup changed) {
        if (changed.getType() == 8) {
            return;
        }
        for (NodeDisplayState member : changed.getMembers()) {
            if (!member.isForcedMode() || member.getType() == 8) {
                continue;
            }
            if (member.isMarked()) {
                member.setEnabled(false, false);
                continue;
            }
            member.setEnabled(changed.isChecked(), false);
        }
    }

    /**
     * Keeps the 0xFFFF group and the others in step. For any other group, turning it on turns the
     * 0xFFFF group on when any non-0xFFFF group is checked, and turning it off turns the 0xFFFF
     * group off only when none is checked. A change to the 0xFFFF group itself is copied to every
     * other non-empty, forced, non-type-8 group. Type-8 groups change nothing.
     */
    public void updateParentGroup(MeshGroup gr) {
        if (gr.getType() == 8) {
            return;
        }
        if (gr.getMeshNode().getPackedValue() != 0xFFFF) {
            MeshGroup allOn = null;
            if (gr.isChecked()) {
                boolean anyOn = false;
                for (MeshGroup g : groups) {
                    // If several groups carry 0xFFFF, the last one in the list is the one updated.
                    if (g.getMeshNode().getPackedValue() == 0xFFFF) {
                        allOn = g;
                    } else if (g.isChecked()) {
                        anyOn = true;
                    }
                }
                if (anyOn && allOn != null) {
                    allOn.setChecked(true);
                }
            } else {
                boolean allOff = true;
                for (MeshGroup g : groups) {
                    if (g.getMeshNode().getPackedValue() == 0xFFFF) {
                        allOn = g;
                    } else if (g.isChecked()) {
                        allOff = false;
                    }
                }
                if (allOff && allOn != null) {
                    allOn.setChecked(false);
                }
            }
        } else {
            boolean isChecked = gr.isChecked();
            for (MeshGroup g : groups) {
                if (g != gr && g.getMembers().size() != 0
                        && g.isForcedMode() && g.getType() != 8) {
                    g.setChecked(isChecked);
                }
            }
        }
    }

    /**
     * Marks each group forced when at least one member is in forced mode and clears it otherwise,
     * so an empty group ends up not forced.
     */
    public void refreshGroupEnabled() {
        for (MeshGroup group : groups) {
            boolean anyEnabled = false;
            for (NodeDisplayState ns : group.getMembers()) {
                if (ns.isForcedMode()) {
                    anyEnabled = true;
                    break;
                }
            }
            if (!anyEnabled) {
                group.setForced(false);
            } else {
                group.setForced(true);
            }
        }
    }

    /**
     * Assigns groups through ModenControlCommands.assignGroups, then gives each group the first
     * role index r below roleNames.length that no member contradicts; ids 1 to 3, an id equal to r
     * and nodes without elements never conflict. Example: members with ids 5 and 1 fail r 0 to 4
     * and get type 5; ids 5 and 6 fail every r and keep type 0, which is set after each failed
     * try.
     */
    public void assignDefaultNodeIds() {
        int roleCount = roleNames.length;
        ModenControlCommands.assignGroups(nodes, groups);
        for (MeshGroup group : groups) {
            for (int r = 0; r < roleCount; r++) {
                boolean conflict = false;
                for (NodeDisplayState ns : group.getMembers()) {
                    // 0x7777 cannot come from the masked id, which is at most 127, so it stays
                    // only when the node has no elements.
                    int id = 0x7777;
                    for (Element el : ns.getNode().getElements().values()) {
                        // Element names must be hex text or parseInt throws; only the first
                        // element in values() order is read, and its low 7 bits form the id.
                        id = Integer.parseInt(el.getName(), 16) & 0x7F;
                        break;
                    }
                    if (id == 0x7777 || (id >= 1 && id <= 3) || id == r) {
                        continue;
                    }
                    conflict = true;
                    break;
                }
                if (!conflict) {
                    group.setType(r);
                    break;
                }
                group.setType(0);
            }
        }
    }

    /**
     * Lists the .stx archives in the backup folder under public Documents, creating the folder if
     * needed, and returns their names without extension in listFiles order, which is unspecified.
     * When panelNameIndex is not 1 the new-home label is appended last, which indexOfNetwork and
     * nextNetworkName rely on.
     */
    public ArrayList<String> listBackupNames() {
        java.util.ArrayList<java.lang.String> networks = new java.util.ArrayList();
        java.lang.String folder =
                android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        .toString() + java.io.File.separator + "STX_MeshPanel";
        java.io.File root = new java.io.File(folder);
        if (!root.exists()) root.mkdirs();
        java.io.File[] files = root.listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                java.lang.String fileName = f.getName();
                if (fileName.endsWith(".stx")) {
                    // replace removes every ".stx" in the name, not only the suffix: "a.stx.stx"
                    // becomes "a".
                    fileName = fileName.replace(".stx", "");
                    networks.add(fileName);
                }
            }
        }
        if (panelNameIndex != 1) {
            networks.add(MainActivity.activity.getString(R.string.new_home_setting));
        }
        return networks;
    }

    /**
     * Returns the base network name, or the base plus a two-digit suffix from 02 upward, stopping
     * at the first candidate indexOfNetwork reports at the last index. Example: with ["Home",
     * base, new-home label], the base is found at 1, base02 is unknown and gives 2, so base02 is
     * returned.
     */
    @SuppressLint("DefaultLocale")
    public String nextNetworkName() {
        String name = MainActivity.activity.getString(R.string.mesh_network_name);
        int i = 2;
        while (indexOfNetwork(name) != networkNames.size() - 1) {
            name = MainActivity.activity.getString(R.string.mesh_network_name) + String.format("%02d", i);
            i++;
        }
        return name;
    }

    /**
     * Claims a vendor report from a known node whose opcode is 0xC6 and subtype 3, raising
     * resyncPending with a countdown of 2. 0xC6 is 198, so in music mode these reports never reach
     * the 198/3 path of handleVendorMessage.
     */
    public boolean handleMusicModeReport(MeshMessage response) {
        if (response instanceof VendorModelMessageStatus) {
            VendorModelMessageStatus status = (VendorModelMessageStatus) response;
            String payload = CodecUtil.toHexString(status.getAccessPayload(), false);
            int[] parts = ModenControlCommands.parseAddressBytes(payload);
            int src = status.getSrc();
            NodeDisplayState sender = ModenControlCommands.nodesByAddress.get(src);
            if (sender == null) return false;
            if (parts[0] == 0xC6 && parts[1] == 3) {
                MainActivity.resyncPending = true;
                MainActivity.resyncCountdown = 2;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles vendor opcodes 207, 197, 198 and 199 and returns whether onMeshMessage should stop:
     * true on every path of 207, 197 and 198, false after handling 199 and for any other opcode,
     * which onMeshMessage then handles itself. A known sender is marked forced first.
     */
    public boolean handleVendorMessage(MeshMessage response) {
        int[] parts;
        int src, dst;
        NodeDisplayState sender;
        String message;
        String payload;
        if (response instanceof VendorModelMessageStatus) {
            VendorModelMessageStatus status = (VendorModelMessageStatus) response;
            payload = CodecUtil.toHexString(status.getAccessPayload(), false);
            parts = ModenControlCommands.parseAddressBytes(payload);
            Log.d("DDD.Cx", payload);
            src = status.getSrc();
            dst = status.getDst();
            sender = ModenControlCommands.nodesByAddress.get(src);
            if (sender != null) {
                sender.setForced(true);
            }
            switch (parts[0]) {
                case 207:
                    if (sender == null) {
                        return true;
                    }
                    // Indices are processed only for replies addressed to this device while the
                    // updater holds firmware of non-zero length.
                    if (ModenControlCommands.ownAddress == dst) {
                        if (ModenControlCommands.otaUpdater.getFirmwareLength() == 0) {
                            return true;
                        }
                        applyDisabledBits(sender, payload);
                    }
                    return true;
                case 197:
                    int type, value;
                    if (sender == null) {
                        return true;
                    }
                    // Here the type is parts[1] and values start at parts[2], one index earlier
                    // than in the string form handled by onStatusMessage.
                    type = parts[1];
                    if (type >= MainActivity.systemErrors.length) {
                        type = 0;
                    }
                    if (MainActivity.autoNotify) {
                        String reason = sender.name + " " + MainActivity.systemErrors[type];
                        if (type == 5) {
                            // Type 5 combines parts[2] and parts[3] big-endian; type 3 reads
                            // parts[3] as a signed byte, so 0xF6 shows as -10.
                            value = (parts[2] << 8) | parts[3];
                            reason = reason + " " + value;
                        } else if (type == 3) {
                            value = parts[3];
                            if (value > 127) {
                                value -= 256;
                            }
                            reason = reason + " " + value;
                        } else if (type == 6) {
                            if (timerLive.hasActiveObservers()) {
                                String addrHex = String.format("%04X", sender.node.getUnicastAddress());
                                timerLive.setValue(HexCodec.hexToBytes(
                                        addrHex + payload.substring(6)));
                            }
                            return true;
                        } else if (type == 1 && sender.getType() == 8) {
                            // A type-1 report from a type-8 node also refreshes groups before the
                            // text is shown.
                            refreshGroupStates(sender);
                            nodeAdapter.notifyDataSetChanged();
                            nodeAdapter.groupAdapter.refreshView();
                        }
                        MainActivity.statusText.setText(Html.fromHtml(
                                ModenControlCommands.appendLog(reason, false)));
                        ToastHelper.show(reason, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_MODE, true);
                        MainActivity.speakIfEnabled(reason);
                    }
                    return true;
                case 198:
                    // Subtype 1 records the sender as lastSourceAddress and stores parts[2] as
                    // MainActivity.selectedIndex; from index 3 on, parts[3] sets the sender on or
                    // off.
                    if (parts[1] == 1) {
                        lastSourceAddress = src;
                        if (MainActivity.nodeController.busyLive.hasActiveObservers()) {
                            MainActivity.nodeController.busyLive.setValue(true);
                        }
                        MainActivity.selectedIndex = parts[2];
                        if (MainActivity.selectedIndex >= 3) {
                            if (sender == null) {
                                return true;
                            }
                            boolean state = false;
                            if (parts[3] != 0) {
                                state = true;
                            }
                            message = sender.getName() + " " +
                                    (state
                                            ? context.getString(R.string.status_on)
                                            : context.getString(R.string.status_off));
                            sender.setEnabled(state, false);
                            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                    ToastHelper.TYPE_SUCCESS, false);
                            MainActivity.speakIfEnabled(message);
                            refreshGroupStates(sender);
                            nodeAdapter.notifyDataSetChanged();
                            groupAdapter.refreshView();
                        }
                        return true;
                    }
                    // Subtype 2 is claimed without any effect.
                    if (parts[1] == 2) {
                        return true;
                    }
                    // Subtype 3 carries the state in parts[2] and sets codeReplied whoever sent
                    // it.
                    if (parts[1] == 3) {
                        boolean isOn = false;
                        if (parts[2] != 0) {
                            isOn = true;
                        }
                        retryTimer.codeReplied = true;
                        boolean answersRetry = sender != null && ModenControlCommands.ownAddress == dst &&
                                retryTimer.node == sender;
                        if (answersRetry) {
                            sender.setEnabled(isOn, false);
                            message = sender.getName() + " " +
                                    (isOn
                                            ? context.getString(R.string.status_on)
                                            : context.getString(R.string.status_off));
                            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                    ToastHelper.TYPE_SUCCESS, false);
                            MainActivity.speakIfEnabled(message);
                            refreshGroupStates(sender);
                            nodeAdapter.notifyDataSetChanged();
                        } else if (sender == null && dst >= 0xC000) {
                            // Group path: an unknown sender with a destination of 0xC000 or above
                            // updates the first matching group, with the same repeat suppression;
                            // when no group matches, control falls to the refresh below.
                            TimestampedFlag timed = ModenControlCommands.sceneById.get(dst);
                            if (timed != null) {
                                long now = System.currentTimeMillis();
                                if (now - timed.getTimestamp() < 1000
                                        && timed.isExpired() == isOn) {
                                    return true;
                                }
                                timed.set(now, isOn);
                            }
                            for (MeshGroup gr : groups) {
                                if (gr.meshNode.getPackedValue() == dst) {
                                    gr.setChecked(isOn);
                                    message = gr.getName() + " " +
                                            (gr.checked
                                                    ? context.getString(R.string.status_on)
                                                    : context.getString(R.string.status_off));
                                    ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                            ToastHelper.TYPE_WARNING, true);
                                    updateParentGroup(gr);
                                    updateGroupMembers(gr);
                                    nodeAdapter.notifyDataSetChanged();
                                    nodeAdapter.groupAdapter.refreshView();
                                    return true;
                                }
                            }
                        } else {
                            // Any other report from a known node sets it directly, with a warning
                            // toast.
                            if (sender == null) {
                                return true;
                            }
                            sender.setEnabled(isOn, false);
                            message = sender.getName() + " " +
                                    (isOn
                                            ? context.getString(R.string.status_on)
                                            : context.getString(R.string.status_off));
                            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                    ToastHelper.TYPE_WARNING, true);
                            MainActivity.speakIfEnabled(message);
                            refreshGroupStates(sender);
                            nodeAdapter.notifyDataSetChanged();
                        }
                        nodeAdapter.groupAdapter.refreshView();
                        return true;
                    }
                    // Subtype 5 confirms a reset: the node is marked off and unforced, removed
                    // from the controller and a backup written.
                    if (parts[1] == 5) {
                        if (sender == null) {
                            return true;
                        }
                        retryTimer.resetReplied = true;
                        sender.setEnabled(false, true);
                        sender.setForced(false);
                        refreshGroupStates(sender);
                        nodeAdapter.notifyDataSetChanged();
                        message = sender.getName() + " " +
                                context.getString(R.string.operation_success);
                        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION,
                                ToastHelper.TYPE_SUCCESS, true);
                        MainActivity.speakIfEnabled(message);
                        nodeAdapter.groupAdapter.refreshView();
                        removeNode(sender);
                        return true;
                    }
                    // Other subtypes clear lastSourceAddress.
                    lastSourceAddress = -1;
                    return true;
                case 199:
                    if (sender == null) {
                        return true;
                    }
                    if (ModenControlCommands.ownAddress == dst &&
                            retryTimer.node == sender) {
                        retryTimer.onOffReplied = true;
                    }
                    // A low nibble of 1 reports success without data; otherwise the data goes to
                    // sandClockPanel when addressed to this device, and subtype 14 reads as
                    // success while others read as an inquiry finished.
                    if ((parts[1] & 0x0F) == 1) {
                        message = sender.getName() + " " +
                                context.getString(R.string.operation_success);
                    } else {
                        if (ModenControlCommands.ownAddress == dst) {
                            sandClockPanel.applyReceivedData(sender, parts);
                        }
                        if (parts[1] == 14) {
                            message = sender.getName() + " " +
                                    context.getString(R.string.operation_success);
                        } else {
                            message = sender.getName() + " " +
                                    context.getString(R.string.inquire_finish);
                        }
                    }
                    // The toast appears only for replies addressed to this device from the node
                    // selected in sandClockPanel.
                    if (sandClockPanel.isNodeSelected(sender) &&
                            ModenControlCommands.ownAddress == dst) {
                        ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
                        MainActivity.speakIfEnabled(message);
                    }
                    // break leads to return false, so onMeshMessage goes on to its own vendor
                    // branch, which has no 199 case.
                    break;
                default:
                    Log.d("DDD", "unknown opcode =" + parts[0]);
                    return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Rebuilds groups and sceneById from the provisioner data, resolving each group's on and off
     * images; scanning starts first unless panelNameIndex is 1. Each group gets a TimestampedFlag
     * with timestamp 0, so its first report is never suppressed as a repeat.
     */
    @SuppressLint("DefaultLocale")
    public void loadGroups(Context ctx, List<MeshProvisionerData> list) {
        if (panelNameIndex != 1) MainActivity.scanner.startScan(MainActivity.networkId);
        Uri brightImage = null, darkImage = null;
        int index = 0;

        groups.clear();
        ModenControlCommands.sceneById.clear();
        for (MeshProvisionerData entry : list) {
            MeshGroup displayGroup = new MeshGroup();
            int cycleIndex;

            // Default image number: group 0 uses the default images, groups 1 to 4 use 001 to 004,
            // and later groups cycle through 1 to 4 with remainder 0 mapped to 4. Example: index 5
            // gives 1, 8 gives 4, 9 gives 1.
            if (index > 4) {
                cycleIndex = index % 4;
                if (cycleIndex == 0) cycleIndex = 4;
            } else
                cycleIndex = index % 5;

            displayGroup.setName(entry.getName());

            // Images are looked up first in Pictures, then in Group, both under the external files
            // directory; a blank name or missing file falls back to the default.
            if (! entry.getBindImageUri().equals("") &&
                    HexCodec.exists(ctx, Environment.DIRECTORY_PICTURES,
                            HexCodec.fileName(entry.getBindImageUri()))) {
                // Check group image in "Pictures" directory
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                Environment.DIRECTORY_PICTURES + File.separator +
                                HexCodec.fileName(entry.getBindImageUri())
                );
            } else if (! entry.getBindImageUri().equals("") &&
                    HexCodec.exists(ctx, "Group", HexCodec.fileName(entry.getBindImageUri()))) {
                // Check group image in "Group" directory
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Group" + File.separator +
                                HexCodec.fileName(entry.getBindImageUri())
                );
            } else {
                // Assign default group image
                String name = index == 0
                        ? "default_on.jpg" : String.format("%03d.jpg", cycleIndex);
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Group" + File.separator + name
                );
                // Only the default's file name is stored back through updateGroup; the entry in
                // memory gets the full path further down.
                entry.setBindImageUri(brightImage.getLastPathSegment());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateGroup(entry);
            }
            if (! entry.getBindOffImageUri().equals("") &&
                    HexCodec.exists(ctx, Environment.DIRECTORY_PICTURES,
                            HexCodec.fileName(entry.getBindOffImageUri()))) {
                // Check group image in "Pictures" directory
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                Environment.DIRECTORY_PICTURES + File.separator +
                                HexCodec.fileName(entry.getBindOffImageUri())
                );
            } else if (! entry.getBindOffImageUri().equals("") &&
                    HexCodec.exists(ctx, "Group", HexCodec.fileName(entry.getBindOffImageUri()))) {
                // Check group image in "Group" directory
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Group" + File.separator +
                                HexCodec.fileName(entry.getBindOffImageUri())
                );
            } else {
                // Assign default group image
                String name = index == 0
                        ? "default.jpg" : String.format("%03d_off.jpg", cycleIndex);
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Group" + File.separator + name
                );
                entry.setBindOffImageUri(darkImage.getLastPathSegment());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateGroup(entry);
            }
            ++index;
            // Overwrites the entry's image fields with full paths after any updateGroup calls for
            // it.
            entry.setBindImageUri(brightImage.toString());
            entry.setBindOffImageUri(darkImage.toString());
            displayGroup.setMeshNode(entry);
            // The display group's packed value is taken from getColor(), while sceneById is keyed
            // by getPackedValue().
            displayGroup.setPackedValue(entry.getColor());
            displayGroup.setChecked(false);
            groups.add(displayGroup);
            ModenControlCommands.sceneById.put(entry.getPackedValue(),
                    new TimestampedFlag(0L, false));
        }
    }

    /**
     * Rebuilds nodes, nodesByAddress and addressByNode from the provisioned nodes, resolving
     * images as loadGroups does but in the Node folder. Skipped 0x7777 nodes do not advance the
     * index, so addressByNode holds each node's position in nodes.
     */
    @SuppressLint("DefaultLocale")
    public void loadNodes(Context ctx, List<ProvisionedMeshNode> list) {
        Uri brightImage = null, darkImage = null;
        int index = 0;

        ModenControlCommands.nodesByAddress.clear();
        nodes.clear();

        for (ProvisionedMeshNode entry : list) {
            // discard node if address 0x7777
            if (entry.getUnicastAddress() == 0x7777) continue;

            NodeDisplayState displayState = new NodeDisplayState();
            // Models load before the images because the default image is picked by getType(),
            // which must be a valid index into the default name tables.
            ModenControlCommands.loadNodeModels(displayState, entry);
            displayState.setName(entry.getNodeName());

            if (! entry.getBindImageUri().equals("") &&
                    HexCodec.exists(ctx, Environment.DIRECTORY_PICTURES,
                            HexCodec.fileName(entry.getBindImageUri()))) {
                // Check node image in "Pictures" directory
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                Environment.DIRECTORY_PICTURES + File.separator +
                                HexCodec.fileName(entry.getBindImageUri())
                );
            } else if (! entry.getBindImageUri().equals("") &&
                    HexCodec.exists(ctx, "Node", HexCodec.fileName(entry.getBindImageUri()))) {
                // Check node image in "Node" directory
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Node" + File.separator +
                                HexCodec.fileName(entry.getBindImageUri())
                );
            } else {
                // Assign default node image
                brightImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Node" + File.separator +
                                ModenControlCommands.defaultIconOnNames[displayState.getType()]
                );
                entry.setBindImageUri(brightImage.getLastPathSegment());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(entry);
            }
            if (! entry.getBindOffImageUri().equals("") &&
                    HexCodec.exists(ctx, Environment.DIRECTORY_PICTURES,
                            HexCodec.fileName(entry.getBindOffImageUri()))) {
                // Check node image in "Pictures" directory
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                Environment.DIRECTORY_PICTURES + File.separator +
                                HexCodec.fileName(entry.getBindOffImageUri())
                );
            } else if (! entry.getBindOffImageUri().equals("") &&
                    HexCodec.exists(ctx, "Node", HexCodec.fileName(entry.getBindOffImageUri()))) {
                // Check node image in "Node" directory
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Node" + File.separator +
                                HexCodec.fileName(entry.getBindOffImageUri())
                );
            } else {
                // Assign default node image
                darkImage = Uri.parse(
                        ctx.getExternalFilesDir(null) + File.separator +
                                "Node" + File.separator +
                                ModenControlCommands.defaultIconNames[displayState.getType()]
                );
                entry.setBindOffImageUri(darkImage.getLastPathSegment());
                MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(entry);
            }
            entry.setBindImageUri(brightImage.toString());
            entry.setBindOffImageUri(darkImage.toString());
            displayState.setNode(entry);
            // Every node starts shown as off until a status report arrives.
            displayState.setEnabled(false, false);
            nodes.add(displayState);
            ModenControlCommands.nodesByAddress.put(entry.getUnicastAddress(), displayState);
            ModenControlCommands.addressByNode.put(displayState, index);
            ++index;
        }
        initNodeImageUris(ctx);
    }

    /**
     * Builds the command lookups: for each group and node, four lowercase keys join the name with
     * the on word in both orders, with and without a space, and the off keys go into separate
     * maps. Example with name "Lamp" and on word "on": "lampon", "onlamp", "lamp on", "on lamp". A
     * later put with the same key replaces the earlier target.
     */
    public void loadActionMap() {
        MeshGroup meshGroup;
        String key;

        // clear action maps
        ModenControlCommands.groupsByName.clear();
        ModenControlCommands.nodesByName.clear();
        ModenControlCommands.groupsByKey.clear();
        ModenControlCommands.nodesByKey.clear();

        // load group actions
        for (MeshGroup node : groups) {
            meshGroup = node;
            key = meshGroup.name +
                    context.getString(R.string.action_generic_on);
            ModenControlCommands.groupsByName.put(key.toLowerCase(), meshGroup);
            key = context.getString(R.string.action_generic_on) + meshGroup.name;
            ModenControlCommands.groupsByName.put(key.toLowerCase(), meshGroup);
            key = meshGroup.name + " " +
                    context.getString(R.string.action_generic_on);
            ModenControlCommands.groupsByName.put(key.toLowerCase(), meshGroup);
            key = context.getString(R.string.action_generic_on) + " " + meshGroup.name;
            ModenControlCommands.groupsByName.put(key.toLowerCase(), meshGroup);

            key = meshGroup.name +
                    context.getString(R.string.action_generic_off);
            ModenControlCommands.groupsByKey.put(key.toLowerCase(), meshGroup);
            key = context.getString(R.string.action_generic_off) + meshGroup.name;
            ModenControlCommands.groupsByKey.put(key.toLowerCase(), meshGroup);
            key = meshGroup.name + " " +
                    context.getString(R.string.action_generic_off);
            ModenControlCommands.groupsByKey.put(key.toLowerCase(), meshGroup);
            key = context.getString(R.string.action_generic_off) + " " + meshGroup.name;
            ModenControlCommands.groupsByKey.put(key.toLowerCase(), meshGroup);
        }

        // load node actions
        NodeDisplayState node;

        for (int i = 0; i < nodes.size(); ++i) {
            node = nodes.get(i);

            // load node status action
            if (node.isMarked()) {
                // Marked nodes also get status-check keys, stored in nodesByName next to the on
                // keys.
                key = node.name + context.getString(R.string.action_status_check);
                ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
                key = context.getString(R.string.action_status_check) + node.name;
                ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
                key = node.name + " " + context.getString(R.string.action_status_check);
                ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
                key = context.getString(R.string.action_status_check) + " " + node.name;
                ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
            }

            // load node on action
            key = node.name + context.getString(R.string.action_generic_on);
            ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
            key = context.getString(R.string.action_generic_on) + node.name;
            ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
            key = node.name + " " + context.getString(R.string.action_generic_on);
            ModenControlCommands.nodesByName.put(key.toLowerCase(), node);
            key = context.getString(R.string.action_generic_on) + " " + node.name;
            ModenControlCommands.nodesByName.put(key.toLowerCase(), node);

            // load node off action
            key = node.name + context.getString(R.string.action_generic_off);
            ModenControlCommands.nodesByKey.put(key.toLowerCase(), node);
            key = context.getString(R.string.action_generic_off) + node.name;
            ModenControlCommands.nodesByKey.put(key.toLowerCase(), node);
            key = node.name + " " + context.getString(R.string.action_generic_off);
            ModenControlCommands.nodesByKey.put(key.toLowerCase(), node);
            key = context.getString(R.string.action_generic_off) + " " + node.name;
            ModenControlCommands.nodesByKey.put(key.toLowerCase(), node);
        }
    }
}
