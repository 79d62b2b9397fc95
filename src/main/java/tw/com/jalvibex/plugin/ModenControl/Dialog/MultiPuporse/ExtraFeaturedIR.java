/*
 * Shows a full-screen infrared remote dialog for one mesh node, with five panels (TV, STB, fan,
 * AC, projector), and turns each key press into a command sent through ModenControlCommands.
 * newInstance stores the node, the result code and an initial status packet in static fields.
 * onCreateDialog inflates and binds the layout and wires the mode buttons. Once view_tv is laid
 * out, it scales every key to the screen, wraps each key in a KeyButton kept in buttonMap, starts
 * watching the node status LiveData and assigns key codes. Status packets for this node and the
 * mode buttons both pick the visible panel, and that panel index (operMode) is packed with the key
 * code into each outgoing command; the OK button stops watching, reports resultCode to the target
 * fragment and dismisses.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import tw.com.jalvibex.plugin.node.NodeWrapper;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

/**
 * Satisfies ML_SettingView.SwitchListener through onSwitchChanged, which setupViews also calls
 * directly to set the lock icon's first state.
 */
@SuppressLint("NonConstantResourceId")
public class ExtraFeaturedIR extends BaseDialogFragment implements ML_SettingView.SwitchListener  {
    /**
     * The three static fields are written by newInstance and shared by every instance, so the most
     * recent newInstance call decides which node, result code and initial packet any open dialog
     * uses.
     */
    private static int resultCode;
    @SuppressLint("StaticFieldLeak")
    private static NodeWrapper deviceData;
    private static byte[] infoBytes;

    /**
     * Node taken from deviceData in initDevice; its packed value and address are overwritten right
     * before each send, so no earlier command's values carry over.
     */
    private NodeDisplayState commandSender;

/**
 * All three are filled in initDevice, which must run before ButterKnife binding and before any key
 * is touched.
 */
private AudioManager audioManager;
private Vibrator vibrator;
private View dialogView;

    /**
     * Maps every touchable key view to its KeyButton; filled by the setup methods and read by the
     * bind methods, which fail with a null entry if a view was never registered.
     */
    private final HashMap<ImageView, KeyButton> buttonMap = new HashMap<>();

    /**
     * Kept as a field so unsubscribeInfo can remove the same observer instance that
     * observeDeviceInfo registered.
     */
    private Observer<byte[]> infoObserver;

    @BindView(R.id.tv_combo)
    ConstraintLayout tv_combo;

    @BindView(R.id.tv_home)
    ImageView home, back, ok, menu, up, down, left, right,
        tv_power, tv_mute, tv_source, tv_circle, tv_setting,
        stb_tv_power, stb_tv_source, stb_tv_vol_down, stb_tv_vol_up, stb_power, stb_info, stb_option3, stb_mute;

    @BindView(R.id.ok_btn)
    ImageButton okBtn;
    @BindView(R.id.view_tv_title) View
        view_tv_title,
        view_stb_title;


    /**
     * Index order matches modeSelected: 0 TV, 1 STB, 2 fan, 3 AC, 4 projector.
     */
    @BindView(R.id.ir_tv_mode_btn_border) View ir_tv_mode_btn_border,ir_stb_mode_btn_border,ir_fan_mode_btn_border,
            ir_ac_mode_btn_border,ir_projector_mode_btn_border;
/**
 * Both arrays are built in setupListeners and indexed by panel number; entries 0 and 1 of
 * modeContainers are the same shared TV/STB container.
 */
private LinearLayout[] modeContainers;
View[] modeBorders;
/**
 * After any selectMode call, exactly one entry is true; all start false so the first selection
 * always updates the views.
 */
private final boolean[] modeSelected = {false, false, false, false, false};

@BindView(R.id.ac_container)
    LinearLayout ac_container,fan_container,projector_container,tv_stb_container;
    /**
     * Announces and toasts the settings label, then opens the settings view for the current
     * deviceData, passing this fragment as host.
     */
    private void showSettings() {
        String settingsMessage = getString(R.string.action_settings);
        MainActivity.speakIfEnabled(settingsMessage);
        ToastHelper.show(settingsMessage, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);

        ML_SettingView
                .newInstance("", "",deviceData)
                .showFor(this);
    }

    @BindView(R.id.tv_num_double)
    ImageView option_l, option_r;
    /**
     * stbKeyViews, tvKeyViews and tvModeViews are assigned in setupTvViews and read later by
     * setupViews and bindKeyCodes.
     */
    private ImageView[] stbKeyViews;
    @BindView(R.id.tv_num_0)
    ImageView num_0, num_1, num_2, num_3, num_4, num_5, num_6, num_7, num_8, num_9;
    @BindView(R.id.tv_stb_selection_btn)
    ImageButton tv_stb_selection_btn;
    @BindView(R.id.ir_tv_mode_btn)
    ImageButton ir_tv_mode_btn;
    @BindView(R.id.ir_stb_mode_btn)
    ImageButton ir_stb_mode_btn;

