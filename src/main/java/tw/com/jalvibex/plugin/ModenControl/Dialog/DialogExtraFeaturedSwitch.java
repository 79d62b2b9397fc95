/*
 * Runs an eight-socket power strip control dialog for a mesh node or group. Status reports from
 * the device drive the socket icons, the power button, the countdown text and the spoken toasts.
 * Taps on a socket, the power button or the timer build a packed value that is sent back through
 * the node wrapper. newInstance stores the target and a first report in static fields, and
 * onCreateDialog then builds the views, binds the sockets and registers the LiveData observer, in
 * that order. OK and Cancel both save the power state on the node or group, detach the observer
 * and notify the target fragment.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ACTimerDialog;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.CountdownOverlay;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class DialogExtraFeaturedSwitch extends BaseDialogFragment implements ACTimerDialog.TimerListener {

    /**
     * Callbacks to the target fragment, made after the settings are saved; both receive the list
     * value given to newInstance.
     */
    public interface ResultListener {
        void onSceneConfirmed(int panelIndex);
        void onSceneCancelled(int panelIndex);
    }

    @BindView(R.id.ok_btn)
    ImageButton okBtn;
    @BindView(R.id.cancel_btn)
    ImageButton cancel_btn;
    @BindView(R.id.title_name)
    TextView titleName;
    @BindView(R.id.title_image)
    ImageView title_image;
    @BindView(R.id.toastView)
    View toastView;
    @BindView(R.id.systemOverload)
    View systemOverload;
    @BindView(R.id.switchContainer)
    View switchContainer;
    @BindView(R.id.remaining_time_text)
    TextView remaining_time_text;
    @BindView(R.id.timer_active_btn)
    ImageView timer_active_btn;

    /**
     * Countdown left, taken from each status report; the 1:00 default is what the timer dialog
     * opens with before any report arrives.
     */
    private int remainingMinutes = 1, remainingSeconds = 0;
    /**
     * powerOn mirrors the last report (any socket on). powerToggled is flipped by the power button
     * and reset to powerOn on each report. pendingRestore marks that savedSocketMask holds the
     * sockets the power button switched off.
     */
    private boolean powerOn, powerToggled, pendingRestore;
    private int savedSocketMask;

    /**
     * Timer settings that sendCommand packs into every outgoing value; onTimerSet fills them
     * either from the timer dialog or from the latest report.
     */
    private boolean timerFlag, timerActive;
    private int timerOption, timerMode, timerMinutes, timerAction;

    private MeshGroup group;
    private NodeDisplayState device;
    private CountdownOverlay overlayController;
    private View contentView;

    /**
     * socketMask is the last reported socket bit set, where bit i is socket i+1.
     * previousSocketMask is the set before it and shows which socket changed. socketState becomes
     * the low byte of the next command.
     */
    private int socketState, previousSocketMask, socketMask;

    private ImageView[] socketImages;
    private ImageView[] socketOverlays;
    /**
     * Low three bits of the command's minutes byte: 0 for a socket tap, 1 for the power button, 6
     * or 7 for the timer. Reports echo the same codes back.
     */
    private int commandType;

    private String[] actionLabels;
    private String[] onOffLabels;
    private Observer<byte[]> statusObserver;

    private AudioManager audioManager;
    private Vibrator vibrator;

    /**
     * Static, so these hold whatever the latest newInstance call set, and every instance of this
     * dialog shares them.
     */
    @SuppressLint("StaticFieldLeak")
    static private NodeWrapper deviceController;
    static private int resultValue;
    static private byte[] initialStatus;

    /**
     * Must run before the dialog is shown, since initViews and registerStatusListener read the
     * static wrapper and status set here.
     */
    public static DialogExtraFeaturedSwitch newInstance(String title, String message,
                                                        int curListVal, MeshGroup parentGroup,
                                                        NodeDisplayState device, byte[] status) {
        Bundle args = new Bundle();
        DialogExtraFeaturedSwitch fragment = new DialogExtraFeaturedSwitch();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        resultValue = curListVal;
        deviceController = new NodeWrapper(parentGroup, device);
        initialStatus = status;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // initViews runs first because the title and socket setup use the views, node and group it
        // fills in; setupTitle also needs dialogBuilder to exist.
        initViews();
        (dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog)).setView(contentView);

        setCancelable(false);
        setupTitle();
        setupOkButton();
        setupSocketViews();

        // Only on the panel whose name index is 1, and only for a single node, this sends command
        // 9 through sendAckedCommand with a fixed packed value and address.
        if (MeshHomeController.panelNameIndex == 1 && device != null) {
            device.setPackedValue(0x98765432);
            device.setAddress(0x82);
            ModenControlCommands.sendAckedCommand(device, 9);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        contentView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pic_selection_8way_switch, null);
        // Keeps the content at least 60% of the screen height; a 1200-pixel screen gives 720.
        contentView.setMinimumHeight((int) (MainActivity.screenHeight * 0.6));
        ButterKnife.bind(this, contentView);

        overlayController = new CountdownOverlay(systemOverload, switchContainer, null);

        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // Loads the wrapper's stored value into its packed value before any command is built.
        deviceController.setPackedValue(deviceController.getStoredColor());
        actionLabels = getResources().getStringArray(R.array.fanActions);
        onOffLabels = getResources().getStringArray(R.array.onOffString);

        device = deviceController.getNode();
        group = deviceController.getGroup();
    }

    private void setupTitle() {
        if (group != null)
            titleName.setText(group.getName());
        else
            titleName.setText(device.getName());

        powerOn = false;
        titleName.setOnClickListener(this::onTitleClicked);

        // A hidden empty view replaces the builder's default title, so only the layout's own title
        // row shows.
        TextView titleView = new TextView(getContext());
        titleView.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(titleView);

        titleName.setSelected(true);
        title_image.setOnClickListener(this::onImageClicked);
        timer_active_btn.setOnClickListener(this::onTimerClicked);
    }

    /**
     * Observer callback. Null values are ignored, including the one set just before observing and
     * the one set on save.
     */
    private void onAckReceived(byte[] ackInfo) {
        if (ackInfo == null)
            return;

        Log.d("DDD", "ackInfo =>" + HexCodec.bytesToHex(ackInfo));
        handleStatusReport(ackInfo);
    }


    private void setupOkButton() {
        okBtn.setOnClickListener(v -> onOkClicked(v));
        cancel_btn.setOnClickListener(v -> onCancelClicked(v));
    }

    private void setupSocketViews() {
        final int[] res_id = {
                R.id.switch0, R.id.switch1, R.id.switch2, R.id.switch3,
                R.id.switch4, R.id.switch5, R.id.switch6, R.id.switch7};

        final int[] login_id = {
                R.id.switch0_overlay, R.id.switch1_overlay, R.id.switch2_overlay, R.id.switch3_overlay,
                R.id.switch4_overlay, R.id.switch5_overlay, R.id.switch6_overlay, R.id.switch7_overlay};

        socketImages = new ImageView[8];
        socketOverlays = new ImageView[8];

        // Each click listener captures its own copy of the index, so tapping socket view i toggles
        // bit i.
        for (int i = 0; i < socketImages.length; i++) {
            socketImages[i] = contentView.findViewById(res_id[i]);
            socketOverlays[i] = contentView.findViewById(login_id[i]);
            int index = i;
            socketImages[i].setOnClickListener(v -> onSocketClicked(index, v));
        }

        // Must come after the arrays are filled, because registerStatusListener handles the
        // initial report, which writes to these views.
        registerStatusListener();
    }

    private void updateSocketViews() {
        for (int i = 0; i < socketImages.length; i++) {
            if (socketImages[i].isEnabled() == false) {
                socketImages[i].setImageResource(R.drawable.ic_socket_off);
                socketOverlays[i].setVisibility(View.INVISIBLE);
            } else {
                // The last enabled socket gets the USB icon: either index 7, or the one followed
                // by a disabled socket. With sockets 0 to 2 enabled, socket 2 gets it.
                // Short-circuit evaluation keeps i + 1 from being read at the last index.
                if (i == socketImages.length - 1
                        || (socketImages[i].isEnabled() && socketImages[i + 1].isEnabled() == false))
                    socketImages[i].setImageResource(R.drawable.ic_socket_usb);

                // The overlay shows the reported on state; socketMask 0x05 shows overlays 0 and 2.
                boolean active = ((socketMask & 1 << i) != 0);
                if (active == false)
                    socketOverlays[i].setVisibility(View.INVISIBLE);
                else
                    socketOverlays[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private void onTitleClicked(View v) {
        switchContainer.setVisibility(View.VISIBLE);
        title_image.setVisibility(View.VISIBLE);
    }

    private void onImageClicked(View v) {
        togglePower();
    }

    private void onTimerClicked(View v) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);

        // The dialog opens with the current countdown and flags. It is shown for this fragment,
        // whose onTimerSet is the listener method that receives the chosen values.
        ACTimerDialog.newInstance(
                dialogTitle, "", remainingMinutes, remainingSeconds, timerActive, timerAction)
                .showFor(this);
    }

    private void togglePower() {
        powerToggled = !powerToggled;

        // Switching off saves the current mask and sends all sockets off. Switching on sends the
        // saved mask back only if no socket was tapped since; otherwise it sends socketState
        // unchanged. With 0x05 on, off sends 0x00 and on sends 0x05 again.
        if (!powerToggled) {
            savedSocketMask = socketMask;
            pendingRestore = true;
            socketState = 0;
        } else {
            if (pendingRestore) {
                socketState = savedSocketMask;
                pendingRestore = false;
            }
        }

        // Type 1 lets the echoed report be announced as a power change.
        commandType = 1;
        sendCommand();

        String tmp_str = String.format("%s %s",
                getString(R.string.socket),
                powerToggled ? getString(R.string.action_generic_on)
                        : getString(R.string.action_generic_off));

        ToastHelper.show(tmp_str, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        MainActivity.speakIfEnabled(tmp_str);

        vibrator.vibrate(10);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
    }


    @SuppressLint("DefaultLocale")
    private void toggleSocket(int socIndex) {
        vibrator.vibrate(10);
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);

        // A socket tap discards any mask the power button saved, so a later power-on does not
        // bring it back.
        pendingRestore = false;
        String toast_str;
        // The new state flips one bit of the last reported mask, not of socketState, so two taps
        // before a report both start from the same base. With mask 0x05, tapping index 2 sends
        // 0x01 and announces socket 3 off.
        if ((socketMask & (1 << socIndex)) != 0) {
            socketState = socketMask & ~(1 << socIndex);
            toast_str = String.format("%s %d %s",
                    getString(R.string.socket_jack), socIndex + 1, getString(R.string.action_generic_off));
        } else {
            socketState = socketMask | (1 << socIndex);
            toast_str = String.format("%s %d %s",
                    getString(R.string.socket_jack), socIndex + 1, getString(R.string.action_generic_on));
        }
        Log.d("DDD", String.format("%08X", socketState));
        commandType = 0;
        sendCommand();

        ToastHelper.show(toast_str, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_MODE, false);
        MainActivity.speakIfEnabled(toast_str);
    }

    private void sendCommand() {
        // Packs the value in the same layout the reports use. The top byte is minutes << 3 | type,
        // the middle byte is mode << 2 | flag << 1 | option, and the low byte holds the socket
        // bits. Minutes 5, type 6, mode 0, flag set, option 1 and sockets 0x05 give 0x2E0305.
        // Fields stay in their bytes only while minutes is under 32 and mode under 64.
        int status = timerMode << 2 | (timerFlag ? 1 : 0) << 1 | timerOption;
        int warning_minutes = timerMinutes << 3 | commandType;
        deviceController.setPackedValue(warning_minutes << 16 | status << 8 | socketState);
        deviceController.setAddress(129);

        // Sends to the single node when there is one, otherwise to the group. A false return shows
        // and speaks the too-fast warning.
        if (!(device != null ? ModenControlCommands.sendNodeFade(device, 5, true, true)
                : ModenControlCommands.sendGroupFade(group, 5, true, true))) {
            String msg = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
            MainActivity.speakIfEnabled(msg);
        }
    }

    private void updatePowerIcon() {
        if (powerOn) {
            title_image.setImageResource(R.drawable.ic_power_button_icon_on);
        } else {
            title_image.setImageResource(R.drawable.ic_power_button_icon_off);
        }
    }

    @SuppressLint("DefaultLocale")
    private void handleStatusReport(byte[] status) {
        int deviceAddr;

        // Only seven-byte reports are handled; null and any other length are dropped.
        if (status == null || status.length != 7)
            return;

        // Bytes 0 and 1 are the big-endian source address. With a single node, reports from other
        // addresses are ignored; in group mode every report is accepted.
        deviceAddr = ((status[0] & 0xFF) << 8) | (status[1] & 0xFF);
        if (device != null && deviceAddr != device.node.getUnicastAddress())
            return;

        // Byte 2 holds the usable socket count in its low three bits and the countdown overlay
        // level in its upper five; 0x0B gives 3 sockets and level 1.
        int brightness = status[2] & 0x07;
        int mask = (status[2] & 0xFF) >> 3;
        overlayController.updateLevel(mask);

        // Byte 3 packs the type (low 3 bits) and minutes (high 5 bits), so 0x2E gives type 6 and 5
        // minutes. Byte 4 packs seconds (high 6 bits), the active flag (bit 1) and the action (bit
        // 0).
        int command_type = status[3] & 0x07;
        remainingSeconds = (status[4] & 0xFC) >> 2;
        remainingMinutes = (status[3] & 0xF8) >> 3;

        timerAction = status[4] & 0x01;
        timerActive = (status[4] & 0x02) != 0;
        // Syncs the timer fields and icon without sending, so the next command carries the
        // reported timer state.
        this.onTimerSet(remainingMinutes, remainingSeconds, timerActive, timerAction, false);

        if (timerActive) {
            remaining_time_text.setText(String.format("%02d:%02d", remainingMinutes, remainingSeconds));
            remaining_time_text.setVisibility(View.VISIBLE);
        } else {
            remaining_time_text.setVisibility(View.INVISIBLE);
        }

        Log.d("DDD", "cmdType = " + command_type);
        socketMask = status[5] & 0xFF;
        // For a node, sockets from the reported count upward are disabled, so a count of 3
        // disables 3 to 7. In group mode all eight are disabled. Nothing here enables a socket
        // again.
        for (int i = device == null ? 0 : brightness; i < 8; i++)
            socketImages[i].setEnabled(false);

        updateSocketViews();

        // Set power icon state
        powerOn = (socketMask != 0);
        updatePowerIcon();

        // Keeps the power button in step, so its next tap turns the strip the other way from what
        // the report shows.
        powerToggled = powerOn;

        String msg = "";
        // Types 1, 6 and 7 match the codes the power button and timer send; any other type is
        // treated as a socket change.
        switch (command_type) {
            case 1:
                msg = actionLabels[0]
                        + (powerOn ? onOffLabels[1] : onOffLabels[0]);
                break;
            case 6:
                msg = actionLabels[1]
                        + onOffLabels[1];
                break;
            case 7:
                msg = actionLabels[1]
                        + onOffLabels[0];
                break;
            default:
                // XOR with the previous mask gives the changed bits, and only the lowest one is
                // announced: 0x03 then 0x07 gives 0x04, socket 3 on. The first report is compared
                // against 0, so it names the lowest socket that is on.
                int temp = socketMask ^ previousSocketMask;

                Log.d("DDD", String.format("%02X, %02X", socketMask,
                        socketState));

                if (temp != 0) {
                    // Find and report the changed socket
                    for (int i = 0; i < socketImages.length; i++) {
                        boolean active;

                        if ((temp & (1 << i)) != 0) {
                            active = ((socketMask & (1 << i)) != 0);
                            msg = String.format("%s %d %s",
                                    getString(R.string.socket_jack), i + 1,
                                    getString(active ? R.string.status_on : R.string.status_off));
                            break;
                        }
                    }
                } else {
                    msg = getString(R.string.socket) +
                            getString(R.string.status_update);
                }
                break;
        }

        if (msg.length() != 0) {
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled(msg);
        }

        // Both take the reported mask, so the next toggle and the next comparison start from the
        // device's own state.
        previousSocketMask = socketMask;
        socketState = socketMask;
    }

    @Override
    public void onTimerSet(int minutes, int mode, boolean flag, int option, boolean sendToDevice) {
        // Values chosen in the timer dialog are stored and sent at once, with type 6 when the flag
        // is set and 7 otherwise.
        if (sendToDevice) {
            timerMinutes = minutes;
            timerMode = mode;
            timerFlag = flag;
            timerOption = option;
            commandType = (flag) ? 6 : 7;
            sendCommand();
        } else {
            // From a report, only the icon changes and the fields are copied from the report;
            // remaining seconds are stored as the timer mode.
            timer_active_btn.setImageResource(timerActive ? R.drawable.ic_countdown_on
                    : R.drawable.ic_countdown_off);
            timerMinutes = remainingMinutes;
            timerMode = remainingSeconds;
            timerFlag = timerActive;
            timerOption = timerAction;
        }
    }

    /**
     * Reached from both OK and Cancel. Toasts return to the main screen and the observer is
     * removed. Clearing the LiveData keeps the last report from being replayed to the next
     * observer.
     */
    private void saveSettings() {
        if (group != null) {
            group.checked = powerOn;
            MainActivity.nodeController.updateGroupMembers(group);
            MainActivity.nodeController.updateParentGroup(group);
        } else {
            device.checked = powerOn;
            MainActivity.nodeController.refreshGroupStates(device);
        }

        ToastHelper.attach(MainActivity.toastView);
        MainActivity.nodeController.statusLive.removeObserver(statusObserver);
        MainActivity.nodeController.statusLive.setValue(null);
    }

    private void onOkClicked(View view) {
        saveSettings();
        // The target fragment must implement ResultListener, or the cast throws.
        if (getTargetFragment() != null)
            ((ResultListener) getTargetFragment()).onSceneConfirmed(resultValue);
        dismiss();
    }

    private void onCancelClicked(View view) {
        saveSettings();   // the sockets switched already: the home screen shows them as they are
        if (getTargetFragment() != null)
            ((ResultListener) getTargetFragment()).onSceneCancelled(resultValue);
        dismiss();
    }

    private void onSocketClicked(int index, View view) {
        toggleSocket(index);
    }

    private void registerStatusListener() {
        // Toasts go into this dialog's own view until saveSettings attaches the main one again.
        ToastHelper.attach(toastView);

        statusObserver = this::onAckReceived;
        // The report given to newInstance is shown before any live update.
        handleStatusReport(initialStatus);

        // Setting null before observing makes the value LiveData delivers on observe a null, which
        // onAckReceived ignores, so an earlier report is not replayed.
        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.statusLive.observe(this, statusObserver);
    }
}
