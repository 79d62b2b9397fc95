/*
 * Runs a bottom-sheet dialog that controls one air-conditioner node and mirrors the state it
 * reports back. Button and touch handlers never change the shown state directly: they fill the
 * pending fields from the last reported values, and sendCommand packs those fields into the node's
 * address and 32-bit value before sending. Status arriving on the node controller's statusLive is
 * decoded by applyStatus into the confirmed fields, redraws every control and announces what
 * changed. Room readings arrive on keyLive. newInstance must run first, because it sets the static
 * session, sequence and initial status that creating the dialog reads.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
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
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class ExtraFeaturedAC extends BaseDialogFragment
        implements ACTimerDialog.TimerListener, ML_SettingView.SwitchListener {

    /**
     * Static, so each newInstance call replaces the node for every instance; onCreate checks it
     * and initResources takes the device from it.
     */
    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper session;

    @BindView(R.id.title_image)
    ImageView ac_power_btn;

    @BindView(R.id.title_image2)
    ImageView ac_timer_btn;

    @BindView(R.id.ac_cold_mode)
    ImageView ac_cold_mode;

    @BindView(R.id.ac_warm_mode)
    ImageView ac_warm_mode;

    @BindView(R.id.ac_wind_mode)
    ImageView ac_wind_mode;

    @BindView(R.id.ac_water_mode)
    ImageView ac_water_mode;

    @BindView(R.id.ac_sleep_mode)
    ImageView ac_sleep_mode;

    @BindView(R.id.ac_auto_mode)
    ImageView ac_auto_mode;

    @BindView(R.id.ac_fan_swing_horizontal)
    ImageView ac_fan_swing_horizontal;

    @BindView(R.id.ac_fan_swing_vertical)
    ImageView ac_fan_swing_vertical;

    @BindView(R.id.ac_home_temperature)
    TextView ac_home_temperature;

    @BindView(R.id.ac_home_water_percentage)
    TextView ac_home_water_percentage;

    @BindView(R.id.ac_temperature_control)
    ImageView ac_temperature_control;

    @BindView(R.id.ac_temperature_view)
    TextView ac_temperature_view;

    @BindView(R.id.ac_temperature_mark_view)
    TextView ac_temperature_mark_view;

    @BindView(R.id.ac_fanSpeed_control)
    ImageView ac_fanSpeed_control;

    @BindView(R.id.ac_fan_speed_icon)
    ImageView ac_fan_speed_icon;

    @BindView(R.id.ac_fan_speed_percentange)
    TextView ac_fan_speed_percentange;

    @BindView(R.id.ac_temperature_up)
    ImageView ac_temperature_up;

    @BindView(R.id.ac_temperature_down)
    ImageView ac_temperature_down;

    @BindView(R.id.ac_fan_speed_up)
    ImageView ac_fan_speed_up;

    @BindView(R.id.ac_fan_speed_down)
    ImageView ac_fan_speed_down;

    @BindView(R.id.ac_home_temperature_icon)
    ImageView ac_home_temperature_icon;

    @BindView(R.id.ac_home_water_icon)
    ImageView ac_home_water_icon;

    @BindView(R.id.ac_warning_icon)
    ImageView ac_warning_icon;

    @BindView(R.id.ac_warning_code)
    TextView ac_warning_code;

    @BindView(R.id.toastView)
    View toastView;

    @BindView(R.id.view_ac)
    View view_ac;

    @BindView(R.id.ok_btn)
    ImageButton okBtn;

    @BindView(R.id.lock_setting_btn)
    ImageButton lock_setting_btn;

    @BindView(R.id.remaining_time_text)
    TextView remaining_time_text;

    @BindView(R.id.title_name)
    TextView title_name;

    /**
     * One flag per mode icon, in the same order as modeIcons, onIcons and offIcons: cold, warm,
     * wind, water, sleep, auto.
     */
    boolean  modeSelected[] = {false,false,false,false,false,false};
    int[] offIcons = new int[]{R.drawable.ic_ac_cold_off,R.drawable.ic_ac_warm_off,R.drawable.ic_ac_wind_off,R.drawable.ic_ac_water_off,R.drawable.ic_ac_sleep_off,R.drawable.ic_ac_mode_auto_off};
    int[] onIcons = new int[]{R.drawable.ic_ac_cold_on,R.drawable.ic_ac_warm_on,R.drawable.ic_ac_wind_on,R.drawable.ic_ac_water_on,R.drawable.ic_ac_sleep_on,R.drawable.ic_ac_mode_auto_on};
    /**
     * Indexed by fanSpeed - 1, so speeds 1 to 4 select the 25% to 100% icons.
     */
    int[] fanSpeedIcons = new int[]{R.drawable.ic_ac_fan_speed_25,R.drawable.ic_ac_fan_speed_50,R.drawable.ic_ac_fan_speed_75,R.drawable.ic_ac_fan_speed_100};

    /**
     * The confirmed state below is written only by applyStatus from reported bytes; the user paths
     * read it to work out the next pending value.
     */
    private View dialogView;
    private int warningCode=0;
    private int timerMode = 0;
    private int timerHours = 0;
    private int fanSpeed = 1;
    private int powerOn = 0;
    private int swingHorizontal = 0;
    private int swingVertical = 0;
    /**
     * Held as degrees, starting at 16, the lowest value the five-bit temperature field can encode.
     */
    private int temperature = 16;
    private int timerMinutes = 0;
    private boolean timerEnabled = false;
    /**
     * Status bytes handed to newInstance, applied once without address filtering when the
     * listeners are attached.
     */
    private static byte[] initialStatus;
    /**
     * Passed back unchanged to the target fragment's onSceneConfirmed when OK is pressed.
     */
    private static int sequence;

    /**
     * Values for the next command; pendingCommand tells the unit which field changed (1 power, 2
     * fan, 3 and 4 swing, 5 temperature, 6 and 7 timer on and off, 8 to 13 mode), the same codes
     * applyStatus reads back as the update type.
     */
    private int pendingPower,pendingCommand;
    private int pendingMode;
    private int pendingFanSpeed;
    private int pendingSwingHorizontal;
    private int pendingSwingVertical;
    private int pendingTemperature;
    private int pendingTimerHours;
    private int pendingTimerMinutes;
    private boolean pendingTimerOn;
    private int pendingTimerMode;

    private AudioManager audioManager;
    private Vibrator vibrator;
    private String[] actionNames;
    private String[] incDecNames;
    private String[] onOffNames;

    /**
     * Node whose address and packed value buildCommand overwrites before each send.
     */
    private NodeDisplayState device;
    private Observer<byte[]> statusObserver;
    private Observer<byte[]> homeStatusObserver;

    /**
     * The target fragment must implement this, because onOkClicked casts it without a check and a
     * ClassCastException would follow otherwise.
     */
    public interface IntCallback {
        void onSceneConfirmed(int subGroupAddress);
    }

    /**
     * Stores sync, lastData and a new NodeWrapper in static fields rather than in the Bundle, so
     * they are not saved in the fragment's arguments; only the title, message and full-width flag
     * go into the Bundle.
     */
    public static ExtraFeaturedAC newInstance(String title , String message, int sync, MeshGroup group, NodeDisplayState device, byte[] lastData) {
        Bundle args = new Bundle();
        ExtraFeaturedAC frag = new ExtraFeaturedAC();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        frag.setArguments(args);
        sequence = sync;
        initialStatus = lastData;
        session = new NodeWrapper(group, device);
        return frag;
    }

    /**
     * Pairs an adjust button with its position in adjustButtons; setPressedState switches on that
     * index (0 temperature up, 1 down, 2 fan up, 3 down).
     */
    public static class ViewSlot {
        public ImageView view;
        public int index;

        public ImageView getView() {
            return view;
        }
        public void setPressed(boolean pressed) {
            // the shared background is swapped in setPressedState instead
        }
        public void setIndex(int id) {
            index = id;
        }
        ViewSlot(ImageView view,int normalId,int pressedId) {
            this.view = view;

        }
    }

    private void onSwingHorizontalClicked() {
        updateSwingHorizontal(true);
    }

    private void onSwingVerticalClicked() {
        updateSwingVertical(true);
    }

    private void onPowerClicked() {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        updatePower(true);
    }

    /**
     * Opens the timer picker with the last reported timer values; its result comes back through
     * onTimerSet with user set to true.
     */
    private void onTimerClicked() {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        ACTimerDialog timerDialog =
                ACTimerDialog.newInstance(dialogTitle,"",timerHours,timerMinutes,timerEnabled,timerMode);
        timerDialog.setTargetFragment(this, 0);
        timerDialog.show(getParentFragmentManager(), null);

    }

    /**
     * submitSettings detaches both observers before dismissing, so no status reaches views that
     * are being torn down.
     */
    private void onOkClicked() {
        submitSettings();
        if (MeshHomeController.panelNameIndex == 1) {
            MainActivity.nodeController.statusLive.removeObserver(statusObserver);
        }
        if (getTargetFragment() != null)
            ((IntCallback) getTargetFragment()).onSceneConfirmed(sequence);
        dismiss();
    }

    /**
     * LiveData replays its current value on observe and subscribeStatus first sets it to null, so
     * this null check skips that replay.
     */
    private void  onStatusUpdate(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        applyStatus(bytes, true);
    }

    private void onHomeStatusUpdate(byte[] bytes) {

        if (bytes == null) {
            return;
        }
        updateHomeReadings(bytes);
    }

    private void onSettingsClicked(){ openSettings(); }

    /**
     * With userTouch the mode only changes once the unit reports it; without it the icons are
     * redrawn from the reported mode.
     */
    private void setMode(int type,boolean userTouch) {
        if (userTouch) {
            pendingMode = type;
            // Mode commands are 8 plus the index, so cold (0) sends 8 and auto (5) sends 13,
            // matching the cases in applyStatus.
            pendingCommand = type + 8;
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            sendCommand();
            return;
        }
        for(int i =0;i<modeSelected.length;i++) {
            modeSelected[i] = false;
            modeSelected[type] = true;
            modeIcons[i].setImageResource(modeSelected[i]?onIcons[i]:offIcons[i]);
        }
        pendingMode = type;
    }
    /**
     * The user path toggles from the reported state: powerOn 1 gives (1 + 1) % 2 = 0 with command
     * 1.
     */
    private void updatePower(boolean user) {
        if (user) {
            pendingPower = ((powerOn + 1) % 2);
            pendingCommand = 1;
            sendCommand();
        } else {
            pendingPower = powerOn;
            ac_power_btn.setImageResource(powerOn != 0 ? R.drawable.ic_ac_on : R.drawable.ic_ac_off);
        }
    }

    /**
     * Toggles the reported horizontal swing (0 to 1, 1 to 0) with command 3; the false path
     * redraws the icon and resyncs the pending value.
     */
    private void updateSwingHorizontal(boolean user) {
        if (user) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            pendingSwingHorizontal = ((swingHorizontal + 1) % 2);
            pendingCommand = 3;
            sendCommand();
        } else {
            ac_fan_swing_horizontal.setImageResource((swingHorizontal == 1) ? R.drawable.ic_ac_fan_horizontal_on : R.drawable.ic_ac_fan_horizontal_off);
            pendingSwingHorizontal = swingHorizontal;
        }
    }
    private void updateSwingVertical(boolean user) {
        if (user) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            pendingSwingVertical = ((swingVertical + 1) % 2);
            pendingCommand = 4;
            sendCommand();
        } else {
            ac_fan_swing_vertical.setImageResource((swingVertical == 1) ? R.drawable.ic_ac_fan_vertical_on : R.drawable.ic_ac_fan_vertical_off);
            pendingSwingVertical = swingVertical;
        }
    }
    /**
     * A non-null slot means a press: index 1 lowers and any other index raises the reported
     * temperature by one, command 5; a null slot redraws the number. The lower bound of 16 keeps
     * temperature minus 16 from going below zero in buildCommand.
     */
    @SuppressLint("DefaultLocale")
    private void updateTemperature(ViewSlot slot) {
        if (slot != null) {
            audioManager.playSoundEffect(MainActivity.clickEffectType,MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            pendingCommand = 5;
            if((int) slot.index == 1 ) {
                pendingTemperature = temperature-1;
                if (pendingTemperature < 16 )
                    pendingTemperature = 16;
            }
            else {
                pendingTemperature = temperature+1;
                if (pendingTemperature > 30)
                    pendingTemperature = 31;
            }
            sendCommand();
        } else {
            ac_temperature_view.setText(String.format("%d",temperature));
            pendingTemperature = temperature;
        }
    }

    /**
     * Index 3 lowers and the others raise the reported speed, never below 1, with command 2; a
     * null slot redraws the label and icon. Speed 3, for example, shows 75% and fanSpeedIcons[2].
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void updateFanSpeed(ViewSlot slot) {
        if (slot != null) {
            audioManager.playSoundEffect(MainActivity.clickEffectType,MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            if ((int) slot.index == 3) {
                pendingFanSpeed = fanSpeed - 1;
                if (pendingFanSpeed < 1)
                    pendingFanSpeed = 1;
            } else {
                pendingFanSpeed = fanSpeed + 1;
                if (pendingFanSpeed > 3)
                    pendingFanSpeed = 4;
            }
            pendingCommand = 2;
            sendCommand();
        } else {
            ac_fan_speed_percentange.setText(fanSpeed * 25 + "%");
            ac_fan_speed_icon.setImageResource(fanSpeedIcons[fanSpeed - 1]);
            pendingFanSpeed = fanSpeed;
        }
    }
    /**
     * Reads the seven-byte keyLive frame: byte 3 is the room temperature and byte 4 the humidity,
     * both as signed bytes, and the low five bits of byte 5 are the warning code.
     */
    @SuppressLint("DefaultLocale")
    private void updateHomeReadings(byte[] data) {
        if(data==null||data.length!=7)
            return;
        int homeTemperature= data[3];
        int homeWaterPercentage = data[4];
        warningCode = data[5]&0x1f;
        updateWarningCode();
        ac_home_temperature.setText(String.format("%d°C",homeTemperature));
        ac_home_water_percentage.setText(String.format("%d%%",homeWaterPercentage));
    }

    /**
     * A code of 0 shows a grey "00"; any other code is drawn in two digits, for example 7 as "07".
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void updateWarningCode() {

        if (warningCode == 0) {
            ac_warning_icon.setImageResource(R.drawable.ic_ac_warning_off);
            ac_warning_code.setTextColor(getResources().getColor(R.color.progress_gray_dark));
            ac_warning_code.setText("00");
        }else {
            ac_warning_icon.setImageResource(R.drawable.ic_ac_warning);
            ac_warning_code.setTextColor(getResources().getColor(R.color.stxSun));
            ac_warning_code.setText(String.format("%02d",warningCode));
        }
    }

    /**
     * Called by the timer dialog with user true, which sends command 6 when the timer is switched
     * on and 7 when it is off. applyStatus calls it with user false after setting the timer
     * fields, and that branch reads those fields rather than its arguments.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onTimerSet(int hour, int min,boolean change,int type, boolean user) {
        if (user) {
            pendingTimerHours = hour;
            pendingTimerMinutes = min;
            pendingTimerOn = change;
            pendingTimerMode = type;
            pendingCommand = pendingTimerOn == true ? 6 : 7;
            sendCommand();
        } else {
            ac_timer_btn.setImageResource(timerEnabled ? R.drawable.ic_countdown_on:R.drawable.ic_countdown_off);
            pendingTimerHours = timerHours;
            pendingTimerMinutes = timerMinutes;
            pendingTimerOn = timerEnabled;
            pendingTimerMode = timerMode;
        }
    }

    /**
     * Passes the shared session to the settings dialog, whose result returns through
     * onSwitchChanged.
     */
    private void openSettings() {
        String soundString = getString(R.string.action_settings);
        MainActivity.speakIfEnabled(soundString);
        ToastHelper.show(soundString,
                ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO,false);
        ML_SettingView fragment = ML_SettingView.newInstance("","", session);
        fragment.setTargetFragment(this, 0);
        fragment.show(getParentFragmentManager(), null);
    }

    /**
     * When sendNodeFade returns false the pending values are not kept for a retry; the user only
     * gets a warning toast and speech.
     */
    private void sendCommand() {
        buildCommand();
        boolean ok = ModenControlCommands.sendNodeFade(device,5,true,true);
        if (!ok) {
            String soundString = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(soundString,
                    ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING,false);
            MainActivity.speakIfEnabled(soundString);

        }
    }

    // Packs the pending state into the control byte and the 32-bit control word
    private void buildCommand() {
        int byte0 = (pendingSwingHorizontal<<1) | pendingSwingVertical;
        // Temperature is stored as an offset from 16 above a three-bit fan speed: 24 degrees at
        // speed 2 gives (8 << 3) | 2 = 66.
        int byte1 = ((pendingTemperature-16)<<3) | pendingFanSpeed;
        // Minutes sit above the timer-on bit and the timer-mode bit: 30 minutes, on, mode 1 gives
        // 120 | 2 | 1 = 123.
        int byte2 = (pendingTimerMinutes<<2) | ((pendingTimerOn ? 1 : 0)<<1) | pendingTimerMode;
        int byte3 = (pendingCommand<<4) | pendingMode;

        // Power sits in bit 0 and timer hours from bit 2, with bit 7 always set: power on with 2
        // hours gives 1 | 128 | 8 = 137.
        device.setAddress(pendingPower | 0x80 | (pendingTimerHours<<2));
        device.setPackedValue((byte0<<24) | (byte1<<16) |(byte2<<8) | (byte3));

    }

    /**
     * Filled in collectViews in the order temperature up, down, fan up, down; that order becomes
     * each ViewSlot index.
     */
    private ImageView[] adjustButtons;
    private ImageView[] modeIcons;



    /**
     * true shows the unlocked icon and false the locked one.
     */
    @Override
    public void onSwitchChanged(boolean changed) {

        if(changed){
            lock_setting_btn.setImageResource(R.drawable.fan_btn_lock_off);
        }else{
            lock_setting_btn.setImageResource(R.drawable.fan_btn_lock_on);
        }
    }

    /**
     * Passes whether newInstance has set a session to closeWhenLost.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeWhenLost(session == null);
    }

    /**
     * The order matters: initResources inflates dialogView before ButterKnife binds to it, and
     * dialogBuilder must exist before setupTitle sets its custom title.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        initResources();
        ButterKnife.bind(this, dialogView);
        (dialogBuilder = new AlertDialog.Builder(requireActivity(),R.style.CustomBottomSheetDialog))
                .setView(dialogView);
        setCancelable(false);
        setupTitle();
        bindClickListeners();
        collectViews();

        return super.onCreateDialog(savedInstanceState);

    }

    /**
     * The view is inflated here rather than in onCreateView because the dialog is built from an
     * AlertDialog builder.
     */
    private void initResources() {

        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ac,null);
        vibrator = (Vibrator)requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager)requireActivity().getSystemService(Context.AUDIO_SERVICE);

        actionNames = getResources().getStringArray(R.array.acActions);
        incDecNames = getResources().getStringArray(R.array.incDecString);
        onOffNames =  getResources().getStringArray(R.array.onOffString);

        device = session.getNode();
        session.getGroup();

    }

    /**
     * An empty title view that is gone hides the builder's default title, and the node name is
     * shown in the layout instead.
     */
    private void setupTitle() {
        TextView header = new TextView(getContext());
        header.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(header);
        title_name.setText(session.getName());
    }

    private void bindClickListeners() {
        okBtn.setOnClickListener(v -> onOkClicked());
        lock_setting_btn.setOnClickListener(v -> onSettingsClicked());
    }


    /**
     * Sizing waits for view_ac to be measured, so layoutViews is handed to
     * HexCodec.runAfterLayout; mode, swing, power and timer listeners are attached only after
     * that.
     */
    private void collectViews() {
        adjustButtons = new ImageView[]{ac_temperature_up,ac_temperature_down,ac_fan_speed_up, ac_fan_speed_down};
        modeIcons = new ImageView[]{ac_cold_mode,ac_warm_mode,ac_wind_mode,ac_water_mode,ac_sleep_mode,ac_auto_mode};
        final ImageView[] controlViews = new ImageView[]{ac_fan_swing_horizontal,ac_fan_swing_vertical
                ,ac_temperature_control,ac_fanSpeed_control};
        final ImageView[] iconViews = new ImageView[]{ac_home_temperature_icon,ac_home_water_icon
                ,ac_fan_speed_icon,ac_warning_icon};

        final int[]normal = new int[]{R.drawable.ic_ac_temp_bg,R.drawable.ic_ac_temp_bg,R.drawable.ic_ac_fan_bg
                ,R.drawable.ic_ac_fan_bg};

        final int[]pressed = new int[]{R.drawable.ic_ac_temp_bg_pressed,R.drawable.ic_ac_temp_bg_pressed
                ,R.drawable.ic_ac_fan_bg_pressed,R.drawable.ic_ac_fan_bg_pressed};

        HexCodec.runAfterLayout(view_ac,() -> layoutViews(controlViews,normal,pressed,iconViews,modeIcons));
    }

    /**
     * Scales every listed view's layout size by the smaller of the screen-to-720x1118 ratios: on a
     * 1080x2236 screen, 1.5 and 2.0 give 1.5, so a 100-pixel button becomes 150. view_ac stays
     * hidden while the sizes change.
     */
    private void layoutViews(ImageView[] controlViews,int []normal,int[] pressed,ImageView[] iconViews, ImageView[] modeIcons) {
        int width = view_ac.getMeasuredWidth();
        int height = view_ac.getMeasuredHeight();
        float scaleV = MainActivity.screenHeight/1118f;
        float scaleH = MainActivity.screenWidth/720f;
        float scale = Math.min(scaleH,scaleV);

        view_ac.setVisibility(View.GONE);
        ImageView view;


        for(ImageView controlView:controlViews) {
            view = controlView;
            view.setVisibility(View.GONE);
            view.getLayoutParams().width=(int) ((view.getLayoutParams().width)*scale);
            view.getLayoutParams().height=(int) ((view.getLayoutParams().height)*scale);
            view.setVisibility(View.VISIBLE);
        }


        // The slot index equals the position in adjustButtons, which setPressedState and the two
        // update methods rely on.
        ViewSlot[] slots = new ViewSlot[adjustButtons.length];
        for(int i =0;i<slots.length;i++) {
            int j = i;
            view = adjustButtons[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width=(int)((view.getLayoutParams().width)*scale);
            view.getLayoutParams().height=(int)((view.getLayoutParams().height)*scale);
            view.setVisibility(View.VISIBLE);
            slots[i] = new ViewSlot(view, normal[i],pressed[i]);
            slots[i].setPressed(true);
            slots[i].setIndex(j);
            attachTouchListener(slots[i]);
        }

        for(ImageView iconView:iconViews) {
            view = iconView;
            view.setVisibility(View.GONE);
            view.getLayoutParams().width=(int) ((view.getLayoutParams().width)*scale );
            view.getLayoutParams().height=(int) ((view.getLayoutParams().height)* scale);
            view.setVisibility(View.VISIBLE);
        }

        for(ImageView modeIcon:modeIcons) {
            view = modeIcon;
            view.setVisibility(View.GONE);
            view.getLayoutParams().width=(int) ((view.getLayoutParams().width)*scale );
            view.getLayoutParams().height=(int) ((view.getLayoutParams().height)*scale );
            view.setVisibility(View.VISIBLE);
        }

        // Status is applied only after resizing, so the first redraw happens on views already at
        // their final size.
        subscribeStatus();
        view_ac.setVisibility(View.VISIBLE);

        ToastHelper.attach(toastView) ;
    }

    /**
     * Both live values are set to null before observing, so a frame left from an earlier dialog is
     * not replayed into this one; observers are bound to this fragment's lifecycle and are also
     * removed in submitSettings.
     */
    private void subscribeStatus() {
        for(int i =0;i<modeIcons.length;i++) {
            int j = i;
            modeIcons[i].setOnClickListener((v) -> onModeClicked(j,v));
        }

        ac_fan_swing_horizontal.setOnClickListener(v -> onSwingHorizontalClicked());
        ac_fan_swing_vertical.setOnClickListener(v -> onSwingVerticalClicked());
        ac_power_btn.setOnClickListener(v -> onPowerClicked());
        ac_timer_btn.setOnClickListener(v -> onTimerClicked());

        statusObserver=(bytes) -> onStatusUpdate(bytes);

        homeStatusObserver= (bytes  -> onHomeStatusUpdate(bytes));

        applyStatus(initialStatus, false);

        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.keyLive.setValue(null);

        MainActivity.nodeController.statusLive.observe(this, statusObserver);
        MainActivity.nodeController.keyLive.observe(this, homeStatusObserver);
        // Wi-Fi: the unit's state is asked for once the dialog hears it
        if(MeshHomeController.panelNameIndex == 1) {
            device.setPackedValue(-0x6789abce);
            device.setAddress(130);
            ModenControlCommands.sendAckedCommand(device, 9);
        }
    }

    private void onModeClicked(int type, View v) {
        setMode(type,true);
    }

    /**
     * Returning true consumes every touch, so these buttons only react through ACTION_DOWN, which
     * sends the change, and ACTION_UP, which restores the background.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchListener(ViewSlot slot) {
        ImageView view;
        view = (ImageView) slot.getView();
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressedState(slot,true);
                    break;
                case MotionEvent.ACTION_UP:
                    setPressedState(slot,false);
                    break;
            }
            return true;
        });
    }

    /**
     * Sound and vibration run on both down and up; the pressed background is shared by the up and
     * down buttons of each pair.
     */
    private void setPressedState(ViewSlot slot,boolean pressed) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        switch(slot.index) {
            case 0:
            case 1:
                if(pressed) {
                    updateTemperature(slot);
                    ac_temperature_control.setImageResource(R.drawable.ic_ac_temp_bg_pressed);
                }
                else {
                    ac_temperature_control.setImageResource(R.drawable.ic_ac_temp_bg);
                }
                break;
            case 2:
            case 3:
                if(pressed) {
                    updateFanSpeed(slot);
                    ac_fanSpeed_control.setImageResource(R.drawable.ic_ac_fan_bg_pressed);
                }
                else {
                    ac_fanSpeed_control.setImageResource(R.drawable.ic_ac_fan_bg);
                }
                break;
        }
    }

    /**
     * Decodes a seven-byte status frame into the confirmed fields and redraws every control. With
     * user false it is the initial status and the source address is not checked.
     */
    @SuppressLint("DefaultLocale")
    private void applyStatus(byte[] data, boolean user) {
        if (data == null || data.length != 7)
            return;

        // Bytes 0 and 1 are the source address, high byte first: 0x12, 0x34 gives 0x1234.
        int sourceAddress = (data[0] & 0xff) << 8 | (data[1] & 0xff);

        /* live updates are only accepted from this unit's address */
        if (user && (sourceAddress != device.node.getUnicastAddress())) {
            return;
        }

        // Bytes 2 to 5 use the same bit layout as the packed command word, so swing sits in bits 1
        // and 0 of byte 2.
        swingHorizontal = (data[2] & 0b00000010) >> 1;
        updateSwingHorizontal(false);
        swingVertical = (data[2] & 0b00000001);
        updateSwingVertical(false);

        int preTemp = temperature;
        // 0x42 in byte 3 gives temperature (0x40 >> 3) + 16 = 24 and fan speed 2.
        temperature = (data[3] & 0b11111000) >> 3;
        temperature += 16;
        updateTemperature(null);

        int preFan = fanSpeed;
        fanSpeed = (data[3] & 0b00000111);
        // Speed 0 is shown as 1 so the icon index fanSpeed - 1 is not negative.
        if (fanSpeed == 0) {
            fanSpeed = 1;
        }
        updateFanSpeed(null);

        // The high nibble of byte 5 echoes the command code that caused this report and selects
        // the toast below.
        int updateType = (data[5] & 0b11110000) >> 4;
        timerMinutes = (data[4] & 0b11111100) >> 2;
        timerHours = (data[6] & 0b01111100) >> 2;
        timerMode = (data[4] & 0b00000001);
        timerEnabled = (data[4] & 0b00000010) != 0;

        onTimerSet(timerHours,timerMinutes,timerEnabled,timerMode,false);

        if (timerEnabled) {
            String timeStr = String.format("%02d:%02d", timerHours, timerMinutes);
            remaining_time_text.setText(timeStr);
            remaining_time_text.setVisibility(View.VISIBLE);
        }
        else {
            remaining_time_text.setVisibility(View.INVISIBLE);
        }

        // Only six modes have icons, so any index above 5 is shown as cold (0).
        int modeIndex = (data[5] & 0b00000111);
        if (modeIndex > 5)
            modeIndex = 0;
        setMode(modeIndex,false);

        // Byte 6 holds power in bit 0 and the timer hours in bits 6 to 2, as buildCommand puts
        // them into the address.
        powerOn = (data[6] & 0b00000001);
        updatePower(false);

        String toastMessage = null;
        // For fan and temperature the direction word compares against the values held before this
        // frame; when the new value is equal, the decrease word is used.
        switch(updateType) {
            case 1:
                toastMessage = actionNames[0] + (powerOn == 1?onOffNames[1]:onOffNames[0]);
                break;

            case 2:
                toastMessage = actionNames[9] + (fanSpeed > preFan?incDecNames[0]:incDecNames[1]);
                break;

            case 3:
                toastMessage = actionNames[10] + (swingHorizontal == 1? onOffNames[1] :onOffNames[0]);
                break;

            case 4:
                toastMessage = actionNames[11] + (swingVertical == 1?onOffNames[1]:onOffNames[0]);
                break;

            case 5:
                toastMessage = actionNames[8] + (temperature > preTemp?incDecNames[0]:incDecNames[1]);
                break;

            case 6:
                toastMessage = actionNames[1] + onOffNames[1];
                break;

            case 7:
                toastMessage = actionNames[1] + onOffNames[0];
                break;

            case 8:
                toastMessage = actionNames[2];
                break;

            case 9:
                toastMessage = actionNames[3];
                break;

            case 10:
                toastMessage = actionNames[4];
                break;

            case 11:
                toastMessage = actionNames[5];
                break;

            case 12:
                toastMessage = actionNames[6];
                break;

            case 13:
                toastMessage = actionNames[7];
                break;

            // An unknown code yields a generic message for live frames and an empty string for the
            // initial one; both are non-null, so a toast is still shown.
            default:
                if (user)
                    toastMessage = getString(R.string.status_update);
                else
                    toastMessage = "";
                break;
        }

        if (toastMessage != null) {
            ToastHelper.show(toastMessage,
                    ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            MainActivity.speakIfEnabled(toastMessage);
        }
    }

    /**
     * Moves the toast host back to the activity's view before the dialog closes, and clears both
     * live values so the next dialog does not replay them.
     */
    private void submitSettings() {
        ToastHelper.attach(MainActivity.toastView) ;
        MainActivity.nodeController.statusLive.removeObserver(statusObserver);
        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.keyLive.removeObserver(homeStatusObserver);
        MainActivity.nodeController.keyLive.setValue(null);
        // The node's checked flag follows the last reported power bit, and the group states are
        // refreshed from it.
        device.checked = powerOn == 0?false:true;
        MainActivity.nodeController.refreshGroupStates(device);
    }
}