    private ImageView[] tvKeyViews;
    private ImageView[] tvModeViews;
    @BindView(R.id.view_tv)
    View view_tv,tv_dummy_space0,tv_dummy_space1;
    @BindView(R.id.tv_vol_down1)
    ImageView vol_down1, vol_down2, vol_down3,vol_up1, vol_up2, vol_up3,ch_down1,ch_down2,ch_down3,ch_up1,ch_up2,ch_up3;

/**
 * Index-aligned with the first 24 entries of tvKeyViews: vol_up1 gets 8, vol_down1 14, ch_up1 10,
 * ch_down1 16, and so on to option_r at 31. Entries 0 to 3 are reused for the paired extra volume
 * and channel keys.
 */
private final int[] keyCodesMain =  { 8, 14, 10, 16, 9, 15, 13, 11, 12,17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,28, 29, 30, 31 };
/**
 * Used instead of keyCodesMain whenever operMode is not 0 at the time bindKeyCodes runs.
 */
private final int[] keyCodesAlt =   { 8, 14, 10, 16, 9, 15, 13, 11, 12,17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,28, 29, 30, 31};

/**
 * Panel index placed in the low byte of every key command; starts at 1 and changes on each mode
 * click or matching status packet.
 */
private int operMode = 1;
    @BindView(R.id.projector_power_btn) ImageView projector_power_btn;
    @BindView(R.id.projector_search_btn) ImageView projector_search_btn;
    @BindView(R.id.projector_pc_btn) ImageView projector_pc_btn;
    @BindView(R.id.projector_video_btn) ImageView projector_video_btn;
    @BindView(R.id.projector_usb_btn) ImageView projector_usb_btn;
    @BindView(R.id.projector_lan_btn) ImageView projector_lan_btn;
    @BindView(R.id.projector_home_btn) ImageView projector_home_btn;
    @BindView(R.id.projector_up_btn) ImageView projector_up_btn;
    @BindView(R.id.projector_left_btn) ImageView projector_left_btn;
    @BindView(R.id.projector_ok_btn) ImageView projector_ok_btn;
    @BindView(R.id.projector_right_btn) ImageView projector_right_btn;
    @BindView(R.id.projector_menu_btn) ImageView projector_menu_btn;
    @BindView(R.id.projector_down_btn) ImageView projector_down_btn;
    @BindView(R.id.projector_back_btn) ImageView projector_back_btn;
    @BindView(R.id.projector_direction_ok_bg) ImageView projector_direction_ok_bg;


    @BindView(R.id.ir_ac_temp_down) ImageView ir_ac_temp_down;
    @BindView(R.id.ir_ac_temp_up) ImageView ir_ac_temp_up;
    @BindView(R.id.ir_ac_swing_vertical) ImageView ir_ac_swing_vertical;
    @BindView(R.id.ir_ac_swing_horizontal) ImageView ir_ac_swing_horizontal;
    @BindView(R.id.ir_ac_sleep) ImageView ir_ac_sleep;
    @BindView(R.id.ir_ac_mode_btn) ImageButton ir_ac_mode_btn;
    @BindView(R.id.ir_ac_operation) ImageView ir_ac_operation;
    @BindView(R.id.ir_ac_mode) ImageView ir_ac_mode;
    @BindView(R.id.ir_ac_fan_speed) ImageView ir_ac_fan_speed;
    @BindView(R.id.ir_ac_water) ImageView ir_ac_water;
    @BindView(R.id.ir_ac_power_btn) ImageView ir_ac_power_btn;

    @BindView(R.id.ir_ac_warning_icon) ImageView ir_ac_warning_icon;
    @BindView(R.id.ir_ac_home_temperature_icon) ImageView ir_ac_home_temperature_icon;
    @BindView(R.id.ir_ac_home_water_icon) ImageView ir_ac_home_water_icon;
    @BindView(R.id.ir_ac_fan_speed_icon) ImageView ir_ac_fan_speed_icon;
    @BindView(R.id.ir_ac_dummy4) ImageView ir_ac_dummy4;

