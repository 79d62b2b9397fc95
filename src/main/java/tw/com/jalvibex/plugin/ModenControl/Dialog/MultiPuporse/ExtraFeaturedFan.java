/*
 * Dialog fragment that shows and changes the state of one fan node. newInstance stores the node
 * wrapper, first status packet and request code. onCreateDialog inflates and binds the layout,
 * then schedules scaling for after layout. Scaling in turn subscribes to the shared status
 * LiveData. Each user action sets the pending "new" values and an action code, then packs them
 * into the node and sends them. Each status packet heard is decoded into the "cur" fields and the
 * widgets, and may trigger a toast and speech. OK and Cancel both write the power state back to
 * the group or node, stop observing, then notify the target fragment.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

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

import com.rtugeek.android.colorseekbar.CircularSeekbar.SeekCircle;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class ExtraFeaturedFan extends BaseDialogFragment implements ML_SettingView.SwitchListener, ACTimerDialog.TimerListener {

    @BindView(R.id.view_dc_fan)
    View view_dc_fan;

    @BindView(R.id.ok_btn)
    ImageButton okBtn;

    @BindView(R.id.cancel_btn)
    ImageButton cancelBtn;

    @BindView(R.id.toastView)
    View toastView;
    @BindView(R.id.lock_setting_btn)
    ImageView lock_setting_btn;

    @BindView(R.id.arc_seek_bar)
    SeekCircle arc_seek_bar;

    @BindView(R.id.dc_fan_switch)
    ImageView dc_fan_switch;

    @BindView(R.id.dc_fan_progress)
    TextView dc_fan_progress;

    @BindView(R.id.fan_mode_nature)
    ImageView fan_mode_nature;

    @BindView(R.id.fan_mode_normal)
    ImageView fan_mode_normal;

    @BindView(R.id.fan_mode_sleep)
    ImageView fan_mode_sleep;

    @BindView(R.id.title_name)
    TextView title_name;
    @BindView(R.id.title_image)
    ImageView title_image;
    @BindView(R.id.title_image2)
    ImageView fan_timer_active_btn;

    @BindView(R.id.fan_btn_swing_horizontal)
    ImageView fan_btn_swing_horizontal;
    @BindView(R.id.fan_btn_swing_vertical)
    ImageView fan_btn_swing_vertical;
    @BindView(R.id.remaining_time_text)
    TextView remaining_time_text;

    private View view;

    /**
     * Icon tables indexed by fan mode: 0 normal, 1 nature, 2 sleep, the same order as
     * fan_mode_list built in bindListeners.
     */
    int[] modeOffList = {
            R.drawable.fan_mode_normal_off,
            R.drawable.fan_mode_nature_off,
            R.drawable.fan_mode_sleep_off,
    };
    int[] modeOnList = {
            R.drawable.fan_mode_normal_on,
            R.drawable.fan_mode_nature_on,
            R.drawable.fan_mode_sleep_on,
    };
    /**
     * Indexed like swList: 0 horizontal swing, 1 vertical swing.
     */
    int[] swOffList = {
            R.drawable.fan_swing_horizontal_off,
            R.drawable.fan_swing_vertical_off,
    };
    int[] swOnList = {
            R.drawable.fan_swing_horizontal_on,
            R.drawable.fan_swing_vertical_on,
    };

    private Vibrator vibrator;
    private AudioManager audioManager;

    /**
     * Static, like status and requestCode, so each newInstance call replaces the values seen by
     * every instance of this class.
     */
    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper controller;
    private ImageView[] fan_mode_list;
    private ImageView[] swList;
    private static byte[] status;
    private Observer<byte[]> statusObserver;
    private static int requestCode;

    private NodeDisplayState device;
    private MeshGroup deviceInfo;
    private String[] actionOptions;
    private String[] onOffOptions;
    private String[] upDownOptions;
    /**
     * Speed percent from the last status, kept within 20 to SPEED_MAX.
     */
    private int curSpeed = 20;
    private int newSpeed;
    private static int SPEED_MAX = 100;
    private int curHSwing;
    private int curVSwing;
    /**
     * Pending swing bits that sendState packs. Status updates reset them to the cur values, so
     * sending another action repeats the current swing.
     */
    private int newHSwing;
    private int newVSwing;
    /**
     * Mode index 0 to 2. A mode click sets it before sending, because sendState packs curMode
     * directly.
     */
    private int curMode;
    private int curHour = 1;
    private int curMinute;
    private int curTimerSet;
    private boolean curTimerActive;
    private boolean curTimerEnabled;
    private int curTimerHour;
    private int curTimerMinute;
    private int curPowerState;
    private int newPowerState;
    /**
     * Action code packed into the high nibble of the mode byte: 1 power, 2 speed, 3 horizontal
     * swing, 4 vertical swing, 5 timer on, 6 timer off, 7 to 9 the three modes.
     */
    private int curAction;
    private int curTimerMode;

    /**
     * 電源開關.
     */
    private void onPowerClick(View view) {
        setPowerState(true);
    }

    /**
     * Tapping the title icon toggles power, the same as the main switch.
     */
    private void onTitleClick(View view) {
        setPowerState(true);
    }

    private void onModeClick(int index, View view) {
        setFanMode(index, true);
    }
    private void onHorizontalSwingClick(View view) {
        setHorizontalSwing(true);
    }
    private void onVerticalSwingClick(View view) {
        setVerticalSwing(true);
    }

    private void onTimerClick(View view) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        // The timer dialog starts from the last reported hour, minute, active flag and timer mode.
        // This fragment is its target and implements TimerListener, whose onTimerSet receives the
        // result.
        ACTimerDialog timerDialog = ACTimerDialog.newInstance(dialogTitle, "", curHour, curMinute, curTimerActive, curTimerSet);
        timerDialog.setTargetFragment(this, 0);
        timerDialog.show(getParentFragmentManager(), null);
    }



    /**
     * 縮放view.
     */
    private void scaleViews(ImageView[] views) {
        int w = view_dc_fan.getMeasuredWidth();
        int h = view_dc_fan.getMeasuredHeight();
        // The scale fits a 1118x720 reference layout to the screen on the tighter axis. For
        // example, 1920x1080 gives scaleW 1.717 and scaleH 1.5, so scale is 1.5 and a 96-pixel
        // button becomes 144.
        float scaleW = MainActivity.screenWidth / 1118.0f;
        float scaleH = MainActivity.screenHeight / 720.0f;

        view_dc_fan.setVisibility(View.GONE);
        float scale = Math.min(scaleH, scaleW);
        for (ImageView view : views) {
            view.setVisibility(View.GONE);
            // Compound assignment casts the float product back to int, so fractional pixels are
            // truncated.
            view.getLayoutParams().width *= scale;
            view.getLayoutParams().height *= scale;
            view.setVisibility(View.VISIBLE);
        }
        arc_seek_bar.setVisibility(View.GONE);
        arc_seek_bar.getLayoutParams().width *= scale;
        arc_seek_bar.getLayoutParams().height *= scale;
        arc_seek_bar.setVisibility(View.VISIBLE);

        view_dc_fan.setVisibility(View.VISIBLE);
        // Runs only after scaling, so the lock icon and the first status are drawn on the resized
        // views.
        onSwitchChanged(controller.isVisible());
        subscribeStatus();
    }

    @SuppressLint("SetTextI18n")
    private void subscribeStatus() {
        ToastHelper.attach(toastView);
        // Kept in a field so commitSettings can remove this exact observer.
        statusObserver = statusValue -> onStatusUpdate(statusValue);
        // Draws the status passed to newInstance with fromServer false, so its address isn't
        // checked and the default case shows no toast.
        applyStatus(status, false);
        // Clearing the LiveData before observing keeps an old packet from being delivered at once
        // to the new observer. onStatusUpdate ignores the null.
        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.statusLive.observe(this, statusObserver);
        // Wi-Fi: the unit's state is asked for once the dialog hears it
        if (MeshHomeController.panelNameIndex == 1) {
            NodeDisplayState node = controller.getNode();
            node.setPackedValue(0x98765432);
            node.setAddress(0x82);
            ModenControlCommands.sendAckedCommand(node, 9);
        }
    }

    public static ExtraFeaturedFan newInstance(String title, String msg, int requestCode, MeshGroup group, NodeDisplayState node, byte[] status) {
        Bundle args = new Bundle();
        ExtraFeaturedFan frag = new ExtraFeaturedFan();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        frag.setArguments(args);
        // Stored statically, not in the Bundle, so the values don't survive the fragment being
        // recreated without a new call. onCreate checks for that.
        ExtraFeaturedFan.requestCode = requestCode;
        ExtraFeaturedFan.controller = new NodeWrapper(group, node);
        ExtraFeaturedFan.status = status;
        return frag;
    }

    private void bindListeners() {
        okBtn.setOnClickListener(this::onOkClick);
        cancelBtn.setOnClickListener(this::onCancelClick);
        lock_setting_btn.setOnClickListener(this::onLockClick);

        arc_seek_bar.setOnSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekCircle seekCircle) {
            }

            @Override
            public void onStopTrackingTouch(SeekCircle seekCircle) {
                // Speed is sent only when the finger lifts, not on each progress change.
                setFanSpeed(seekCircle.getProgress(), true);
            }

            @Override
            public void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser) {
            }
        });

        dc_fan_switch.setOnClickListener(this::onPowerClick);
        title_image.setOnClickListener(this::onTitleClick);

        fan_mode_list = new ImageView[]{fan_mode_normal, fan_mode_nature, fan_mode_sleep};
        for (int i = 0; i < fan_mode_list.length; i++) {
            int index = i; // preserve value of the for index
            fan_mode_list[i].setOnClickListener((view) -> onModeClick(index, view));
        }

        swList = new ImageView[]{fan_btn_swing_horizontal, fan_btn_swing_vertical};
        swList[0].setOnClickListener(this::onHorizontalSwingClick);
        swList[1].setOnClickListener(this::onVerticalSwingClick);

        fan_timer_active_btn.setOnClickListener(this::onTimerClick);

    }

    /**
     * The builder gets a hidden empty TextView as its custom title, and the node's name goes into
     * the layout's own title_name instead.
     */
    private void setupTitle() {
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
        title_name.setText(controller.getName());
    }

    private void scaleLayoutWhenReady() {
        ImageView[] views = new ImageView[]{
                lock_setting_btn,
                dc_fan_switch,
                fan_mode_nature,
                fan_mode_normal,
                fan_mode_sleep,
                fan_btn_swing_horizontal,
                fan_btn_swing_vertical,
        };
        // Scaling waits until view_dc_fan has been laid out.
        HexCodec.runAfterLayout(view_dc_fan, () -> scaleViews(views));
    }

    private void sendStateIfAllowed() {
        // The node's packed value and address are updated before the send is tried, so they hold
        // the new state even when the send is refused.
        sendState();
        byte type = 0x05;
        // A false return from sendNodeFade is treated as sending too fast: a warning toast is
        // shown and spoken.
        if (!ModenControlCommands.sendNodeFade(device, type, true, true)) {
            String msg = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING,
                    false);
            MainActivity.speakIfEnabled(msg);
            Log.d("DDD", "what?");
        }
    }
    @SuppressLint("SetTextI18n")
    private void setFanSpeed(int progress, boolean fromUser) {
        if (fromUser) {
            // A user speed below 20 is raised to 20, so the sent speed is always at least 20.
            newSpeed = Math.max(progress, 20);
            curAction = 2;
            sendStateIfAllowed();
            // The dial snaps back to the last reported speed. It moves to the new value only when
            // a status packet arrives and runs the non-user branch.
            arc_seek_bar.setProgress(curSpeed);
        } else {
            dc_fan_progress.setText(progress + " %");
            arc_seek_bar.setProgress(progress);
            // Keeps the pending speed equal to the reported speed, so sending another action
            // repeats the current speed.
            newSpeed = curSpeed;
        }
    }

    private void setFanMode(int index, boolean fromUser) {
        if (!fromUser) {
            for (int i = 0; i < fan_mode_list.length; i++) {
                // Only the selected mode shows its "on" icon. A user click changes no icon until
                // the status comes back.
                fan_mode_list[i].setImageResource(i == index ? modeOnList[i] : modeOffList[i]);
            }
            curMode = index;
        } else {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            curMode = index;
            // Mode index 0, 1 or 2 becomes action 7, 8 or 9.
            curAction = index + 7;
            sendStateIfAllowed();
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void applyStatus(byte[] value, boolean fromServer) {

/*
 * Status packet, 7 bytes:
 * [0..1] unicast address
 * [2]    bit1 = horizontal swing, bit0 = vertical swing
 * [3]    fan speed (clamped to 20-100)
 * [4]    bit7..2 = timer minute, bit1 = timer enabled, bit0 = timer set
 * [5]    bit7..4 = action, bit1..0 = fan mode
 * [6]    bit6..2 = timer hour, bit0 = switch
 */

        if ((value == null) || (value.length != 7)) {
            return;
        }
        // Big-endian address from bytes 0 and 1. Packets from the observer are dropped unless they
        // are for this dialog's node.
        int unicastAddress = ((value[0] & 0xFF) << 8) | (value[1] & 0xFF);
        if (fromServer) {
            if (unicastAddress != device.node.getUnicastAddress()) {
                return;
            }
        }

        // Each decoded value is passed through the non-user setter, which redraws its widget and
        // copies cur into the pending value.
        curHSwing = (value[2] & 0x02) >> 1;
        setHorizontalSwing(false);
        curVSwing = value[2] & 0x01;
        setVerticalSwing(false);

        int prevSpeed = curSpeed;
        // value[3] is a signed byte, so raw bytes 0x80 and above read as negative and are raised
        // to 20. For example, 0xC8 becomes 20.
        curSpeed = value[3];
        if (curSpeed < 20) {
            curSpeed = 20;
        }
        if (curSpeed > SPEED_MAX) {
            curSpeed = SPEED_MAX;
        }
        setFanSpeed(curSpeed, false);

        // Worked example: byte 4 of 0x7B gives minute 30, active true, timer mode 1, and byte 6 of
        // 0x89 gives hour 2 and power on.
        curMinute = (value[4] & 0xFC) >> 2;
        curHour = (value[6] & 0x7C) >> 2;
        curTimerSet = (value[4] & 0x01);
        curTimerActive = ((value[4] & 0x02) != 0);
        onTimerSet(curHour, curMinute, curTimerActive, curTimerSet, false);
        if (curTimerActive) {
            remaining_time_text.setText(String.format("%02d:%02d", curHour, curMinute));
            remaining_time_text.setVisibility(View.VISIBLE);
        } else {
            remaining_time_text.setVisibility(View.INVISIBLE);
        }

        // Two bits allow 3, which has no mode icon, so it falls back to 0 (normal).
        int mode = value[5] & 0x03;
        if (mode > 2) {
            mode = 0;
        }
        setFanMode(mode, false);

        curPowerState = value[6] & 0x01;
        setPowerState(false);

        String msg = null;
        // Worked example: byte 5 of 0x21 gives action 2, mode 1. Action 2 reports the speed as up
        // or down by comparing it with the speed before this packet.
        switch ((value[5] & 0xF0) >> 4) {
            case 0x01:
                msg = actionOptions[0] + onOffOptions[curPowerState != 0 ? 1 : 0];
                break;

            case 0x02:
                msg = actionOptions[7] + upDownOptions[curSpeed > prevSpeed ? 0 : 1];
                break;

            case 0x03:
                msg = actionOptions[8] + onOffOptions[curHSwing == 1 ? 1 : 0];
                break;

            case 0x04:
                msg = actionOptions[9] + onOffOptions[curVSwing == 1 ? 1 : 0];
                break;

            case 0x05:
                msg = actionOptions[1] + onOffOptions[1];
                break;

            case 0x06:
                msg = actionOptions[1] + onOffOptions[0];
                break;

            case 0x07:
                msg = actionOptions[4];
                break;

            case 0x08:
                msg = actionOptions[5];
                break;

            case 0x09:
                msg = actionOptions[6];
                break;

            // With no known action, the generic update message is shown only for packets from the
            // observer, not for the initial status.
            default:
                if (fromServer) {
                    msg = getString(R.string.status_update);
                }
                break;
        }
        if (msg != null) {
            int duration =
                    ToastHelper.DISPLAY_DURATION;
            int offset =
                    ToastHelper.TYPE_INFO;
            ToastHelper.show(msg, duration, offset,
                    false);
            MainActivity.speakIfEnabled(msg);
        }
    }

    /**
     * Inverse of applyStatus: the swing, speed, timer and mode bytes go into the packed value, and
     * the power byte goes into the address, with bit 7 always set.
     */
    private void sendState() {
        int swing = (newHSwing << 1) | newVSwing;
        int fanSpeed = newSpeed;
        // The minute must fit in 6 bits (0 to 63) and the hour in 5 bits, or they overlap the
        // neighbouring fields.
        int timer = (curTimerMinute << 2)
                | ((curTimerEnabled ? 1 : 0) << 1)
                | curTimerMode;
        int mode = (curAction << 4)
                | curMode;
        int power = (newPowerState |
                0x80 |
                        (curTimerHour << 2));
        device.setAddress(power);
        // Worked example: swing 2, speed 50 (0x32), minute 30 enabled with mode 1 (0x7B), and
        // action 2 with mode 1 (0x21) give 0x02327B21. Power 1 with hour 2 gives address 0x89.
        int param = (swing << 24) | (fanSpeed << 16) | (timer << 8) | mode;
        device.setPackedValue(param);

        Log.d("DDD", String.format("%08X_%02X", param, device.getAddress()));
    }

    private void openSettings() {
        String msg = getString(R.string.action_settings);
        MainActivity.speakIfEnabled(msg);
        int duration = ToastHelper.DISPLAY_DURATION;
        ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO,
                false);
        // The settings view gets the same static controller. It reports its switch back through
        // onSwitchChanged.
        ML_SettingView settingView = ML_SettingView.newInstance("", "", ExtraFeaturedFan.controller);
        settingView.setTargetFragment(this, 0);
        settingView.show(getParentFragmentManager(), null);
    }

    private void setPowerState(boolean fromUser) {
        if (fromUser) {
            // Toggles 0 to 1 and 1 to 0. Only the pending value changes, so the icons follow the
            // next status packet.
            newPowerState = (curPowerState + 1) % 2;
            curAction = 1;
            sendStateIfAllowed();
        } else {
            // Resets the pending power to the reported one, so sending another action keeps power
            // unchanged.
            newPowerState = curPowerState;
            dc_fan_switch.setImageResource(newPowerState != 0 ? R.drawable.fan_btn_mainsw_on : R.drawable.fan_btn_mainsw_off);
            title_image.setImageResource(curPowerState != 0 ? R.drawable.ic_power_button_icon_on : R.drawable.ic_power_button_icon_off);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setHorizontalSwing(boolean fromUser) {
        if (fromUser) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            // Toggles the bit for the send; curHSwing stays as reported until the status arrives.
            newHSwing = (curHSwing + 1) % 2;
            curAction = 3;
            sendStateIfAllowed();
        } else {
            newHSwing = curHSwing;
            swList[0].setImageResource(newHSwing == 1 ? swOnList[0] : swOffList[0]);
        }
    }

    /**
     * Same toggle as horizontal swing, using bit 0 and action 4.
     */
    @SuppressLint("SetTextI18n")
    private void setVerticalSwing(boolean fromUser) {
        if (fromUser) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            newVSwing = (curVSwing + 1) % 2;
            curAction = 4;
            sendStateIfAllowed();
        } else {
            newVSwing = curVSwing;
            swList[1].setImageResource(newVSwing == 1 ? swOnList[1] : swOffList[1]);
        }
    }

    @SuppressLint("InflateParams")
    private void initResources() {
        MainActivity.logMemory();
        // Must run before ButterKnife.bind in onCreateDialog, which binds fields from this view.
        view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_dc_fan, null);
        MainActivity.logMemory();
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        actionOptions = getResources().getStringArray(R.array.fanActions);
        onOffOptions = getResources().getStringArray(R.array.onOffString);
        upDownOptions = getResources().getStringArray(R.array.incDecString);
        // deviceInfo is null when the dialog controls a single node. commitSettings branches on
        // that.
        device = controller.getNode();
        deviceInfo = controller.getGroup();
    }

    /**
     * Marks the group or node as checked when power is on, then detaches: toasts go back to the
     * main activity and the status feed is unobserved and cleared.
     */
    private void commitSettings() {
        if (deviceInfo != null) {
            deviceInfo.checked = curPowerState != 0;
            MainActivity.nodeController.updateParentGroup(deviceInfo);
            MainActivity.nodeController.updateGroupMembers(deviceInfo);
        } else {
            device.checked = curPowerState != 0;
            MainActivity.nodeController.refreshGroupStates(device);
        }

        ToastHelper.attach(MainActivity.toastView);
        MainActivity.nodeController.statusLive.removeObserver(statusObserver);
        MainActivity.nodeController.statusLive.setValue(null);
    }

    /**
     * Null values, including the one set before observing, are ignored.
     */
    private void onStatusUpdate(byte[] value) {
        if (value == null) {
            return;
        }
        applyStatus(value, true);
    }

    private void onOkClick(View v) {
        commitSettings();
        // The target fragment must implement FanActionListener, or this cast throws.
        if (getTargetFragment() != null) {
            ((FanActionListener) getTargetFragment()).onSceneConfirmed(requestCode);
        }
        dismiss();
    }

    /**
     * Cancel also commits, so the same power state is written back as with OK. Only the listener
     * call differs.
     */
    private void onCancelClick(View v) {
        commitSettings();
        if (getTargetFragment() != null) {
            ((FanActionListener) getTargetFragment()).onSceneCancelled(requestCode);
        }
        dismiss();
    }

    private void onLockClick(View v) {
        openSettings();
    }


    /**
     * Implemented by the target fragment to learn how the dialog closed, keyed by the request code
     * given to newInstance.
     */
    public interface FanActionListener {
        void onSceneConfirmed(int requestCode);

        void onSceneCancelled(int requestCode);
    }

    /**
     * A checked switch shows the unlocked icon.
     */
    @Override
    public void onSwitchChanged(boolean isChecked) {
        lock_setting_btn.setImageResource(isChecked ? R.drawable.fan_btn_lock_off : R.drawable.fan_btn_lock_on);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static controller is null when newInstance hasn't run in this process, for example
        // after the fragment is restored. That flag is passed to the base class.
        closeWhenLost(controller == null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initResources();

        ButterKnife.bind(this, view);
        bindListeners();
        // dialogBuilder, a base-class field, must be assigned before setupTitle uses it.
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(view);
        setCancelable(false);

        scaleLayoutWhenReady();
        setupTitle();

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    /**
     * Called by the timer dialog with fromUser true, and by applyStatus with false after it
     * decodes the timer fields.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public void onTimerSet(int h, int m, boolean enabled, int mode, boolean fromUser) {
        if (fromUser) {
            curTimerHour = h;
            curTimerMinute = m;
            curTimerEnabled = enabled;
            curTimerMode = mode;
            // An enabled timer sends action 5 and a disabled one action 6. The values are stored
            // first because sendState packs them.
            curAction = (enabled ? 5 : 6);
            sendStateIfAllowed();
        } else {
            fan_timer_active_btn.setImageResource(curTimerActive ? R.drawable.ic_countdown_on : R.drawable.ic_countdown_off);
            // Copies the reported timer into the fields sendState packs, so sending any other
            // action repeats the current timer instead of zeros.
            curTimerHour = curHour;
            curTimerMinute = curMinute;
            curTimerEnabled = curTimerActive;
            curTimerMode = curTimerSet;
        }
    }
}
