/*
 * Runs a full-screen dialog that controls one curtain node or mesh group and keeps its controls in
 * step with status frames from the device. newInstance puts the id, the wrapped node or group and
 * a first 7-byte status into static fields, and onCreateDialog reads them when it builds the view.
 * applyState decodes each status frame into icons, timer text and the pending fields, so the
 * controls show what the device last reported. A click changes one pending value and a command
 * code; sendFrame packs these into curtainInfo, and sendCommandIfAllowed sends them to the node or
 * group. OK writes the open state back, detaches the observer and tells the target fragment.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
public class ExtraFeaturedCurtain extends BaseDialogFragment implements
        ML_SettingView.SwitchListener, ACTimerDialog.TimerListener {

    /**
     * These three are static, so every instance uses whatever the latest newInstance call stored;
     * initResources and setupTitle read them when the dialog is built.
     */
    private static int curtainId;
    private static byte[] initialState;
    private static NodeWrapper curtainInfo;
    /**
     * Only one of node and group is normally non-null; sendCommandIfAllowed and applyChanges pick
     * their path by checking node or group for null.
     */
    private NodeDisplayState node;
    private MeshGroup group;
    private View dialogView;

    private Vibrator vibrator;
    private AudioManager audioManager;
    private String[] directionStrings;
    private String[] curtainActionStrings;
    private String[] onOffStrings;

    private ImageView[] speedButtons;
    /**
     * Indexed like speedButtons: index 0 is max and index 1 is min, so speed level 1 maps to index
     * 0 and level 2 to index 1.
     */
    private final int[] pressedIcons = {
            R.drawable.curtain_max_setting_pressed,
            R.drawable.curtain_min_setting_pressed
    };
    private final int[] normalIcons = {
            R.drawable.curtain_max_setting,
            R.drawable.curtain_min_setting
    };

    /**
     * reverseState is the value last decoded from the device; reverseCommand is the bit that
     * sendFrame packs, and it matches reverseState until a click toggles it.
     */
    private int reverseState = 0;
    private int reverseCommand = 0;
    private int openState = 0;

    /**
     * Starts true to match the panel being made INVISIBLE in bindCurtainButtons; while it is true,
     * sendFrame clears the speed bits.
     */
    private boolean detailsHidden = true;
    /**
     * Filled by applyState from the last status frame; the timer dialog opens with these values.
     */
    private int timerHours = 0;
    private int timerMinutes = 0;
    private boolean timerEnabled = false;
    private int timerMode = 0;
    private int timerUnit = 0;

    /**
     * Working values that sendFrame packs; the non-notify paths copy decoded device state in here,
     * so a click changes only its own field and resends the rest as they were.
     */
    private int pendingCommand;
    private int pendingAmount;
    private int pendingHours;
    private int pendingMinutes;
    private boolean pendingTimerEnabled;
    private int pendingLevel = 0;

    /**
     * Kept in a field so applyChanges can remove the same observer instance that
     * bindCurtainButtons registered.
     */
    private Observer<byte[]> stateObserver;

    // bindings

    @BindView(R.id.curtain_view)
    View curtain_view;

    @BindView(R.id.ok_btn)
    ImageButton ok_btn;

    @BindView(R.id.cancel_btn)
    ImageButton cancel_btn;

    @BindView(R.id.title_image)
    ImageView title_image;

    @BindView(R.id.title_image2)
    ImageView curtain_timer_btn;

    @BindView(R.id.title_name)
    TextView title_name;

    @BindView(R.id.curtain_picture)
    ImageView curtain_picture;

    @BindView(R.id.curtain_reverse_setting)
    ImageView curtain_reverse_setting;

    @BindView(R.id.curtain_max_setting)
    ImageView curtain_max_setting;

    @BindView(R.id.curtain_min_setting)
    ImageView curtain_min_setting;

    @BindView(R.id.curtain_setting)
    ImageView curtain_setting;

    @BindView(R.id.curtain_detail_setting)
    LinearLayout curtain_detail_setting;

    @BindView(R.id.curtain_up_btn)
    ImageView curtain_up_btn;

    @BindView(R.id.curtain_down_btn)
    ImageView curtain_down_btn;

    @BindView(R.id.curtain_left_btn)
    ImageView curtain_left_btn;

    @BindView(R.id.curtain_right_btn)
    ImageView curtain_right_btn;

    @BindView(R.id.curtain_ok_btn)
    ImageView curtain_ok_btn;

    @BindView(R.id.curtain_ok_bg)
    ImageView curtain_ok_bg;

    @BindView(R.id.remaining_time_text)
    TextView remaining_time_text;

    /**
     * The target fragment must implement this, because onOkClick casts it without a check and the
     * cast throws otherwise.
     */
    public interface OnCurtainIdListener {
        void onSceneConfirmed(int sceneId);
    }

    public ExtraFeaturedCurtain() {
    }

    /**
     * Only title, message and the match-parent flag go into the arguments Bundle; the id, node or
     * group and the first status go into static fields.
     */
    public static ExtraFeaturedCurtain newInstance(String title, String message, int curtainId,
                                                   MeshGroup group, NodeDisplayState nodeInfo,
                                                   byte[] state) {
        ExtraFeaturedCurtain fragment = new ExtraFeaturedCurtain();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        ExtraFeaturedCurtain.curtainId = curtainId;
        ExtraFeaturedCurtain.curtainInfo = new NodeWrapper(group, nodeInfo);
        ExtraFeaturedCurtain.initialState = state;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must come first: it inflates dialogView and loads node, group, services and strings that
        // every later step uses.
        initResources();
        ButterKnife.bind(this, dialogView);

        dialogBuilder = new AlertDialog.Builder(requireActivity(),
                R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        setCancelable(false);
        bindTopButtons();
        // Must run before bindCurtainButtons, because applyState there calls setSpeedLevel, which
        // loops over speedButtons.
        setupButtonArray();
        setupTitle();
        bindCurtainButtons();

        // When panelNameIndex is 1 and a single node is shown, this overwrites the node's packed
        // value and address and then sends an acknowledged command with code 9.
        if (MeshHomeController.panelNameIndex == 1 && node != null) {
            node.setPackedValue(-1737075662);
            node.setAddress(130);
            ModenControlCommands.sendAckedCommand(node, 9);
        }
        // dialogBuilder, a base class field, is fully configured above before this super call.
        return super.onCreateDialog(savedInstanceState);
    }

    private void bindTopButtons() {
        ok_btn.setOnClickListener(this::onOkClick);
        // Made INVISIBLE rather than GONE, so the button keeps its space in the layout.
        cancel_btn.setVisibility(View.INVISIBLE);
        curtain_timer_btn.setOnClickListener(this::onTimerClick);
    }

    private void bindCurtainButtons() {
        curtain_detail_setting.setVisibility(View.INVISIBLE);
        curtain_setting.setOnClickListener(this::onDetailToggleClick);
        curtain_up_btn.setOnClickListener(this::onUpClick);
        curtain_down_btn.setOnClickListener(this::onDownClick);
        curtain_left_btn.setOnClickListener(this::onLeftClick);
        curtain_right_btn.setOnClickListener(this::onRightClick);
        curtain_ok_btn.setOnClickListener(this::onStopClick);
        curtain_max_setting.setOnClickListener(this::onMaxClick);
        curtain_min_setting.setOnClickListener(this::onMinClick);
        curtain_reverse_setting.setOnClickListener(this::onReverseClick);

        stateObserver = this::onStateUpdate;
        // Decodes the initial frame with notify false, so the controls and pending values match
        // the device without any sound, toast or speech.
        applyState(initialState, false);
        // LiveData hands its current value to a newly active observer; clearing it first means
        // that delivery is null, which onStateUpdate ignores, instead of a stale frame from
        // another dialog.
        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.statusLive.observe(this, stateObserver);
    }

    private void setupTitle() {
        // A hidden empty view as custom title keeps the builder from showing its own title area;
        // the curtain name is shown in title_name.
        TextView temp = new TextView(getContext());
        temp.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(temp);
        title_name.setText(ExtraFeaturedCurtain.curtainInfo.getName());
    }

    private void setupButtonArray() {
        ImageView[] buttons = new ImageView[]{
                curtain_right_btn,
                curtain_left_btn,
                curtain_up_btn,
                curtain_down_btn,
                curtain_ok_btn,
                curtain_setting,
                curtain_reverse_setting,
                curtain_min_setting,
                curtain_max_setting,
                curtain_picture,
                curtain_ok_bg
        };
        speedButtons = new ImageView[]{curtain_max_setting, curtain_min_setting};
        // Scaling waits for layout, because scaleViews needs the measured size of curtain_view.
        HexCodec.runAfterLayout(curtain_view, () -> scaleViews(buttons));
    }

    /**
     * Scales against a 720 by 1118 reference using the smaller ratio, which keeps the aspect. For
     * example, a 1080 by 1677 view gives 1.5 on both axes, so a 100-pixel-wide button becomes 150.
     * curtain_view and each button are hidden while their sizes change and shown again afterwards.
     */
    private void scaleViews(ImageView[] buttons) {
        float viewWidth = curtain_view.getMeasuredWidth();
        float viewHeight = curtain_view.getMeasuredHeight();
        float referenceWidth = 720.0f;
        float referenceHeight = 1118.0f;
        float ratioW = viewWidth / referenceWidth;
        float ratioH = viewHeight / referenceHeight;
        curtain_view.setVisibility(View.GONE);
        float scale = Math.min(ratioW, ratioH);
        for (ImageView button : buttons) {
            button.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.width = (int) (params.width * scale);
            params = button.getLayoutParams();
            params.height = (int) (params.height * scale);
            button.setVisibility(View.VISIBLE);
        }
        curtain_view.setVisibility(View.VISIBLE);
    }

    private void onOkClick(View view) {
        // Runs before the listener and dismiss, so the observer is removed and the state is
        // written back first.
        applyChanges();
        if (getTargetFragment() != null) {
            ((OnCurtainIdListener) getTargetFragment()).onSceneConfirmed(ExtraFeaturedCurtain.curtainId);
        }
        dismiss();
    }

    private void applyChanges() {
        if (this.group != null) {
            // A non-zero openState from bit 0 of status byte 2 marks the group as checked; then
            // the parent group and the members are refreshed.
            this.group.checked = (openState != 0);
            MainActivity.nodeController.updateParentGroup(this.group);
            MainActivity.nodeController.updateGroupMembers(this.group);
        } else {
            this.node.checked = (openState != 0);
            MainActivity.nodeController.refreshGroupStates(this.node);
        }
        ToastHelper.attach(MainActivity.toastView);
        // Detaches this dialog and clears the shared status value so the next observer starts from
        // null.
        MainActivity.nodeController.statusLive.removeObserver(stateObserver);
        MainActivity.nodeController.statusLive.setValue(null);
    }

    @Override
    public void onSwitchChanged(boolean isOn) {
    }

    private void onTimerClick(View view) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        ACTimerDialog.newInstance(dialogTitle, "", this.timerHours, this.timerMinutes, this.timerEnabled, this.timerUnit)
                .showFor(this);
    }

    private void onDetailToggleClick(View view) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        // Only flips the panel's visibility; sendFrame reads this flag to decide whether speed
        // bits are sent.
        detailsHidden = !detailsHidden;
        if (detailsHidden) {
            curtain_detail_setting.setVisibility(View.INVISIBLE);
        } else {
            curtain_detail_setting.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null is the cleared value set in bindCurtainButtons or applyChanges, not a frame.
     */
    private void onStateUpdate(byte[] state) {
        if (state == null) {
            return;
        }
        applyState(state, true);
    }

    // Decodes a 7-byte curtain status frame; when notify is set, frames from other nodes are ignored
    @SuppressLint("DefaultLocale")
    private void applyState(byte[] state, boolean notify) {
        if (state == null || state.length != 7) {
            return;
        }
        // Bytes 0 and 1 form the sender's address, high byte first; for example 0x01 and 0x2A give
        // 298.
        int address = ((state[0] & 0xff) << 8) | (state[1] & 0xff);
        // Frames from other nodes are skipped only for live updates from a single node; the
        // initial frame and group dialogs take any address.
        if (notify && node != null && address != node.node.getUnicastAddress()) {
            return;
        }
        // The low five bits hold one direction bit. The cast truncates the base-2 log, so 0x08
        // gives index 3 (the right button), and with several bits set the highest one wins: 0x0C
        // also gives 3.
        int direction = (state[3] & 0x1f);
        if (direction == 0) {
            direction = -1;   // no direction bit set
        } else {
            direction = (int) (Math.log(direction) / Math.log(2));
        }
        setDirection(direction, false);
        // The high nibble of byte 5 is the action that produced the frame; it only chooses the
        // announcement below.
        int action = ((state[5] & 0xf0) >> 4);
        // Byte 4 packs minutes in bits 2 to 7 (0 to 63), the enabled flag in bit 1 and the unit in
        // bit 0; byte 6 bits 2 to 6 give hours (0 to 31).
        timerMinutes = ((state[4] & 0xfc) >> 2);
        timerHours = ((state[6] & 0x7c) >> 2);
        timerUnit = (state[4] & 1);
        timerEnabled = (state[4] & 2) != 0;
        // With notify false, this refreshes the timer icon and copies the decoded timer into the
        // pending fields.
        onTimerSet(timerHours, timerMinutes, timerEnabled, timerUnit, false);
        if (timerEnabled) {
            remaining_time_text.setText(String.format("%02d:%02d", timerHours, timerMinutes));
            remaining_time_text.setVisibility(View.VISIBLE);
        } else {
            remaining_time_text.setVisibility(View.INVISIBLE);
        }
        // Byte 5 bits 0 and 1 are the speed level and bit 2 is reverse; the open flag is bit 0 of
        // byte 2.
        setSpeedLevel(state[5] & 3, false);
        reverseState = ((state[5] & 4) >> 2);
        setReverse(false);
        openState = (state[2] & 1);
        updatePictureIcon();
        String message = "";
        // Action codes match the command codes sent here: 2 reverse, 3 max, 4 min, 5 timer on, 6
        // timer off, 7 direction. For 7, direction index 4 (stop) uses its own text, and any other
        // index looks up directionStrings.
        switch (action) {
            case 2: message = curtainActionStrings[4]; break;
            case 3: message = curtainActionStrings[2]; break;
            case 4: message = curtainActionStrings[3]; break;
            case 5: message = curtainActionStrings[1] + onOffStrings[1]; break;
            case 6: message = curtainActionStrings[1] + onOffStrings[0]; break;
            case 7:
                if (direction >= 0) {
                    if (direction == 4) {
                        message = curtainActionStrings[5];
                    } else {
                        message = directionStrings[direction];
                    }
                }
                break;
        }
        // Only live frames are spoken and shown as a toast; the initial decode stays silent.
        if (message.length() > 0 && notify) {
            MainActivity.speakIfEnabled(message);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        }
    }

    private void onUpClick(View view) {
        setDirection(0, true);
    }

    private void onDownClick(View view) {
        setDirection(1, true);
    }

    private void onLeftClick(View view) {
        setDirection(2, true);
    }

    private void onRightClick(View view) {
        setDirection(3, true);
    }

    private void onStopClick(View view) {
        setDirection(4, true);
    }

    private void onMaxClick(View view) {
        setSpeedLevel(1, true);
    }

    private void onMinClick(View view) {
        setSpeedLevel(2, true);
    }

    private void onReverseClick(View view) {
        setReverse(true);
    }

    /**
     * The direction index becomes a one-hot bit: up 1, down 2, left 4, right 8, stop 16. With -1,
     * Math.pow gives 0.5, which the cast turns into 0.
     */
    private void setDirection(int currentState, boolean notify) {
        if (notify) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            pendingAmount = (int) Math.pow(2, currentState);
            pendingCommand = 7;
            sendCommandIfAllowed();
        } else {
            pendingAmount = (int) Math.pow(2, currentState);   // the direction bit, as a click sends it (none for -1)
        }
    }

    private void setSpeedLevel(int level, boolean notify) {
        if (notify) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            pendingLevel = level;
            // Level 1 (max) sends command 3 and any other level sends command 4, the codes
            // applyState announces as max and min.
            pendingCommand = (level == 1) ? 3 : 4;
            sendCommandIfAllowed();
        } else {
            // Level 0 leaves the speed icons as they are and just clears the pending level.
            if (level == 0) {
                pendingLevel = 0;
                return;
            }
            for (int i = 0; i < speedButtons.length; i++) {
                // Highlights only the button for the given level; with level 3 no index matches,
                // so both show the normal icon.
                int resId = (i == level - 1) ? pressedIcons[i] : normalIcons[i];
                speedButtons[i].setImageResource(resId);
            }
            pendingLevel = level;
        }
    }

    private void setReverse(boolean notify) {
        if (notify) {
            audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
            vibrator.vibrate(10);
            // Toggles the last decoded reverse state; until a new frame updates reverseState,
            // repeated clicks send the same value.
            reverseCommand = (reverseState + 1) % 2;
            pendingCommand = 2;
            sendCommandIfAllowed();
        } else {
            reverseCommand = reverseState;
            int resId = (reverseCommand != 0) ? 
                R.drawable.curtain_reverse_setting_pressed : 
                R.drawable.curtain_reverse_setting;
            curtain_reverse_setting.setImageResource(resId);
        }
    }

    private void updatePictureIcon() {
        int resId = (openState != 0) ? R.drawable.curtain_open : R.drawable.curtain_close;
        curtain_picture.setImageResource(resId);
    }

    private void sendCommandIfAllowed() {
        // The frame must be packed into curtainInfo before the fade call sends it.
        sendFrame();
        boolean sent;
        if (this.node != null) {
            sent = ModenControlCommands.sendNodeFade(this.node, 5, true, true);
        } else {
            sent = ModenControlCommands.sendGroupFade(group, 5, true, true);
        }
        // A false result shows a warning toast and speaks the operation-too-fast message, and the
        // pending values stay as they were.
        if (!sent) {
            String message = getString(R.string.mesg_operation_too_fast);
            ToastHelper.show(message, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
            MainActivity.speakIfEnabled(message);
        }
    }

    // Packs direction, timer and command bits into the values stored for the next send
    private void sendFrame() {
        // With the detail panel hidden, the speed bits are sent as 0 whatever level was decoded or
        // clicked.
        if (detailsHidden) {
            pendingLevel = 0;
        }
        int address = 0;
        // Uses the same bit positions applyState reads. For example, command 7, reverse 1 and
        // level 0 give 0x74; 30 minutes with the timer on and unit 0 give 0x7A; with direction
        // amount 8 the frame is 0x087A74.
        int level = (pendingCommand << 4) | (reverseCommand << 2) | pendingLevel;
        int state = (pendingMinutes << 2) | ((pendingTimerEnabled ? 1 : 0) << 1) | timerMode;
        int frame = address | (state << 8) | level | (pendingAmount << 16);
        // Hours go into bits 2 and up, as applyState reads them from byte 6, together with fixed
        // bits 7 and 0; 2 hours gives 137.
        int nodeAddress = (pendingHours << 2 ) | (1 << 7) | (1 << 0);
        ExtraFeaturedCurtain.curtainInfo.setAddress(nodeAddress);
        ExtraFeaturedCurtain.curtainInfo.setPackedValue(frame);
    }

    @Override
    public void onTimerSet(int hours, int minutes, boolean enabled, int unit, boolean notify) {
        if (notify) {
            pendingHours = hours;
            pendingMinutes = minutes;
            pendingTimerEnabled = enabled;
            timerMode = unit;
            pendingCommand = enabled ? 5 : 6;
            sendCommandIfAllowed();
        } else {
            int resId = timerEnabled ? R.drawable.ic_countdown_on : R.drawable.ic_countdown_off;
            curtain_timer_btn.setImageResource(resId);
            pendingHours = timerHours;
            pendingMinutes = timerMinutes;
            pendingTimerEnabled = timerEnabled;
            timerMode = timerUnit;
        }
    }

    @SuppressLint("InflateParams")
    private void initResources() {
        // Inflated with no parent because AlertDialog.Builder.setView attaches it later.
        dialogView = this.requireActivity().getLayoutInflater().inflate(R.layout.dialog_curtain, null);
        // The minimum height is the full screen height, which together with MATCH_PARENT makes the
        // dialog fill the screen.
        dialogView.setMinimumHeight(MainActivity.screenHeight);
        this.vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = (AudioManager) this.requireActivity().getSystemService(Context.AUDIO_SERVICE);
        this.directionStrings = this.getResources().getStringArray(R.array.directionList);
        this.curtainActionStrings = this.getResources().getStringArray(R.array.curtainActions);
        this.onOffStrings = this.getResources().getStringArray(R.array.onOffString);
        // Exactly one of these is used in practice, and null checks elsewhere choose between the
        // node and the group.
        this.node = ExtraFeaturedCurtain.curtainInfo.getNode();
        this.group = ExtraFeaturedCurtain.curtainInfo.getGroup();
    }
}