    @BindView(R.id.ir_fan_power_btn)
    ImageView ir_fan_power_btn, ir_fan_speed_down, ir_fan_speed_up, ir_fan_timer_off, ir_fan_timer_on, ir_fan_mode,ir_fan_swing;
    @BindView(R.id.ir_fan_mode_btn)
    ImageButton ir_fan_mode_btn;
@BindView(R.id.ir_projector_mode_btn)
ImageButton ir_projector_mode_btn;

/**
 * Scales with the uniform factor, so it must run after setupViews has computed scale; the key,
 * normal-art and pressed-art arrays are index-aligned, ten entries each.
 */
private void setupAcViews() {
    ImageView[] acKeyViews = {
                ir_ac_temp_down,
                ir_ac_operation,
                ir_ac_temp_up,
                ir_ac_fan_speed,
                ir_ac_swing_vertical,
                ir_ac_water,
                ir_ac_mode,
                ir_ac_swing_horizontal,
                ir_ac_sleep,
                ir_ac_power_btn};
    ImageView[] iv_ac_indicators = {
            ir_ac_warning_icon,
            ir_ac_home_temperature_icon,
            ir_ac_home_water_icon,
            ir_ac_fan_speed_icon
    };
    ImageView[] acDummyViews = {
            ir_ac_dummy4
    };
    int[] acNormal = {
            R.drawable.ir_ac_temp_down_off,
            R.drawable.ir_ac_operation_off,
            R.drawable.ir_ac_temp_up_off,
            R.drawable.ir_ac_fan_speed_off,
            R.drawable.ir_ac_swing_vertical_off,
            R.drawable.ir_ac_water_off,
            R.drawable.ir_ac_mode_off,
            R.drawable.ir_ac_swing_horizontal_off,
            R.drawable.ir_ac_sleep_off,
            R.drawable.ic_ac_off            };

    int[] acPressed = {
            R.drawable.ir_ac_temp_down_on,
            R.drawable.ir_ac_operation_on,
            R.drawable.ir_ac_temp_up_on,
            R.drawable.ir_ac_fan_speed_on,
            R.drawable.ir_ac_swing_vertical_on,
            R.drawable.ir_ac_water_on,
            R.drawable.ir_ac_mode_on,
            R.drawable.ir_ac_swing_horizontal_on,
            R.drawable.ir_ac_sleep_on,
            R.drawable.ic_ac_on
    };
    // The indicator icons are resized only; no KeyButton is made for them, so they take no
    // touches.
    for (int i = 0; i < iv_ac_indicators.length; i++) {
        View v_iv_ac_indicators = iv_ac_indicators[i];
        v_iv_ac_indicators.setVisibility(View.GONE);
        v_iv_ac_indicators.getLayoutParams().width = (int) (v_iv_ac_indicators.getLayoutParams().width * scale);
        v_iv_ac_indicators.getLayoutParams().height = (int) (v_iv_ac_indicators.getLayoutParams().height * scale);
        v_iv_ac_indicators.setVisibility(View.VISIBLE);
    }
    // The spacer changes height only and ends INVISIBLE so it still takes up layout space while
    // showing nothing.
    for (int i = 0; i < acDummyViews.length; i++) {
        View v_acDummyViews = acDummyViews[i];
        v_acDummyViews.setVisibility(View.GONE);
        v_acDummyViews.getLayoutParams().height = (int) (v_acDummyViews.getLayoutParams().height * scaleY);
        v_acDummyViews.setVisibility(View.INVISIBLE);
    }
    for (int i = 0; i < acKeyViews.length; i++) {
        ImageView view_acKeyViews = acKeyViews[i];
        // Setting GONE, editing the layout params in place and setting VISIBLE again makes the
        // view request a new layout, so the new size takes effect.
        view_acKeyViews.setVisibility(View.GONE);
        view_acKeyViews.getLayoutParams().width = (int) (view_acKeyViews.getLayoutParams().width * scale);
        view_acKeyViews.getLayoutParams().height = (int) (view_acKeyViews.getLayoutParams().height * scale);
        view_acKeyViews.setVisibility(View.VISIBLE);
        // Key codes stay 0 here; bindAcKeys assigns the real ones once every panel is registered.
        KeyButton btn = new KeyButton(view_acKeyViews, acNormal[i], acPressed[i]);
        buttonMap.put(view_acKeyViews, btn);
        attachTouch(btn);
    }
}
/**
 * Power and operation both send code 0; the other keys get 1 to 8. Codes repeat across panels
 * because operMode in the command's low byte tells the panels apart.
 */
private void bindAcKeys() {
    buttonMap.get(ir_ac_power_btn).setKeyCode(0);
    buttonMap.get(ir_ac_operation).setKeyCode(0);
    buttonMap.get(ir_ac_temp_down).setKeyCode(1);

    buttonMap.get(ir_ac_temp_up).setKeyCode(2);
    buttonMap.get(ir_ac_fan_speed).setKeyCode(3);
    buttonMap.get(ir_ac_swing_vertical).setKeyCode(4);

    buttonMap.get(ir_ac_water).setKeyCode(5);
    buttonMap.get(ir_ac_mode).setKeyCode(6);

    buttonMap.get(ir_ac_swing_horizontal).setKeyCode(7);
    buttonMap.get(ir_ac_sleep).setKeyCode(8);

}
    /**
     * Same resize-and-register pattern as the AC panel, using the uniform scale with seven
     * index-aligned entries.
     */
    private void setupFanViews() {
        ImageView[] fanViews = {
                ir_fan_power_btn,
                ir_fan_speed_down,
                ir_fan_speed_up,
                ir_fan_timer_off,
                ir_fan_timer_on,
                ir_fan_mode,
                ir_fan_swing,

        };

        int[] fanNormal = {
                R.drawable.ir_fan_power_off,
                R.drawable.ir_fan_speed_down_off,
                R.drawable.ir_fan_speed_up_off,
                R.drawable.ir_fan_timer_off_off,
                R.drawable.ir_fan_timer_on_off,
                R.drawable.ir_fan_mode_off,
                R.drawable.ir_fan_swing_off};

        int[] fanPressed = {
                R.drawable.ir_fan_power_on,
                R.drawable.ir_fan_speed_down_on,
                R.drawable.ir_fan_speed_up_on,
                R.drawable.ir_fan_timer_off_on,
                R.drawable.ir_fan_timer_on_on,
                R.drawable.ir_fan_mode_on,
                R.drawable.ir_fan_swing_on
        };

        for (int i = 0; i < fanViews.length; i++) {
            ImageView view = fanViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scale);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scale);
            view.setVisibility(View.VISIBLE);
            KeyButton btn = new KeyButton(view, fanNormal[i], fanPressed[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }
    }
    /**
     * Fan codes run 0 to 6 in layout order, so fan power (code 0) differs from AC power (code 0)
     * only by the operMode byte, 2 versus 3.
     */
    private void bindFanKeys() {
        buttonMap.get(ir_fan_power_btn).setKeyCode(0);
        buttonMap.get(ir_fan_speed_down).setKeyCode(1);
        buttonMap.get(ir_fan_speed_up).setKeyCode(2);

        buttonMap.get(ir_fan_timer_off).setKeyCode(3);
        buttonMap.get(ir_fan_timer_on).setKeyCode(4);
        buttonMap.get(ir_fan_mode).setKeyCode(5);
        buttonMap.get(ir_fan_swing).setKeyCode(6);
    }

