/*
 * Shows a full-screen, non-cancelable remote-control dialog for one mesh node, and sends each key
 * press to the node as a packed 32-bit value. The dialog has five modes, picked by mode buttons,
 * and the TV and set-top box modes share one container. newInstance puts the node, target id and
 * initial status in static fields. onCreateDialog inflates and binds the layout, then waits for
 * the layout pass before it scales the key views, wraps each in a KeyButton kept in keyMap,
 * subscribes to node status and assigns key codes. Touches go through onKeyTouch to sendKey,
 * status packets for this node switch the visible panel through setMode, and OK unsubscribes,
 * notifies the target fragment and dismisses.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.HashMap;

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

/**
 * Dialog fragment acting as the multi-device remote; it also serves as the setting view's switch
 * listener, which sets the lock icon from a boolean.
 */
@SuppressLint("NonConstantResourceId")
public class ExtraFeaturedTV extends BaseDialogFragment implements ML_SettingView.SwitchListener {
    /**
     * Static so newInstance can hand the node over without the argument bundle; all instances
     * share it, and each newInstance call replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper nodeWrapper;
    /**
     * Id passed back to the target fragment's onSceneConfirmed when OK is pressed.
     */
    private static int targetId;
    /**
     * Status packet fed to onInfoUpdate once at subscription, before any live update; null is
     * ignored there.
     */
    private static byte[] initialInfo;
    @BindView(R.id.tv_vol_up1)
    ImageView vol_up1, vol_up2, vol_up3, vol_down1, vol_down2, vol_down3, ch_up1, ch_up2, ch_up3, ch_down1, ch_down2, ch_down3, up, down, right, left, ok, back, home, menu, num_1, num_2, num_3, num_4, num_5, num_6, num_7, num_8, num_9, num_0, option_l, option_r, tv_mute, tv_source, tv_setting, tv_power;
    @BindView(R.id.stb_tv_power)
    ImageView stb_tv_power, stb_tv_source, stb_tv_vol_down, stb_tv_vol_up,stb_power, stb_info, stb_option3, stb_mute;
    @BindView(R.id.view_tv)
    View view_tv, view_stb_title, view_tv_title, tv_dummy_space0, tv_dummy_space1;
    @BindView(R.id.tv_stb_container)
    LinearLayout tv_stb_container, fan_container, ac_container, projector_container;
    @BindView(R.id.ok_btn)
    ImageButton okBtn, ir_tv_mode_btn, ir_stb_mode_btn, ir_fan_mode_btn, ir_ac_mode_btn, ir_projector_mode_btn, tv_stb_selection_btn;
    @BindView(R.id.projector_power_btn)
    ImageView projector_power_btn, projector_search_btn, projector_pc_btn, projector_video_btn, projector_usb_btn, projector_lan_btn, projector_home_btn, projector_menu_btn, projector_back_btn, projector_ok_btn, projector_direction_ok_bg, projector_down_btn, projector_up_btn, projector_left_btn, projector_right_btn;

