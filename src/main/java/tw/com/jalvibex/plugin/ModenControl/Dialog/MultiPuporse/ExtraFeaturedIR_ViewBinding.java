/*
 * Fills the view fields of an ExtraFeaturedIR target from an already inflated view tree, in the
 * ButterKnife binding style. The single constructor looks up each resource id under the given
 * root, checks the view's class where one is passed, and writes the result straight into the
 * matching target field, so those fields need at least package access. Lookups run top to bottom.
 * The first missing or wrongly typed view throws an IllegalStateException, which leaves the fields
 * before it set and the fields after it untouched. unbind does nothing, so the target keeps every
 * reference after unbinding.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

/**
 * Implements Unbinder so a caller can keep this object and call unbind later, but all the work
 * happens in the constructor and the instance stores no state of its own.
 */
public class ExtraFeaturedIR_ViewBinding implements Unbinder {
    /**
     * Precondition: view must be the root, or an ancestor, of a hierarchy holding every id below,
     * since each lookup searches view and its descendants. The quoted string passed with each id
     * only labels the field in the exception message, so a wrong id fails here at bind time
     * instead of later as a NullPointerException.
     */
    public ExtraFeaturedIR_ViewBinding(ExtraFeaturedIR ir, View view) {
        // findRequiredViewAsType both finds and casts. If ok_btn exists but is not an ImageButton,
        // the cast failure is rethrown as an IllegalStateException naming 'okBtn'.
        ir.okBtn = Utils.findRequiredViewAsType(view, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
        // The four containers are bound as LinearLayout. Changing any of them to another layout
        // class in the XML breaks binding here unless the class argument changes as well.
        ir.tv_stb_container = Utils.findRequiredViewAsType(view, R.id.tv_stb_container, "field 'tv_stb_container'", LinearLayout.class);
        ir.fan_container = Utils.findRequiredViewAsType(view, R.id.fan_container, "field 'fan_container'", LinearLayout.class);
        ir.ac_container = Utils.findRequiredViewAsType(view, R.id.ac_container, "field 'ac_container'", LinearLayout.class);
        ir.projector_container = Utils.findRequiredViewAsType(view, R.id.projector_container, "field 'projector_container'", LinearLayout.class);
        // The five mode buttons and the tv_stb selection button are all ImageButton. Each mode
        // button has a matching border view bound just below it.
        ir.tv_stb_selection_btn = Utils.findRequiredViewAsType(view, R.id.tv_stb_selection_btn, "field 'tv_stb_selection_btn'", ImageButton.class);
        ir.ir_tv_mode_btn = Utils.findRequiredViewAsType(view, R.id.ir_tv_mode_btn, "field 'ir_tv_mode_btn'", ImageButton.class);
        ir.ir_stb_mode_btn = Utils.findRequiredViewAsType(view, R.id.ir_stb_mode_btn, "field 'ir_stb_mode_btn'", ImageButton.class);
        ir.ir_fan_mode_btn = Utils.findRequiredViewAsType(view, R.id.ir_fan_mode_btn, "field 'ir_fan_mode_btn'", ImageButton.class);
        ir.ir_ac_mode_btn = Utils.findRequiredViewAsType(view, R.id.ir_ac_mode_btn, "field 'ir_ac_mode_btn'", ImageButton.class);
        ir.ir_projector_mode_btn = Utils.findRequiredViewAsType(view, R.id.ir_projector_mode_btn, "field 'ir_projector_mode_btn'", ImageButton.class);
        // The borders use findRequiredView with no class argument, so any View passes and only
        // presence is checked. Because the result is a plain View, the target field's type must
        // accept a View.
        ir.ir_tv_mode_btn_border = Utils.findRequiredView(view, R.id.ir_tv_mode_btn_border, "field 'ir_tv_mode_btn_border'");
        ir.ir_stb_mode_btn_border = Utils.findRequiredView(view, R.id.ir_stb_mode_btn_border, "field 'ir_stb_mode_btn_border'");
        ir.ir_fan_mode_btn_border = Utils.findRequiredView(view, R.id.ir_fan_mode_btn_border, "field 'ir_fan_mode_btn_border'");
        ir.ir_ac_mode_btn_border = Utils.findRequiredView(view, R.id.ir_ac_mode_btn_border, "field 'ir_ac_mode_btn_border'");
        ir.ir_projector_mode_btn_border = Utils.findRequiredView(view, R.id.ir_projector_mode_btn_border, "field 'ir_projector_mode_btn_border'");
        // view_tv is also bound as a plain View, so, like the borders, its layout type can change
        // without affecting this line.
        ir.view_tv = Utils.findRequiredView(view, R.id.view_tv, "field 'view_tv'");
        ir.stb_power = Utils.findRequiredViewAsType(view, R.id.stb_power, "field 'stb_power'", ImageView.class);
        ir.stb_info = Utils.findRequiredViewAsType(view, R.id.stb_info, "field 'stb_info'", ImageView.class);
        ir.stb_option3 = Utils.findRequiredViewAsType(view, R.id.stb_option3, "field 'stb_option3'", ImageView.class);
        ir.stb_mute = Utils.findRequiredViewAsType(view, R.id.stb_mute, "field 'stb_mute'", ImageView.class);
        // From here on, field names and ids diverge: back, home and menu read tv_back, tv_home and
        // tv_menu. Renaming an id means editing the id argument, not the field name or the quoted
        // label.
        ir.back = Utils.findRequiredViewAsType(view, R.id.tv_back, "field 'back'", ImageView.class);
        ir.home = Utils.findRequiredViewAsType(view, R.id.tv_home, "field 'home'", ImageView.class);
        ir.menu = Utils.findRequiredViewAsType(view, R.id.tv_menu, "field 'menu'", ImageView.class);
        ir.tv_circle = Utils.findRequiredViewAsType(view, R.id.tv_circle, "field 'tv_circle'", ImageView.class);
        // The ten digit keys map one to one, from num_0 reading tv_num_0 through num_9 reading
        // tv_num_9.
        ir.num_0 = Utils.findRequiredViewAsType(view, R.id.tv_num_0, "field 'num_0'", ImageView.class);
        ir.num_1 = Utils.findRequiredViewAsType(view, R.id.tv_num_1, "field 'num_1'", ImageView.class);
        ir.num_2 = Utils.findRequiredViewAsType(view, R.id.tv_num_2, "field 'num_2'", ImageView.class);
        ir.num_3 = Utils.findRequiredViewAsType(view, R.id.tv_num_3, "field 'num_3'", ImageView.class);
        ir.num_4 = Utils.findRequiredViewAsType(view, R.id.tv_num_4, "field 'num_4'", ImageView.class);
        ir.num_5 = Utils.findRequiredViewAsType(view, R.id.tv_num_5, "field 'num_5'", ImageView.class);
        ir.num_6 = Utils.findRequiredViewAsType(view, R.id.tv_num_6, "field 'num_6'", ImageView.class);
        ir.num_7 = Utils.findRequiredViewAsType(view, R.id.tv_num_7, "field 'num_7'", ImageView.class);
        ir.num_8 = Utils.findRequiredViewAsType(view, R.id.tv_num_8, "field 'num_8'", ImageView.class);
        ir.num_9 = Utils.findRequiredViewAsType(view, R.id.tv_num_9, "field 'num_9'", ImageView.class);
        // option_l reads tv_num_double and option_r reads tv_num_enter. These are the only fields
        // in the digit group whose names do not mirror their ids.
        ir.option_l = Utils.findRequiredViewAsType(view, R.id.tv_num_double, "field 'option_l'", ImageView.class);
        ir.option_r = Utils.findRequiredViewAsType(view, R.id.tv_num_enter, "field 'option_r'", ImageView.class);
        // Both dummy spaces are required even though they are bound as plain View, so removing
        // either from the layout makes binding throw.
        ir.tv_dummy_space0 = Utils.findRequiredView(view, R.id.tv_dummy_space0, "field 'tv_dummy_space0'");
        ir.tv_dummy_space1 = Utils.findRequiredView(view, R.id.tv_dummy_space1, "field 'tv_dummy_space1'");
        // Directional keys: right, left, up and down read tv_right, tv_left, tv_up and tv_down.
        ir.right = Utils.findRequiredViewAsType(view, R.id.tv_right, "field 'right'", ImageView.class);
        ir.left = Utils.findRequiredViewAsType(view, R.id.tv_left, "field 'left'", ImageView.class);
        ir.up = Utils.findRequiredViewAsType(view, R.id.tv_up, "field 'up'", ImageView.class);
        ir.down = Utils.findRequiredViewAsType(view, R.id.tv_down, "field 'down'", ImageView.class);
        // Channel up and channel down each come as three separate ImageViews with suffixes 1, 2
        // and 3, so the layout must define all six ids.
        ir.ch_up1 = Utils.findRequiredViewAsType(view, R.id.tv_ch_up1, "field 'ch_up1'", ImageView.class);
        ir.ch_up2 = Utils.findRequiredViewAsType(view, R.id.tv_ch_up2, "field 'ch_up2'", ImageView.class);
        ir.ch_up3 = Utils.findRequiredViewAsType(view, R.id.tv_ch_up3, "field 'ch_up3'", ImageView.class);
        ir.ch_down1 = Utils.findRequiredViewAsType(view, R.id.tv_ch_down1, "field 'ch_down1'", ImageView.class);
        ir.ch_down2 = Utils.findRequiredViewAsType(view, R.id.tv_ch_down2, "field 'ch_down2'", ImageView.class);
        ir.ch_down3 = Utils.findRequiredViewAsType(view, R.id.tv_ch_down3, "field 'ch_down3'", ImageView.class);
        // Volume keys follow the same three-per-direction pattern as the channel keys, which makes
        // six more required ids.
        ir.vol_up1 = Utils.findRequiredViewAsType(view, R.id.tv_vol_up1, "field 'vol_up1'", ImageView.class);
        ir.vol_up2 = Utils.findRequiredViewAsType(view, R.id.tv_vol_up2, "field 'vol_up2'", ImageView.class);
        ir.vol_up3 = Utils.findRequiredViewAsType(view, R.id.tv_vol_up3, "field 'vol_up3'", ImageView.class);
        ir.vol_down1 = Utils.findRequiredViewAsType(view, R.id.tv_vol_down1, "field 'vol_down1'", ImageView.class);
        ir.vol_down2 = Utils.findRequiredViewAsType(view, R.id.tv_vol_down2, "field 'vol_down2'", ImageView.class);
        ir.vol_down3 = Utils.findRequiredViewAsType(view, R.id.tv_vol_down3, "field 'vol_down3'", ImageView.class);
        ir.ok = Utils.findRequiredViewAsType(view, R.id.tv_ok, "field 'ok'", ImageView.class);
        // tv_combo is the only ConstraintLayout in this binding. Switching it to another ViewGroup
        // class in the layout would fail the cast.
        ir.tv_combo = Utils.findRequiredViewAsType(view, R.id.tv_combo, "field 'tv_combo'", ConstraintLayout.class);
        // The stb_tv_ controls have ids distinct from tv_power, tv_source and the others just
        // below, so both sets must be present.
        ir.stb_tv_power = Utils.findRequiredViewAsType(view, R.id.stb_tv_power, "field 'stb_tv_power'", ImageView.class);
        ir.stb_tv_source = Utils.findRequiredViewAsType(view, R.id.stb_tv_source, "field 'stb_tv_source'", ImageView.class);
        ir.stb_tv_vol_up = Utils.findRequiredViewAsType(view, R.id.stb_tv_vol_up, "field 'stb_tv_vol_up'", ImageView.class);
        ir.stb_tv_vol_down = Utils.findRequiredViewAsType(view, R.id.stb_tv_vol_down, "field 'stb_tv_vol_down'", ImageView.class);
        ir.tv_power = Utils.findRequiredViewAsType(view, R.id.tv_power, "field 'tv_power'", ImageView.class);
        ir.tv_source = Utils.findRequiredViewAsType(view, R.id.tv_source, "field 'tv_source'", ImageView.class);
        ir.tv_setting = Utils.findRequiredViewAsType(view, R.id.tv_setting, "field 'tv_setting'", ImageView.class);
        ir.tv_mute = Utils.findRequiredViewAsType(view, R.id.tv_mute, "field 'tv_mute'", ImageView.class);
        // The two title views are checked for presence only, like the other plain View bindings.
        ir.view_tv_title = Utils.findRequiredView(view, R.id.view_tv_title, "field 'view_tv_title'");
        ir.view_stb_title = Utils.findRequiredView(view, R.id.view_stb_title, "field 'view_stb_title'");
        // Projector group: fifteen ImageViews from power through the four direction keys.
        // projector_direction_ok_bg is bound as an ImageView exactly like the buttons.
        ir.projector_power_btn = Utils.findRequiredViewAsType(view, R.id.projector_power_btn, "field 'projector_power_btn'", ImageView.class);
        ir.projector_search_btn = Utils.findRequiredViewAsType(view, R.id.projector_search_btn, "field 'projector_search_btn'", ImageView.class);
        ir.projector_pc_btn = Utils.findRequiredViewAsType(view, R.id.projector_pc_btn, "field 'projector_pc_btn'", ImageView.class);
        ir.projector_video_btn = Utils.findRequiredViewAsType(view, R.id.projector_video_btn, "field 'projector_video_btn'", ImageView.class);
        ir.projector_usb_btn = Utils.findRequiredViewAsType(view, R.id.projector_usb_btn, "field 'projector_usb_btn'", ImageView.class);
        ir.projector_lan_btn = Utils.findRequiredViewAsType(view, R.id.projector_lan_btn, "field 'projector_lan_btn'", ImageView.class);
        ir.projector_home_btn = Utils.findRequiredViewAsType(view, R.id.projector_home_btn, "field 'projector_home_btn'", ImageView.class);
        ir.projector_ok_btn = Utils.findRequiredViewAsType(view, R.id.projector_ok_btn, "field 'projector_ok_btn'", ImageView.class);
        ir.projector_menu_btn = Utils.findRequiredViewAsType(view, R.id.projector_menu_btn, "field 'projector_menu_btn'", ImageView.class);
        ir.projector_back_btn = Utils.findRequiredViewAsType(view, R.id.projector_back_btn, "field 'projector_back_btn'", ImageView.class);
        ir.projector_direction_ok_bg = Utils.findRequiredViewAsType(view, R.id.projector_direction_ok_bg, "field 'projector_direction_ok_bg'", ImageView.class);
        ir.projector_up_btn = Utils.findRequiredViewAsType(view, R.id.projector_up_btn, "field 'projector_up_btn'", ImageView.class);
        ir.projector_down_btn = Utils.findRequiredViewAsType(view, R.id.projector_down_btn, "field 'projector_down_btn'", ImageView.class);
        ir.projector_left_btn = Utils.findRequiredViewAsType(view, R.id.projector_left_btn, "field 'projector_left_btn'", ImageView.class);
        ir.projector_right_btn = Utils.findRequiredViewAsType(view, R.id.projector_right_btn, "field 'projector_right_btn'", ImageView.class);
        // The AC group runs from ir_ac_dummy4 to ir_ac_sleep. Icons and buttons are bound the same
        // way, as ImageView, so nothing here tells display views apart from pressable ones.
        ir.ir_ac_dummy4 = Utils.findRequiredViewAsType(view, R.id.ir_ac_dummy4, "field 'ir_ac_dummy4'", ImageView.class);
        ir.ir_ac_home_temperature_icon = Utils.findRequiredViewAsType(view, R.id.ir_ac_home_temperature_icon, "field 'ir_ac_home_temperature_icon'", ImageView.class);
        ir.ir_ac_home_water_icon = Utils.findRequiredViewAsType(view, R.id.ir_ac_home_water_icon, "field 'ir_ac_home_water_icon'", ImageView.class);
        ir.ir_ac_fan_speed_icon = Utils.findRequiredViewAsType(view, R.id.ir_ac_fan_speed_icon, "field 'ir_ac_fan_speed_icon'", ImageView.class);
        ir.ir_ac_power_btn = Utils.findRequiredViewAsType(view, R.id.ir_ac_power_btn, "field 'ir_ac_power_btn'", ImageView.class);
        ir.ir_ac_warning_icon = Utils.findRequiredViewAsType(view, R.id.ir_ac_warning_icon, "field 'ir_ac_warning_icon'", ImageView.class);
        ir.ir_ac_temp_down = Utils.findRequiredViewAsType(view, R.id.ir_ac_temp_down, "field 'ir_ac_temp_down'", ImageView.class);
        ir.ir_ac_operation = Utils.findRequiredViewAsType(view, R.id.ir_ac_operation, "field 'ir_ac_operation'", ImageView.class);
        ir.ir_ac_temp_up = Utils.findRequiredViewAsType(view, R.id.ir_ac_temp_up, "field 'ir_ac_temp_up'", ImageView.class);
        ir.ir_ac_fan_speed = Utils.findRequiredViewAsType(view, R.id.ir_ac_fan_speed, "field 'ir_ac_fan_speed'", ImageView.class);
        ir.ir_ac_swing_vertical = Utils.findRequiredViewAsType(view, R.id.ir_ac_swing_vertical, "field 'ir_ac_swing_vertical'", ImageView.class);
        ir.ir_ac_water = Utils.findRequiredViewAsType(view, R.id.ir_ac_water, "field 'ir_ac_water'", ImageView.class);
        ir.ir_ac_mode = Utils.findRequiredViewAsType(view, R.id.ir_ac_mode, "field 'ir_ac_mode'", ImageView.class);
        ir.ir_ac_swing_horizontal = Utils.findRequiredViewAsType(view, R.id.ir_ac_swing_horizontal, "field 'ir_ac_swing_horizontal'", ImageView.class);
        ir.ir_ac_sleep = Utils.findRequiredViewAsType(view, R.id.ir_ac_sleep, "field 'ir_ac_sleep'", ImageView.class);
        // The fan group comes last, and ir_fan_swing is the final lookup. The constructor returns
        // normally only after every binding above it has succeeded.
        ir.ir_fan_power_btn = Utils.findRequiredViewAsType(view, R.id.ir_fan_power_btn, "field 'ir_fan_power_btn'", ImageView.class);
        ir.ir_fan_speed_down = Utils.findRequiredViewAsType(view, R.id.ir_fan_speed_down, "field 'ir_fan_speed_down'", ImageView.class);
        ir.ir_fan_speed_up = Utils.findRequiredViewAsType(view, R.id.ir_fan_speed_up, "field 'ir_fan_speed_up'", ImageView.class);
        ir.ir_fan_timer_off = Utils.findRequiredViewAsType(view, R.id.ir_fan_timer_off, "field 'ir_fan_timer_off'", ImageView.class);
        ir.ir_fan_timer_on = Utils.findRequiredViewAsType(view, R.id.ir_fan_timer_on, "field 'ir_fan_timer_on'", ImageView.class);
        ir.ir_fan_mode = Utils.findRequiredViewAsType(view, R.id.ir_fan_mode, "field 'ir_fan_mode'", ImageView.class);
        ir.ir_fan_swing = Utils.findRequiredViewAsType(view, R.id.ir_fan_swing, "field 'ir_fan_swing'", ImageView.class);
    }

    /**
     * Has no effect however often it is called. Releasing the view references is left to the
     * target.
     */
    @Override
    public void unbind() {
        // Views stay assigned to the target.
    }
}