    /**
     * Power, search and the four direction keys are stretched by scaleX and scaleY separately; the
     * remaining projector keys keep their proportions with the uniform scale.
     */
    private void setupProjectorViews() {
        ImageView[] ic_projectorViews = {
                projector_power_btn,
                projector_search_btn,
                projector_up_btn,
                projector_down_btn,
                projector_left_btn,
                projector_right_btn,

        };
        // Zero entries give the direction keys no own art, so a press on them calls
        // setImageResource with id 0.
        int[] ic_projectorPressed = {
                R.drawable.ic_projector_off,
                R.drawable.ic_projector_source_search,
                0,
                0,
                0,
                0
        };
        int[] ic_projectorNormal = {
                R.drawable.ic_projector_on,
                R.drawable.ic_projector_source_search,
                0,
                0,
                0,
                0
        };
        ImageView[] projectorViews = {
                projector_pc_btn,
                projector_video_btn,
                projector_usb_btn,
                projector_lan_btn,
                projector_home_btn,
                projector_menu_btn,
                projector_back_btn,
                projector_ok_btn
        };
        int[] projectorNormal = {
                R.drawable.ic_projector_pc,
                R.drawable.ic_projector_video,
                R.drawable.ic_projector_usb,
                R.drawable.ic_projector_lan,
                R.drawable.ic_projector_home,
                R.drawable.ic_projector_menu,
                R.drawable.ic_projector_back,
                0
        };
        ImageView[] projector_direction_okViews = {
                projector_direction_ok_bg,
 
        };
        for (int i = 0; i < ic_projectorViews.length; i++) {
            ImageView view = ic_projectorViews[i];
            view.setVisibility(View.GONE);
            // Non-uniform scaling: on a 1080x2340 screen the width grows by 1.5 and the height by
            // about 1.83.
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scaleX);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scaleY);
            view.setVisibility(View.VISIBLE);
            KeyButton btn = new KeyButton(view, ic_projectorNormal[i], ic_projectorPressed[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }
        for (int i = 0; i < projectorViews.length; i++) {
            ImageView view = projectorViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scale);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scale);
            view.setVisibility(View.VISIBLE);
            // The same id is passed as both normal and pressed art, so these keys do not change
            // image when pressed.
            KeyButton btn = new KeyButton(view, projectorNormal[i], projectorNormal[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }
        // The direction pad background is only resized and never registered, so touches on it send
        // nothing.
        for (int i = 0; i < projector_direction_okViews.length; i++) {
            View view = projector_direction_okViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scale);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scale);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Codes 0 to 13 follow the order listed here rather than the layout arrays; for example the
     * direction keys get up 7, left 8, right 10, down 12, with OK at 9.
     */
    private void bindProjectorKeys() {
        buttonMap.get(projector_power_btn).setKeyCode(0);
        buttonMap.get(projector_search_btn).setKeyCode(1);
        buttonMap.get(projector_pc_btn).setKeyCode(2);
        buttonMap.get(projector_video_btn).setKeyCode(3);
        buttonMap.get(projector_usb_btn).setKeyCode(4);
        buttonMap.get(projector_lan_btn).setKeyCode(5);
        buttonMap.get(projector_home_btn).setKeyCode(6);
        buttonMap.get(projector_up_btn).setKeyCode(7);
        buttonMap.get(projector_left_btn).setKeyCode(8);
        buttonMap.get(projector_ok_btn).setKeyCode(9);
        buttonMap.get(projector_right_btn).setKeyCode(10);
        buttonMap.get(projector_menu_btn).setKeyCode(11);
        buttonMap.get(projector_down_btn).setKeyCode(12);
        buttonMap.get(projector_back_btn).setKeyCode(13);
    }
    /**
     * Builds the TV and STB key groups with their art, then defers the scaling and registration to
     * setupViews until view_tv has been measured.
     */
    private void setupTvViews() {
        ImageView[] stbKeys = {
                stb_tv_power, stb_tv_source, stb_tv_vol_down, stb_tv_vol_up,
                stb_power, stb_info, stb_option3, stb_mute
        };
        ImageView[] tvViews = {tv_power, tv_source, tv_setting, tv_mute};
        ImageView[] tvKeys = {
                vol_up1, vol_down1, ch_up1, ch_down1,
                up, down, right, left, ok,
                back, home, menu,
                num_1, num_2, num_3,
                num_4, num_5, num_6,
                num_7, num_8, num_9,
                option_l,  num_0, option_r,
                vol_up2,vol_up3,vol_down2,vol_down3,
                ch_up2,ch_up3,ch_down2,ch_down3
        };
        // Stored in fields because setupViews and bindKeyCodes run later from the layout callback
        // and need the same arrays.
        tvModeViews = tvViews; stbKeyViews = stbKeys;  tvKeyViews = tvKeys;

        int[] tvViewNormal = {
                R.drawable.tv_power, R.drawable.ttv_source, R.drawable.tv_setting, R.drawable.tv_mute
        };
        int[] stbKeyNormal = {
                R.drawable.tv_power, R.drawable.ttv_source, R.drawable.ttv_voldown,R.drawable.ttv_volup,
                R.drawable.tv_power, R.drawable.tv_info, R.drawable.tv_setting, R.drawable.tv_mute

        };
        int[] tvKeyNormal = {
                R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle,
                R.drawable.tv_circle, R.drawable.tv_circle, R.drawable.tv_circle,
                R.drawable.tv_circle, R.drawable.tv_circle,
                R.drawable.tv_back, R.drawable.tv_home, R.drawable.tv_menu,
                R.drawable.tv_num_1 , R.drawable.tv_num_2 , R.drawable.tv_num_3 ,
                R.drawable.tv_num_4 , R.drawable.tv_num_5 , R.drawable.tv_num_6 ,
                R.drawable.tv_num_7 , R.drawable.tv_num_8 , R.drawable.tv_num_9 ,
                R.drawable.tv_num_double, R.drawable.tv_num_0 , R.drawable.tv_num_enter
        };

        int[] tvViewPressed = {
                R.drawable.tv_powerp, R.drawable.ttv_sourcep, R.drawable.tv_settingp, R.drawable.tv_mutep
        };
        int[] stbKeyPressed = {
                R.drawable.tv_powerp, R.drawable.ttv_sourcep, R.drawable.ttv_voldownp,R.drawable.ttv_volupp,
                R.drawable.tv_powerp, R.drawable.tv_infop, R.drawable.tv_settingp, R.drawable.tv_mutep
        };
        // Empties the map before any registration, so each dialog build starts with only the views
        // bound to the current layout.
        buttonMap.clear();
        int[] tvKeyPressed = {
                R.drawable.tv_cvolup, R.drawable.tv_cvoldown, R.drawable.tv_chup, R.drawable.tv_chdown,
                R.drawable.tv_cup, R.drawable.tv_cdown,R.drawable.tv_cright,R.drawable.tv_cleft,R.drawable.tv_cok,
                R.drawable.tv_backp, R.drawable.tv_homep, R.drawable.tv_menup,
                R.drawable.tv_num_1p , R.drawable.tv_num_2p , R.drawable.tv_num_3p ,
                R.drawable.tv_num_4p , R.drawable.tv_num_5p , R.drawable.tv_num_6p ,
                R.drawable.tv_num_7p , R.drawable.tv_num_8p , R.drawable.tv_num_9p ,
                R.drawable.tv_num_double2, R.drawable.tv_num_0p , R.drawable.tv_num_enterp
        };


        // 取 view_tv 的尺寸後再做縮放與綁定
        HexCodec.runAfterLayout(view_tv, () -> setupViews(tvViewNormal, tvViewPressed, stbKeyNormal, stbKeyPressed,
                tvKeyNormal, tvKeyPressed));
    }