    @BindView(R.id.tv_combo)
    ConstraintLayout tv_combo;
    @BindView(R.id.ac_cold_mode)
    ImageView ac_cold_mode, ac_warm_mode, ac_wind_mode, ac_water_mode, ac_sleep_mode, ac_auto_mode,
            ac_fan_swing_horizontal, ac_fan_swing_vertical, ac_temperature_up, ac_temperature_down, ac_fan_speed_up, ac_fan_speed_down,
            ac_home_temperature_icon, ac_home_water_icon, ac_fan_speed_icon, ac_warning_icon, ac_temperature_control, ac_fanSpeed_control;
    /**
     * Maps each bound key view to its KeyButton; it is filled only after layout measurement, so
     * key codes can be set only after scaleAndBindViews has created the entries.
     */
    private final HashMap<ImageView, KeyButton> keyMap = new HashMap<>();
    @BindView(R.id.tv_circle)
    ImageView tv_circle;
    /**
     * Mode sent in the low byte of each key packet; 0 to 4 match the mode button order and the
     * modeLayouts indexes. It starts at 1 while no modeActive flag is set, so the first setMode
     * call always runs its layout switch.
     */
    private int mode = 1;
    /**
     * Ratios of the measured view_tv size to a 720 x 1118 reference; they are 0 until
     * scaleAndBindViews runs, so every sizing that uses them must come after it.
     */
    private float widthScale;
    private float heightScale;
    private float uniformScale;
    private View dialogView;
    /**
     * Filled in bindTvViews; the order of each array decides which icons and key code each view
     * gets.
     */
    private ImageView[] tvViews;
    private ImageView[] stbViews;
    private ImageView[] tvKeyViews;
    private LinearLayout[] modeLayouts;
    /**
     * Key codes for the first 24 entries of tvKeyViews by index, with entries 0 to 3 reused for
     * the four pairs of extra volume and channel views; altCodes is read instead whenever mode is
     * not 0. Example: tvKeyViews[8], the ok view, gets 12.
     */
    private final int defaultCodes[] = {8, 14, 10, 16, 9, 15, 13, 11, 12, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    private final int altCodes[] = {8, 14, 10, 16, 9, 15, 13, 11, 12, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    /**
     * One flag per mode index 0 to 4; after setMode only the new mode's flag is set.
     */
    private final boolean[] modeActive = {false, false, false, false, false};
    private NodeDisplayState meshNode;
    private Vibrator vibrator;
    private AudioManager audioManager;
    /**
     * Kept so unsubscribeInfo removes the same observer object; a new method reference would be a
     * different instance and would not match.
     */
    private Observer<byte[]> infoListener;

    /**
     * Title, subtitle and full-width flag go into the argument bundle, while id, wrapper and
     * initial status go into static fields, which are empty again if the framework recreates the
     * fragment in a new process.
     */
    public static ExtraFeaturedTV newInstance(String title, String subTitle, int id, MeshGroup group, NodeDisplayState node, byte[] _initialInfo) {
        Bundle args = new Bundle();
        ExtraFeaturedTV fragment = new ExtraFeaturedTV();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", subTitle);
        fragment.setArguments(args);
        targetId = id;
        nodeWrapper = new NodeWrapper(group, node);
        initialInfo = _initialInfo;
        return fragment;
    }

    /**
     * Applies the initial status at once, then clears statusLive before observing, so the first
     * value the new observer gets is null and is dropped rather than an older packet. Called just
     * before bindStbKeys, so a mode taken from the initial status is already in place when key
     * codes are chosen.
     */
    private void subscribeInfo() {
        infoListener = this::onInfoUpdate;
        onInfoUpdate(initialInfo);
        MainActivity.nodeController.statusLive.setValue(null);
        MainActivity.nodeController.statusLive.observe(this, infoListener);
    }

    /**
     * Sets the code every key sends; each view must already have a KeyButton in keyMap, which is
     * why this runs at the end of scaleAndBindViews. Codes are picked with the mode current at
     * that moment and are not reassigned by later mode changes.
     */
    private void bindStbKeys() {
        // Codes for tvViews in their order: power 0, source 4, setting 6, mute 7.
        final int tvKeys[] = new int[]{
                0, 4, 6, 7
        };
        assert keyMap.get(stb_tv_power) != null;
        keyMap.get(stb_tv_power).setKeyCode(0);
        assert keyMap.get(stb_tv_source) != null;
        keyMap.get(stb_tv_source).setKeyCode(4);
        assert keyMap.get(stb_tv_vol_down) != null;
        keyMap.get(stb_tv_vol_down).setKeyCode(5);
        assert keyMap.get(stb_tv_vol_up) != null;
        keyMap.get(stb_tv_vol_up).setKeyCode(1);

        assert keyMap.get(stb_power) != null;
        keyMap.get(stb_power).setKeyCode(2);
        assert keyMap.get(stb_info) != null;
        keyMap.get(stb_info).setKeyCode(3);
        assert keyMap.get(stb_option3) != null;
        keyMap.get(stb_option3).setKeyCode(6);
        assert keyMap.get(stb_mute) != null;
        keyMap.get(stb_mute).setKeyCode(7);

        for (int i = 0; i < tvViews.length; i++) {
            assert keyMap.get(tvViews[i]) != null;
            keyMap.get(tvViews[i]).setKeyCode(tvKeys[i]);
        }

        // First 24 key views take their code by index; the first nine (vol_up1, vol_down1, ch_up1,
        // ch_down1, up, down, right, left, ok) are highlighted, so their press feedback is drawn
        // on the shared tv_circle view.
        for (int i = 0; i < tvKeyViews.length - 8; i++) {
            assert keyMap.get(tvKeyViews[i]) != null;
            keyMap.get(tvKeyViews[i]).setKeyCode((mode != 0) ? altCodes[i] : defaultCodes[i]);
            if (i < 9) {
                keyMap.get(tvKeyViews[i]).setHighlighted(true);
            }
        }

        // The last eight views form four pairs that reuse codes 0 to 3: with j = 0, vol_up2 and
        // vol_up3 (i = 24 and 25) both get 8 like vol_up1, and j = 3 gives ch_down2 and ch_down3
        // code 16.
        for (int i = tvKeyViews.length - 8, j = 0; i < tvKeyViews.length; j++, i += 2) {
            assert keyMap.get(tvKeyViews[i]) != null;
            keyMap.get(tvKeyViews[i]).setKeyCode((mode != 0) ? altCodes[j] : defaultCodes[j]);
            keyMap.get(tvKeyViews[i]).setHighlighted(true);
            assert keyMap.get(tvKeyViews[i + 1]) != null;
            keyMap.get(tvKeyViews[i + 1]).setKeyCode((mode != 0) ? altCodes[j] : defaultCodes[j]);
            keyMap.get(tvKeyViews[i + 1]).setHighlighted(true);
        }

        // Projector codes are assigned in the same pass, once their KeyButtons exist.
        bindProjectorKeys();
    }

    /**
     * Assigns projector codes 0 to 13 view by view, since this numbering differs from the array
     * order used in bindProjectorViews.
     */
    private void bindProjectorKeys() {
        assert keyMap.get(projector_power_btn) != null;
        keyMap.get(projector_power_btn).setKeyCode(0);
        assert keyMap.get(projector_search_btn) != null;
        keyMap.get(projector_search_btn).setKeyCode(1);
        assert keyMap.get(projector_pc_btn) != null;
        keyMap.get(projector_pc_btn).setKeyCode(2);
        assert keyMap.get(projector_video_btn) != null;
        keyMap.get(projector_video_btn).setKeyCode(3);
        assert keyMap.get(projector_usb_btn) != null;
        keyMap.get(projector_usb_btn).setKeyCode(4);
        assert keyMap.get(projector_lan_btn) != null;
        keyMap.get(projector_lan_btn).setKeyCode(5);
        assert keyMap.get(projector_home_btn) != null;
        keyMap.get(projector_home_btn).setKeyCode(6);
        assert keyMap.get(projector_up_btn) != null;
        keyMap.get(projector_up_btn).setKeyCode(7);
        assert keyMap.get(projector_left_btn) != null;
        keyMap.get(projector_left_btn).setKeyCode(8);
        assert keyMap.get(projector_ok_btn) != null;
        keyMap.get(projector_ok_btn).setKeyCode(9);
        assert keyMap.get(projector_right_btn) != null;
        keyMap.get(projector_right_btn).setKeyCode(10);
        assert keyMap.get(projector_menu_btn) != null;
        keyMap.get(projector_menu_btn).setKeyCode(11);
        assert keyMap.get(projector_down_btn) != null;
        keyMap.get(projector_down_btn).setKeyCode(12);
        assert keyMap.get(projector_back_btn) != null;
        keyMap.get(projector_back_btn).setKeyCode(13);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes whether the static wrapper is missing, which is the case when the fragment is
        // restored without newInstance having run in this process.
        closeWhenLost(nodeWrapper == null);
    }

    /**
     * The target fragment must implement this: onOkClick casts getTargetFragment() to it with no
     * type check, so any other target throws ClassCastException.
     */
    public interface OperatorCallback {
        void onSceneConfirmed(int targetId);
    }

    // =============================================================================================================================================

    @Override
    public void onSwitchChanged(boolean isOn) {
        // True shows the lock-off icon and false the lock-on icon; also called once after layout
        // scaling with the wrapper's visible flag.
        tv_stb_selection_btn.setImageResource(isOn ? R.drawable.fan_btn_lock_off : R.drawable.fan_btn_lock_on);
    }

    // =============================================================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run first: ButterKnife binds against the view inflated here, and meshNode is read
        // from the static wrapper here.
        initDevices();
        ButterKnife.bind(this, dialogView);
        (dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog)).setView(dialogView);

        setCancelable(false);
        addPlaceholderView();
        setupClickListeners();
        // Only queues the key setup; sizes and KeyButtons are made after the layout pass, so
        // keyMap is still empty when this method returns.
        bindTvViews();
        // For panel index 1, sends one fixed packed value to address 0x82 through the same call
        // key presses use, before any key is bound.
        if (MeshHomeController.panelNameIndex == 1) {
            meshNode.setPackedValue(0x98765432);
            meshNode.setAddress(0x82);
            ModenControlCommands.sendNodeFade(meshNode, 5, true, true);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    private void setupClickListeners() {
        okBtn.setOnClickListener(this::onOkClick);
        tv_stb_selection_btn.setOnClickListener(this::onSettingsClick);
        // Index 0 and 1 both point at the TV/STB container so an index always equals its mode
        // number, which setMode relies on.
        modeLayouts = new LinearLayout[]{tv_stb_container, tv_stb_container, fan_container, ac_container, projector_container};

        ImageButton[] modeBtns = {ir_tv_mode_btn, ir_stb_mode_btn, ir_fan_mode_btn, ir_ac_mode_btn, ir_projector_mode_btn};

        // Set click listeners for mode buttons
        for (int i = 0; i < modeBtns.length; i++) {
            // Copy of i for the lambda, which can only capture effectively final locals; button i
            // selects mode i.
            int finalI = i;
            modeBtns[i].setOnClickListener(v -> onModeClick(finalI, v));
        }
    }

    /**
     * A GONE TextView set as custom title takes the place of the builder's standard title and
     * takes no space.
     */
    private void addPlaceholderView() {
        TextView message = new TextView(getContext());
        message.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(message);
    }

    /**
     * Collects the key views and icon tables, then defers scaling to scaleAndBindViews. In
     * keyViews the first 24 line up one-to-one with keyIcons, keyPressedIcons and the code tables,
     * and the last 8 are pairs sharing the entries at 0 to 3.
     */
    private void bindTvViews() {
        ImageView[] stbViews = new ImageView[]{stb_tv_power, stb_tv_source, stb_tv_vol_down, stb_tv_vol_up, stb_power, stb_info, stb_option3, stb_mute};
        ImageView[] tvViews = new ImageView[]{tv_power, tv_source, tv_setting, tv_mute};
        ImageView[] keyViews = new ImageView[]{
                vol_up1, vol_down1, ch_up1, ch_down1,
                up, down,right,left, ok, back, home, menu,
                num_1, num_2, num_3, num_4, num_5, num_6, num_7, num_8, num_9, option_l, num_0, option_r,
                vol_up2, vol_up3, vol_down2, vol_down3, ch_up2, ch_up3, ch_down2, ch_down3
        };

        this.tvViews = tvViews;
        this.stbViews = stbViews;
        this.tvKeyViews = keyViews;
        // 按鍵上色
        final int tvIcons[] = new int[]{
                R.drawable.tv_power, R.drawable.ttv_source, R.drawable.tv_setting, R.drawable.tv_mute
         };
        final int stbIcons[] = new int[]{
                R.drawable.tv_power, R.drawable.ttv_source, R.drawable.ttv_voldown, R.drawable.ttv_volup,
                R.drawable.tv_power, R.drawable.tv_info, R.drawable.tv_setting, R.drawable.tv_mute
        };
        // The first nine resting icons are all tv_circle, the shared circle on which those keys
        // show their pressed art.
        final int keyIcons[] = new int[]{
                R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle,
                R.drawable.tv_circle, R.drawable.tv_circle,R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_back, R.drawable.tv_home, R.drawable.tv_menu,
                R.drawable.tv_num_1, R.drawable.tv_num_2, R.drawable.tv_num_3, R.drawable.tv_num_4, R.drawable.tv_num_5,
                R.drawable.tv_num_6, R.drawable.tv_num_7, R.drawable.tv_num_8, R.drawable.tv_num_9, R.drawable.tv_num_double,
                R.drawable.tv_num_0, R.drawable.tv_num_enter
        };
        final int tvPressedIcons[] = new int[]{
                R.drawable.tv_powerp, R.drawable.ttv_sourcep, R.drawable.tv_settingp, R.drawable.tv_mutep
        };
        final int stbPressedIcons[] = new int[]{
                R.drawable.tv_powerp, R.drawable.ttv_sourcep, R.drawable.ttv_voldownp, R.drawable.ttv_volupp,
                R.drawable.tv_powerp, R.drawable.tv_infop, R.drawable.tv_settingp, R.drawable.tv_mutep
        };
        final int keyPressedIcons[];
        keyPressedIcons = new int[]{
                R.drawable.tv_cvolup, R.drawable.tv_cvoldown, R.drawable.tv_chup, R.drawable.tv_chdown,
                R.drawable.tv_cup, R.drawable.tv_cdown, R.drawable.tv_cright, R.drawable.tv_cleft, R.drawable.tv_cok, R.drawable.tv_backp, R.drawable.tv_homep, R.drawable.tv_menup,
                R.drawable.tv_num_1p, R.drawable.tv_num_2p, R.drawable.tv_num_3p, R.drawable.tv_num_4p, R.drawable.tv_num_5p,
                R.drawable.tv_num_6p, R.drawable.tv_num_7p, R.drawable.tv_num_8p, R.drawable.tv_num_9p, R.drawable.tv_num_double2, R.drawable.tv_num_0p, R.drawable.tv_num_enterp
        };
        // Empties keyMap so a rebuilt dialog keeps no KeyButtons for views from an earlier
        // inflation.
        keyMap.clear();

        // Scale and bind the keys once the layout has been measured
        HexCodec.runAfterLayout(view_tv, () -> {
            scaleAndBindViews(tvIcons, tvPressedIcons, stbIcons, stbPressedIcons, keyIcons, keyPressedIcons);
        });
    }

    /**
     * Depends on the scales computed in scaleAndBindViews. Top buttons scale width and height
     * separately, middle buttons use uniformScale, and the direction background is only resized
     * and gets no KeyButton; codes come later from bindProjectorKeys.
     */
    private void bindProjectorViews() {
        ImageView[] topBtnViews = new ImageView[]{projector_power_btn, projector_search_btn, projector_up_btn, projector_down_btn, projector_left_btn, projector_right_btn};
        ImageView[] middleBtnViews = new ImageView[]{projector_pc_btn, projector_video_btn, projector_usb_btn, projector_lan_btn, projector_home_btn, projector_menu_btn, projector_back_btn, projector_ok_btn};
        ImageView[] middleBgViews = new ImageView[]{projector_direction_ok_bg};

        // Icon resources for top buttons
        int[] topBtnOffIcon = new int[]{R.drawable.ic_projector_off, R.drawable.ic_projector_source_search, 0, 0, 0, 0};
        int[] topBtnOnIcon = new int[]{R.drawable.ic_projector_on, R.drawable.ic_projector_source_search, 0, 0, 0, 0};

        // Icon resources for middle buttons
        int[] pressedIcons = new int[]{R.drawable.ic_projector_pc, R.drawable.ic_projector_video, R.drawable.ic_projector_usb, R.drawable.ic_projector_lan, R.drawable.ic_projector_home, R.drawable.ic_projector_menu, R.drawable.ic_projector_back, 0};
        int[] releasedIcons = new int[]{R.drawable.ic_projector_pc, R.drawable.ic_projector_video, R.drawable.ic_projector_usb, R.drawable.ic_projector_lan, R.drawable.ic_projector_home, R.drawable.ic_projector_menu, R.drawable.ic_projector_back, 0};

        // Define top buttons
        for (int i = 0; i < topBtnViews.length; i++) {
            topBtnViews[i].setVisibility(View.GONE);
            topBtnViews[i].getLayoutParams().width *= widthScale;
            topBtnViews[i].getLayoutParams().height *= heightScale;
            topBtnViews[i].setVisibility(View.VISIBLE);
            // The second argument is shown at rest and the third while pressed, so a press shows
            // topBtnOffIcon and release topBtnOnIcon; the four direction buttons pass 0 for both.
            KeyButton panelButton = new KeyButton(topBtnViews[i], topBtnOnIcon[i], topBtnOffIcon[i]);
            keyMap.put(topBtnViews[i], panelButton);
            bindTouch(panelButton);
        }
        // Define middle buttons
        for (int i = 0; i < middleBtnViews.length; i++) {
            middleBtnViews[i].setVisibility(View.GONE);
            middleBtnViews[i].getLayoutParams().width *= uniformScale;
            middleBtnViews[i].getLayoutParams().height *= uniformScale;
            middleBtnViews[i].setVisibility(View.VISIBLE);

            KeyButton portButton = new KeyButton(middleBtnViews[i], releasedIcons[i], pressedIcons[i]);
            keyMap.put(middleBtnViews[i], portButton);
            bindTouch(portButton);
        }
        // Define middle background
        for (int i = 0; i < middleBgViews.length; i++) {
            middleBgViews[i].setVisibility(View.GONE);
            middleBgViews[i].getLayoutParams().width *= uniformScale;
            middleBgViews[i].getLayoutParams().height *= uniformScale;
            middleBgViews[i].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resizes the AC readout icons and the twelve AC buttons by uniformScale; each button shows
     * its off icon at rest and its on icon while pressed.
     */
    private void bindAcKeys() {
        ImageView[] buttonsViews = new ImageView[]{ac_cold_mode, ac_warm_mode, ac_wind_mode, ac_water_mode, ac_sleep_mode, ac_auto_mode,
                ac_fan_swing_horizontal, ac_fan_swing_vertical,
                ac_temperature_up, ac_temperature_down, ac_fan_speed_up, ac_fan_speed_down
        };
        ImageView[] iconsView = new ImageView[]{ac_home_temperature_icon, ac_home_water_icon, ac_fan_speed_icon, ac_warning_icon, ac_temperature_control, ac_fanSpeed_control};

        int[] offIcons = new int[]{R.drawable.ic_ac_cold_off,
                R.drawable.ic_ac_warm_off,
                R.drawable.ic_ac_wind_off,
                R.drawable.ir_ac_water_off,
                R.drawable.ic_ac_sleep_off,
                R.drawable.ic_ac_mode_auto_off,
                R.drawable.ic_ac_fan_horizontal_off,
                R.drawable.ic_ac_fan_vertical_off,
                R.drawable.ic_ac_up, R.drawable.ic_ac_down,
                R.drawable.ic_ac_up, R.drawable.ic_ac_down
        };
        int[] onIcons = new int[]{R.drawable.ic_ac_cold_on,
                R.drawable.ic_ac_warm_on,
                R.drawable.ic_ac_wind_on,
                R.drawable.ir_ac_water_on,
                R.drawable.ic_ac_sleep_on,
                R.drawable.ic_ac_mode_auto_on,
                R.drawable.ic_ac_fan_horizontal_on,
                R.drawable.ic_ac_fan_vertical_on,
                R.drawable.ic_ac_up, R.drawable.ic_ac_down,
                R.drawable.ic_ac_up, R.drawable.ic_ac_down

        };

        for (int i = 0; i < iconsView.length; i++) {
            iconsView[i].setVisibility(View.GONE);
            iconsView[i].getLayoutParams().width *= uniformScale;
            iconsView[i].getLayoutParams().height *= uniformScale;
            iconsView[i].setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < buttonsViews.length; i++) {
            buttonsViews[i].setVisibility(View.GONE);
            buttonsViews[i].getLayoutParams().width *= uniformScale;
            buttonsViews[i].getLayoutParams().height *= uniformScale;
            buttonsViews[i].setVisibility(View.VISIBLE);

            KeyButton fanButton = new KeyButton(buttonsViews[i], offIcons[i], onIcons[i]);
            keyMap.put(buttonsViews[i], fanButton);
            bindTouch(fanButton);
        }
    }

    /**
     * Gives click sound and a 10 ms vibration on both press and release, swaps the icon, and sends
     * a packet only on press. A press shows releaseCode and a release shows pressCode, so those
     * fields hold the pressed and resting art despite their names.
     */
    private void sendKey(KeyButton button, boolean isPressed) {
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        vibrator.vibrate(10);

        ImageView view = button.getView();
        // Highlighted keys draw on tv_circle instead of their own view, so the circle shows which
        // direction or volume key is held.
        if (button.highlighted) {
            view = tv_circle;
            view.setImageResource(isPressed ? button.releaseCode : button.pressCode);
        } else {
            view.setImageResource(isPressed ? button.releaseCode : button.pressCode);
        }

        if (isPressed) {
            // Shift binds tighter than OR, so mode fills the low byte and the key code bits 8 to
            // 15. Example: mode 1, code 8 gives 0x12340000 | 0x01 | 0x0800 = 0x12340801.
            meshNode.setPackedValue(0x12340000 | mode | button.keyCode << 8);
            meshNode.setAddress(0x80);
            ModenControlCommands.sendNodeFade(meshNode, 5, true, true);
            // Logs the packed value as eight hex digits followed by the address as two, e.g.
            // 1234080180.
            Log.d("DDD", "key 傳送! " + String.format("%08X%02X", meshNode.getPackedValue(), meshNode.getAddress()));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindTouch(KeyButton button) {
        button.getView().setOnTouchListener((v, event) -> onKeyTouch(button, v, event));
    }

    /**
     * Returns true for every event so the view keeps getting the gesture through ACTION_UP; other
     * actions such as move are used up with no effect.
     */
    private boolean onKeyTouch(KeyButton button, View v, MotionEvent m) {
        switch (m.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sendKey(button, true);
                break;
            case MotionEvent.ACTION_UP:
                sendKey(button, false);
                break;
        }
        return true;
    }

    /**
     * newMode must be 0 to 4 to index modeActive and modeLayouts. mode is updated even when the
     * call returns early.
     */
    private void setMode(int newMode) {
        mode = newMode;
        // That panel is already shown, so no view changes are needed.
        if (modeActive[newMode]) return;
        // clear flags
        for (int i = 0; i < modeActive.length; i++) {
            modeActive[i] = (i == newMode);
        }
        // swap layout
        if (newMode <= 1) {
            if (!modeActive[0] && !modeActive[1]) {
                modeLayouts[0].setVisibility(View.INVISIBLE);
            } else {
                // TV and STB share container 0: show it, hide the containers of modes 2 to 4, then
                // pick the matching title.
                modeLayouts[0].setVisibility(View.VISIBLE);
                for (int i = 2; i < modeActive.length; i++) {
                    modeLayouts[i].setVisibility(View.INVISIBLE);
                }

                if (modeActive[0]) {
                    view_tv_title.setVisibility(View.VISIBLE);
                    view_stb_title.setVisibility(View.INVISIBLE);
                } else {
                    view_tv_title.setVisibility(View.INVISIBLE);
                    view_stb_title.setVisibility(View.VISIBLE);
                }
                return;
            }
        } else {
            // Example newMode = 3: container 3 becomes visible, 2 and 4 invisible, and the TV/STB
            // container is hidden after the loop.
            for (int i = 2; i < modeActive.length; i++) {
                if (i == newMode) {
                    modeLayouts[i].setVisibility(View.VISIBLE);
                } else {
                    modeLayouts[i].setVisibility(View.INVISIBLE);
                }
            }
        }
        // Hides the TV/STB container for modes 2 to 4.
        modeLayouts[0].setVisibility(View.INVISIBLE);
    }

    // ==============================================================================================================================================
    private void onInfoReceived(byte[] info) {
        Log.d("DDD", "Info: " + HexCodec.bytesToHex(info));
        // Only 7-byte packets count; the first two bytes form a big-endian unicast address, e.g.
        // 0x00, 0x05 gives 5, which must equal the node's own.
        if (info.length != 7) return;
        if (((info[0] & 0xFF) << 8 | (info[1] & 0xFF)) != meshNode.node.getUnicastAddress()) return;
        // The low three bits of byte 5 become the mode, e.g. 0x0B gives 3, the AC panel.
        mode = info[5] & 0x7;
        setMode(mode);
        Log.d("DDD", "Oper = " + this.mode);
    }

    @SuppressLint("InflateParams")
    private void initDevices() {
        MainActivity.logMemory();
        // Inflated with no parent because the view becomes the dialog's content; its minimum
        // height of one screen makes it fill the screen.
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_tv, null);
        dialogView.setMinimumHeight(MainActivity.screenHeight);

        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        // meshNode is the wrapper's node object; sendKey and onCreateDialog set its packed value
        // and address before each send.
        meshNode = nodeWrapper.getNode();
        nodeWrapper.getGroup();

        MainActivity.logMemory();
    }
    // ==============================================================================================================================================

    private void onInfoUpdate(byte[] newInfo) {
        // statusLive is set to null on subscribe and unsubscribe, and the initial status may be
        // null, so null just means no packet.
        if (newInfo == null) return;
        onInfoReceived(newInfo);
    }

    private void unsubscribeInfo() {
        MainActivity.nodeController.statusLive.removeObserver(infoListener);
        // Reset to null so the next observer does not receive this dialog's last packet.
        MainActivity.nodeController.statusLive.setValue(null);
    }

    // ==============================================================================================================================================
    private void onOkClick(View v) {
        // Stops status updates before the target fragment runs and the dialog closes.
        unsubscribeInfo();
        if (getTargetFragment() != null) {
            ((OperatorCallback) getTargetFragment()).onSceneConfirmed(targetId);
        }
        dismiss();
    }

    private void onSettingsClick(View v) {
        openSettings();
    }

    private void onModeClick(int tag, View v) {
        // tag is the mode button's index, which equals the mode number.
        setMode(tag);
    }

    private void openSettings() {
        // Shows the settings title as a toast and speaks it when enabled, then opens
        // ML_SettingView for the shared wrapper, passing this fragment.
        final String title = getString(R.string.action_settings);
        MainActivity.speakIfEnabled(title);
        ToastHelper.show(title, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
        ML_SettingView.newInstance("", "", nodeWrapper).showFor(this);
    }

    /**
     * Runs once view_tv is measured. Example: 1080 x 1118 gives widthScale 1.5, heightScale 1.0
     * and uniformScale 1.0. Each sizing multiplies the current layout params, so a second run
     * would scale every view again.
     */
    private void scaleAndBindViews(int[] tvIcons, int[] tvPressedIcons, int[] stbIcons, int[] stbPressedIcons, int[] keyIcons, int[] keyPressedIcons) {
        int myWidth = view_tv.getMeasuredWidth();
        heightScale = view_tv.getMeasuredHeight() / 1118f;
        widthScale = myWidth / 720f;
        uniformScale = Math.min(widthScale, heightScale);

        // view_tv stays hidden while its children are resized and is shown again once all of them
        // are done.
        view_tv.setVisibility(View.GONE);
        {
            tv_combo.setVisibility(View.GONE);
            tv_combo.getLayoutParams().height *= heightScale;
            tv_combo.getLayoutParams().width *= widthScale;
            tv_combo.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < tvViews.length; i++) {
            // Going GONE and back to VISIBLE makes the view request a new layout so the changed
            // params take effect; the int *= float step truncates, e.g. 101 * 0.9 gives 90.
            tvViews[i].setVisibility(View.GONE);
            tvViews[i].getLayoutParams().width *= widthScale;
            tvViews[i].getLayoutParams().height *= heightScale;
            tvViews[i].setVisibility(View.VISIBLE);

            KeyButton tvButton = new KeyButton(tvViews[i], tvIcons[i], tvPressedIcons[i]);
            keyMap.put(tvViews[i], tvButton);
            bindTouch(tvButton);
        }

        for (int i = 0; i < stbViews.length; i++) {
            stbViews[i].setVisibility(View.GONE);
            stbViews[i].getLayoutParams().width *= widthScale;
            stbViews[i].getLayoutParams().height *= heightScale;
            stbViews[i].setVisibility(View.VISIBLE);

            KeyButton stbButton = new KeyButton(stbViews[i], stbIcons[i], stbPressedIcons[i]);
            keyMap.put(stbViews[i], stbButton);
            bindTouch(stbButton);
        }
        // One-to-one with the icon tables for the first 24 key views.
        for (int i = 0; i < tvKeyViews.length - 8; i++) {
            tvKeyViews[i].setVisibility(View.GONE);
            tvKeyViews[i].getLayoutParams().width *= widthScale;
            tvKeyViews[i].getLayoutParams().height *= heightScale;
            tvKeyViews[i].setVisibility(View.VISIBLE);

            KeyButton keyButton = new KeyButton(tvKeyViews[i], keyIcons[i], keyPressedIcons[i]);
            keyMap.put(tvKeyViews[i], keyButton);
            bindTouch(keyButton);
        }

        // Each pair shares the icons at j, so vol_up2 and vol_up3 use the same art as vol_up1.
        for (int i = tvKeyViews.length - 8, j = 0; i < tvKeyViews.length; j++, i += 2) {
            tvKeyViews[i].setVisibility(View.GONE);
            tvKeyViews[i].getLayoutParams().width *= widthScale;
            tvKeyViews[i].getLayoutParams().height *= heightScale;
            tvKeyViews[i].setVisibility(View.VISIBLE);

            KeyButton keyButton = new KeyButton(tvKeyViews[i], keyIcons[j], keyPressedIcons[j]);
            keyMap.put(tvKeyViews[i], keyButton);
            bindTouch(keyButton);

            tvKeyViews[i + 1].setVisibility(View.GONE);
            tvKeyViews[i + 1].getLayoutParams().width *= widthScale;
            tvKeyViews[i + 1].getLayoutParams().height *= heightScale;
            tvKeyViews[i + 1].setVisibility(View.VISIBLE);

            KeyButton keyButton1 = new KeyButton(tvKeyViews[i + 1], keyIcons[j], keyPressedIcons[j]);
            keyMap.put(tvKeyViews[i + 1], keyButton1);
            bindTouch(keyButton1);
        }
        // Spacers are only resized in height and left INVISIBLE so they still take up their space.
        for (View view : new View[]{tv_dummy_space0, tv_dummy_space1}) {
            view.setVisibility(View.GONE);
            view.getLayoutParams().height *= heightScale;
            view.setVisibility(View.INVISIBLE);

        }

        // These use the scales computed above, so they must come after them.
        bindProjectorViews();
        bindAcKeys();
        view_tv.setVisibility(View.VISIBLE);
        // Sets the lock icon from the wrapper's current visible flag.
        onSwitchChanged(nodeWrapper.isVisible());

        // Subscribing first lets a mode from the initial status take effect before bindStbKeys
        // chooses codes.
        subscribeInfo();
        bindStbKeys();
    }

    /**
     * Pairs a key view with its key code and two icons: the constructor's second argument goes to
     * pressCode, shown at rest, and the third to releaseCode, shown while pressed. keyCode stays 0
     * until setKeyCode is called.
     */
    public static class KeyButton {
        public int keyCode;
        public ImageView view;
        public int pressCode;
        public int releaseCode;
        /**
         * When true, sendKey draws this key's art on tv_circle instead of on its own view.
         */
        public boolean highlighted;

        KeyButton(ImageView view, int switchCode, int releaseCode) {
            this.view = view;
            this.pressCode = switchCode;
            this.releaseCode = releaseCode;
            this.highlighted = false;
        }

        public ImageView getView() {
            return view;
        }


        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public void setKeyCode(int switchCode) {
            keyCode = switchCode;
        }
    }
}