    /**
     * Set once per build in setupViews; every setup method that reads them must run after that
     * point.
     */
    private float scale,scaleX,scaleY;
    private void setupViews(
            int[] tvViewNormal,
            int[] tvViewPressed,
            int[] stbKeyNormal,
            int[] stbKeyPressed,
            int[] tvKeyNormal,
            int[] tvKeyPressed) {
        @SuppressLint("DrawAllocation") int viewWidth = view_tv.getMeasuredWidth();
        @SuppressLint("DrawAllocation") int viewHeight = view_tv.getMeasuredHeight();

         // Scale factors are the screen size divided by a 720x1280 reference: a 1080x1920 screen
         // gives 1.5 for both, while 1080x2340 gives scaleX 1.5, scaleY about 1.83 and scale 1.5.
         scaleY = (float) MainActivity.screenHeight / 1280;
        scaleX = (float) MainActivity.screenWidth / 720;
        // The smaller factor lets square keys grow evenly without overflowing the shorter screen
        // dimension.
        scale = Math.min(scaleX, scaleY);

        view_tv.setVisibility(View.GONE);
        tv_combo.setVisibility(View.GONE);
        // The multiplication assumes fixed pixel sizes in the layout; only those scale
        // meaningfully here.
        tv_combo.getLayoutParams().height = (int) (tv_combo.getLayoutParams().height * scaleY);
        tv_combo.getLayoutParams().width = (int) (tv_combo.getLayoutParams().width * scaleX);
        tv_combo.setVisibility(View.VISIBLE);
        // tvViewNormal / tvViewPressed
        for (int i = 0; i < tvModeViews.length; i++) {
            ImageView view = tvModeViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scaleX);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scaleY);
            view.setVisibility(View.VISIBLE);
            KeyButton btn = new KeyButton(view, tvViewNormal[i], tvViewPressed[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }

        // stbKeyNormal / stbKeyPressed
        for (int i = 0; i < stbKeyViews.length; i++) {
            ImageView view = stbKeyViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scaleX);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scaleY);
            view.setVisibility(View.VISIBLE);
            KeyButton btn = new KeyButton(view, stbKeyNormal[i], stbKeyPressed[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }

        // tvKeyNormal / tvKeyPressed
        for (int i = 0; i <tvKeyViews.length-8; i++) {
            ImageView view = tvKeyViews[i];
            view.setVisibility(View.GONE);
            view.getLayoutParams().width = (int) (view.getLayoutParams().width * scaleX);
            view.getLayoutParams().height = (int) (view.getLayoutParams().height * scaleY);
            view.setVisibility(View.VISIBLE);
            KeyButton btn = new KeyButton(view, tvKeyNormal[i], tvKeyPressed[i]);
            buttonMap.put(view, btn);
            attachTouch(btn);
        }
        // Walks the 8 extra keys in pairs (indices 24, 26, 28, 30) while c goes 0 to 3, so vol_up2
        // and vol_up3 reuse entry 0 (vol up art), vol_down2/3 entry 1, ch_up2/3 entry 2 and
        // ch_down2/3 entry 3.
        for (int i = tvKeyViews.length-8, c = 0; i < tvKeyViews.length; i += 2, c++) {
            ImageView view1 = tvKeyViews[i];
            view1.setVisibility(View.GONE);
            view1.getLayoutParams().width = (int) (view1.getLayoutParams().width * scaleX);
            view1.getLayoutParams().height = (int) (view1.getLayoutParams().height * scaleY);
            view1.setVisibility(View.VISIBLE);
            KeyButton btn1 = new KeyButton(view1, tvKeyNormal[c], tvKeyPressed[c]);
            buttonMap.put(view1, btn1);
            attachTouch(btn1);

            ImageView view2 = tvKeyViews[i + 1];
            view2.setVisibility(View.GONE);
            view2.getLayoutParams().width = (int) (view2.getLayoutParams().width * scaleX);
            view2.getLayoutParams().height = (int) (view2.getLayoutParams().height * scaleY);
            view2.setVisibility(View.VISIBLE);
            KeyButton btn2 = new KeyButton(view2, tvKeyNormal[c], tvKeyPressed[c]);
            buttonMap.put(view2, btn2);
            attachTouch(btn2);
        }
        View[] tvSpaceViews = {
                tv_dummy_space0, tv_dummy_space1
        };
        // The spacers change height only and end INVISIBLE so they keep their space in the layout.
        for (int i = 0; i < tvSpaceViews.length; i++) {
            View view0 = tvSpaceViews[i];
            view0.setVisibility(View.GONE);
            view0.getLayoutParams().height = (int) (view0.getLayoutParams().height * scaleY);
            view0.setVisibility(View.INVISIBLE);

        }
        // The other panels are set up here rather than earlier because they need the scale fields
        // just computed.
        setupProjectorViews();
        setupAcViews();
        setupFanViews();
        view_tv.setVisibility(View.VISIBLE);
        // Sets the lock icon from the node's current visibility before the user can touch it.
        onSwitchChanged(deviceData.isVisible());

        // Runs before bindKeyCodes so operMode already reflects the initial status packet when
        // bindKeyCodes picks the key code table.
        observeDeviceInfo();
        bindKeyCodes();
    }

    /**
     * Gives the builder an invisible custom title, so the dialog shows no default title area.
     */
    private void hideDummyView() {
        TextView dummy = new TextView(getContext());
        dummy.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(dummy);
    }
    /**
     * Only title, message and the full-width flag go into the arguments bundle; the node, result
     * code and packet go to static fields instead.
     */
    public static ExtraFeaturedIR newInstance(String title, String subTitle,
                                              int result, MeshGroup group, NodeDisplayState node, byte[] data) {
        ExtraFeaturedIR frag = new ExtraFeaturedIR();
        Bundle args = new Bundle();
        args.putString("TITLE", title);//the dialog title
        args.putBoolean("MATCH_PARENT",true);
        args.putString("MESSAGE", subTitle);//the dialog message
        frag.setArguments(args);
        resultCode = result;
        deviceData = new NodeWrapper(group, node);
        infoBytes = data;
        return frag;
    }


    /**
     * When no newInstance call has set deviceData in this process, closeWhenLost receives true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeWhenLost(deviceData == null);
    }

    /**
     * A true lock shows the lock-off art and false shows lock-on art, exactly as mapped below.
     */
    @Override
    public void onSwitchChanged(boolean lock) {
        if (lock)
            tv_stb_selection_btn.setImageResource(R.drawable.fan_btn_lock_off);
        else
            tv_stb_selection_btn.setImageResource(R.drawable.fan_btn_lock_on);
    }

    /**
     * Holds one key's view, its two art ids and the code it sends; keyCode stays 0 until a bind
     * method sets it.
     */
    public static class KeyButton {
        public ImageView view;
        public int normalResId;
        public int pressedResId;
        public int keyCode;
        public boolean highlighted;

        /**
         * A highlighted key shows its pressed and normal art on the shared tv_circle view instead
         * of on itself.
         */
        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public ImageView getView() {
            return view;
        }
        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        KeyButton(ImageView view, int normalResId, int pressedResId) {
            this.view = view;
            this.normalResId = normalResId;
            this.pressedResId = pressedResId;
            this.highlighted = false;
        }
    }

        /**
         * The order matters: initDevice must inflate dialogView before ButterKnife binds into it,
         * and setupListeners must build the mode arrays before setupTvViews can reach selectMode
         * through the first status packet.
         */
        @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initDevice();
        ButterKnife.bind(this, dialogView);// bind the dialog's views
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        // The back key and outside touches will not close the dialog; only the OK button dismisses
        // it.
        setCancelable(false);// the user cannot cancel this dialog
        hideDummyView();
        // 初始化
            setupListeners();
            setupTvViews();

        return super.onCreateDialog(savedInstanceState);
    }

        @SuppressLint("InflateParams")
    private void initDevice() {
            // Inflated with no parent because the builder's setView attaches it to the dialog.
            dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ir, null);
            vibrator = (Vibrator) requireActivity().getSystemService(android.content.Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) requireActivity().getSystemService(android.content.Context.AUDIO_SERVICE);

            commandSender = deviceData.getNode();
            deviceData.getGroup();

        }

        private void observeDeviceInfo() {
        infoObserver = this::onInfoReceived;
            // The packet handed to newInstance is handled at once; a null packet is ignored by
            // onInfoReceived.
            onInfoReceived(infoBytes);
            // LiveData sends its current value to a newly added observer, so clearing it first
            // means only packets posted after this point reach handleInfo.
            MainActivity.nodeController.statusLive.setValue(null);
            // Uses the fragment as lifecycle owner, so delivery stops when the fragment is
            // destroyed even if unsubscribeInfo never runs.
            MainActivity.nodeController.statusLive.observe(this, infoObserver);
            // Wi-Fi: the unit's state is asked for once the dialog hears it
            if (MeshHomeController.panelNameIndex==1) {
                // This request uses address 0x0082, unlike the 0x0080 used for key commands.
                commandSender.setPackedValue(0x98765432);
                commandSender.setAddress(0x0082);
                ModenControlCommands.sendNodeFade(commandSender, 5,
                        false, true);
            }
    }

    // --------------------
    // Listeners
    // --------------------
    private void setupListeners() {
        // The OK button is the only path that removes the status observer and reports the result.
        okBtn.setOnClickListener(this::onOkClick);
        tv_stb_selection_btn.setOnClickListener(this::onSettingsClick);
            // 綁定模式按鈕
            // 將 modeSelected 對應的容器與底線存起來，index 與 modeSelected 相同：
            // 0: TV (ir_tv),  1: STB (ir_stb),  2: FAN,  3: AC,  4: PROJECTOR
            modeContainers = new LinearLayout[]{
                    tv_stb_container,   // 0 TV
                    tv_stb_container,   // 1 STB
                    fan_container,  // 2 FAN
                    ac_container,   // 3 AC
                    projector_container   // 4 PROJECTOR
            };
            ImageButton[] modeButtons = new ImageButton[]{
                    ir_tv_mode_btn,
                    ir_stb_mode_btn,
                    ir_fan_mode_btn,
                    ir_ac_mode_btn,
                    ir_projector_mode_btn
            };
            modeBorders = new View[]{
                    ir_tv_mode_btn_border,
                    ir_stb_mode_btn_border,
                    ir_fan_mode_btn_border,
                    ir_ac_mode_btn_border,
                    ir_projector_mode_btn_border
            };
            for (int i = 0; i < modeButtons.length; i++) {
                // Copies i into a new local for each pass, because the lambda needs an effectively
                // final value.
                int idx = i;
                modeButtons[i].setOnClickListener(v -> onModeClick(idx, v));
            }
    }

    private void onInfoReceived(byte[] data) {
        // Skips the null the code writes to statusLive when it clears it.
        if (data == null) return;
            handleInfo(data);
    }

    private void handleInfo(byte[] data) {
            Log.d("DDD", "Info: " + HexCodec.bytesToHex(data));
            // Only 7-byte packets are read; any other length is logged and dropped.
            if (data.length != 7) return;

            // Bytes 0 and 1 form a big-endian address: 0x01 and 0x2C give 0x012C, which must equal
            // the node's unicast address or the packet is ignored.
            int addr = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (addr != commandSender.node.getUnicastAddress()) return;

// oper = info[5] & 7（低3bits）
            operMode = data[5] & 0b111;
            // The three low bits give 0 to 7, and that value becomes both the visible panel and
            // operMode.
            selectMode(operMode);

            Log.d("DDD", "Oper = " + operMode);
        }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouch(KeyButton key) {
        // Each key gets its own listener that captures its KeyButton, so no lookup in buttonMap is
        // needed on touch.
        key.getView().setOnTouchListener((v, event) -> onKeyTouch(key, v, event));
    }
    private boolean onKeyTouch(KeyButton key, View v, MotionEvent event) {
        int action = event.getAction();
        // Only press and release act; move and other actions are consumed without effect.
        if (action == MotionEvent.ACTION_DOWN) {
            sendKey(key, true);
        } else if (action == MotionEvent.ACTION_UP) {
            sendKey(key, false);
        }
        // Returning true claims the gesture so the matching ACTION_UP is delivered to this
        // listener.
        return true;
    }

    private void sendKey(KeyButton key, boolean pressed) {
        // The click sound and a 10 ms vibration happen on both press and release.
        audioManager.playSoundEffect(MainActivity.clickEffectType,MainActivity.clickEffectVolume);
        vibrator.vibrate(10);
        // Highlighted keys (the direction pad, OK, and all volume and channel keys) share the
        // tv_circle image, which shows which one is pressed.
        if (key.highlighted) {
            tv_circle.setImageResource(pressed
                    ? key.pressedResId
                    : key.normalResId);
        } else
            key.view.setImageResource(pressed
                    ? key.pressedResId
                    : key.normalResId);
    // 送出命令（只有在按下時才送出）
        if (pressed){
            // The key code goes in bits 8 and up and operMode in the low byte: keyCode 9 in mode 1
            // gives 0x12340000 | 0x900 | 1 = 0x12340901.
            commandSender.setPackedValue(key.keyCode << 8 | 0X12340000 | operMode);
            commandSender.setAddress(0x0080);
            ModenControlCommands.sendNodeFade(commandSender, 5,
                    false, true);
            // Logs the packed value as 8 hex digits followed by the address as 2, e.g. 1234090180.
            Log.d("DDD","key 傳送! " + String.format("%08X%02X", commandSender.getPackedValue(),commandSender.getAddress()));
        }
    }

    private void unsubscribeInfo() {
        // Clearing after removal means the next subscriber does not receive this dialog's last
        // packet.
        MainActivity.nodeController.statusLive.removeObserver(infoObserver);
        MainActivity.nodeController.statusLive.setValue(null);
    }

    // --------------------
    // Actions
    // --------------------
    private void onOkClick(View v) {
        unsubscribeInfo();
        // The target fragment must implement OnModeSelectedListener, or the cast throws.
        if (this.getTargetFragment() != null) {
            ((OnModeSelectedListener) getTargetFragment()).onSceneConfirmed(resultCode);
        }
        this.dismiss();
    }

    private void onSettingsClick(View v) {
        showSettings();
    }

    /**
     * Mode buttons go through the same selectMode as status packets, so a click also changes the
     * operMode sent with later keys.
     */
    private void onModeClick(int index, View v) {
    selectMode(index);
}
    private void bindKeyCodes() {
        // Index-aligned with tvModeViews: power 0, source 4, setting 6, mute 7.
        int[] modeKeyCodes = {0, 4, 6,7};
        buttonMap.get(stb_tv_power).setKeyCode(0);
        buttonMap.get(stb_tv_source).setKeyCode(4);
        buttonMap.get(stb_tv_vol_down).setKeyCode(5);
        buttonMap.get(stb_tv_vol_up).setKeyCode(1);

        buttonMap.get(stb_power).setKeyCode(2);
        buttonMap.get(stb_info).setKeyCode(3);
        buttonMap.get(stb_option3).setKeyCode(6);
        buttonMap.get(stb_mute).setKeyCode(7);
        for (int i = 0; i < tvModeViews.length; i++) {
            buttonMap.get(tvModeViews[i]).setKeyCode(modeKeyCodes[i]);
        }
        for (int i = 0; i < tvKeyViews.length-8; i++) {
            // The table is chosen once from operMode at bind time; later mode changes do not
            // rebind these codes.
            buttonMap.get(tvKeyViews[i]).setKeyCode(operMode==0?keyCodesMain[i]:keyCodesAlt[i]);
            // The first nine keys (volume, channel, the four directions and OK) are highlighted,
            // so their presses draw on tv_circle.
            if (i < 9) buttonMap.get(tvKeyViews[i]).setHighlighted(true);
        }
        for (int i = tvKeyViews.length-8, c = 0; i < tvKeyViews.length; i += 2, c++) {
            // Both keys of each pair take entry c, so vol_up2 and vol_up3 send the same 8 as
            // vol_up1 in keyCodesMain.
            buttonMap.get(tvKeyViews[i]).setKeyCode(operMode==0?keyCodesMain [c]:keyCodesAlt [c]);
            buttonMap.get(tvKeyViews[i]).setHighlighted(true);
            buttonMap.get(tvKeyViews[i + 1]).setKeyCode(operMode==0?keyCodesMain [c]:keyCodesAlt [c]);
            buttonMap.get(tvKeyViews[i + 1]).setHighlighted(true);
        }
        // These bind methods use buttonMap.get directly, so they depend on setupViews having
        // already registered every panel's keys.
        bindProjectorKeys();
        bindFanKeys();
        bindAcKeys();
}

// 用 modeSelected 控制顯示
private void selectMode(int index) {
    // operMode is updated before the early return, so a repeated index still sets the mode sent
    // with keys.
    operMode = index;
    // Index must be 0 to 4 because it indexes the five-entry mode arrays.
    if (modeSelected[index]) return;
    for (int i = 0; i < modeSelected.length; i++) {
        modeSelected[i] = i == index;
    }

    // TV and STB share one container, so choosing either shows that container and hides panels 2
    // to 4; the TV and STB titles and borders show which of the two is active.
    if (index <= 1) {
        // TV / STB 共用同個容器
        if (modeSelected[0] || modeSelected[1]) {
            modeContainers[0].setVisibility(View.VISIBLE);
        for (int i = 2; i < modeSelected.length; i++) {
            modeContainers[i].setVisibility(View.GONE);
            modeBorders[i].setVisibility(View.INVISIBLE);
        }

            if (modeSelected[0]) {
                view_tv_title.setVisibility(View.VISIBLE);
                // Titles use INVISIBLE rather than GONE so switching between TV and STB does not
                // shift the shared layout.
                view_stb_title.setVisibility(View.INVISIBLE);
                modeBorders[0].setVisibility(View.VISIBLE);
                modeBorders[1].setVisibility(View.INVISIBLE);
            } else {
                view_tv_title.setVisibility(View.INVISIBLE);
                view_stb_title.setVisibility(View.VISIBLE);
                modeBorders[0].setVisibility(View.INVISIBLE);
                modeBorders[1].setVisibility(View.VISIBLE);
            }

        } else {
            // 若兩者都關閉，容器隱藏
            modeContainers[0].setVisibility(View.GONE);
            modeBorders[0].setVisibility(View.INVISIBLE);
            modeBorders[1].setVisibility(View.INVISIBLE);
        }
    } else {
        // 其他模式只顯示對應容器
        for (int i = 2; i < modeSelected.length; i++) {
            if (i == index) {
                modeContainers[i].setVisibility(View.VISIBLE);
                modeBorders[i].setVisibility(View.VISIBLE);
            } else {
                modeContainers[i].setVisibility(View.GONE);
                modeBorders[i].setVisibility(View.INVISIBLE);
            }
        }
        modeContainers[0].setVisibility(View.GONE);
        modeBorders[0].setVisibility(View.INVISIBLE);
        modeBorders[1].setVisibility(View.INVISIBLE);

    }
}


    // --------------------
    // Interfaces
    // --------------------
    public interface OnModeSelectedListener {
        /**
         * Receives the resultCode passed to newInstance when the user presses OK.
         */
        void onSceneConfirmed(int id);
    }

}
