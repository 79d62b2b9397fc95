/*
 * Connects an ExtraFeaturedTV instance to the widgets of an already inflated view hierarchy. It
 * looks up each resource id under one root view and stores the result in a matching field of the
 * target. All of this happens once, inside the constructor, in the listed order, so the target's
 * fields hold views only after the binding has been constructed. Every lookup is required, so the
 * layout behind source must contain each id named here with a compatible widget class, or
 * construction fails partway through. The Unbinder side of the class keeps no state of its own.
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
 * Declares no fields, so the only lasting effect of creating an instance is the view references
 * written into the target; a caller that discards the instance still keeps every bound view.
 */
public class ExtraFeaturedTV_ViewBinding implements Unbinder {
    /**
     * Both arguments are dereferenced on every line, so neither may be null, and source must be
     * the root whose subtree holds all the ids below. The target fields are written directly, so
     * they must stay visible from this package and must not be final.
     */
    public ExtraFeaturedTV_ViewBinding(ExtraFeaturedTV target, View source) {
        // Each required lookup searches source by id. Through ButterKnife, it throws an
        // IllegalStateException that quotes the field description when the id is absent or the
        // view cannot be cast to the given class. Because the assignments run top to bottom, a
        // failure here leaves this field and every later field of target unassigned.
        target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
        // The four device containers are bound as LinearLayout, so changing any of them to another
        // layout class in the XML would break binding at runtime rather than at compile time.
        target.tv_stb_container = Utils.findRequiredViewAsType(source, R.id.tv_stb_container, "field 'tv_stb_container'", LinearLayout.class);
        target.fan_container = Utils.findRequiredViewAsType(source, R.id.fan_container, "field 'fan_container'", LinearLayout.class);
        target.ac_container = Utils.findRequiredViewAsType(source, R.id.ac_container, "field 'ac_container'", LinearLayout.class);
        target.projector_container = Utils.findRequiredViewAsType(source, R.id.projector_container, "field 'projector_container'", LinearLayout.class);
        // The mode-selection buttons are bound as ImageButton, while most controls further down
        // are ImageView; the class passed in must be the widget's declared class or one of its
        // supertypes.
        target.tv_stb_selection_btn = Utils.findRequiredViewAsType(source, R.id.tv_stb_selection_btn, "field 'tv_stb_selection_btn'", ImageButton.class);
        target.ir_tv_mode_btn = Utils.findRequiredViewAsType(source, R.id.ir_tv_mode_btn, "field 'ir_tv_mode_btn'", ImageButton.class);
        target.ir_stb_mode_btn = Utils.findRequiredViewAsType(source, R.id.ir_stb_mode_btn, "field 'ir_stb_mode_btn'", ImageButton.class);
        target.ir_fan_mode_btn = Utils.findRequiredViewAsType(source, R.id.ir_fan_mode_btn, "field 'ir_fan_mode_btn'", ImageButton.class);
        target.ir_ac_mode_btn = Utils.findRequiredViewAsType(source, R.id.ir_ac_mode_btn, "field 'ir_ac_mode_btn'", ImageButton.class);
        target.ir_projector_mode_btn = Utils.findRequiredViewAsType(source, R.id.ir_projector_mode_btn, "field 'ir_projector_mode_btn'", ImageButton.class);
        // Bound without a type, so the field receives a plain View and any widget class is
        // accepted for this id; only its presence is checked.
        target.view_tv = Utils.findRequiredView(source, R.id.view_tv, "field 'view_tv'");
        target.stb_power = Utils.findRequiredViewAsType(source, R.id.stb_power, "field 'stb_power'", ImageView.class);
        target.stb_info = Utils.findRequiredViewAsType(source, R.id.stb_info, "field 'stb_info'", ImageView.class);
        target.stb_option3 = Utils.findRequiredViewAsType(source, R.id.stb_option3, "field 'stb_option3'", ImageView.class);
        target.stb_mute = Utils.findRequiredViewAsType(source, R.id.stb_mute, "field 'stb_mute'", ImageView.class);
        // From here on, several field names drop the tv_ prefix of their ids, so field back reads
        // id tv_back. The quoted description uses the field name, so an error message names back
        // rather than tv_back.
        target.back = Utils.findRequiredViewAsType(source, R.id.tv_back, "field 'back'", ImageView.class);
        target.home = Utils.findRequiredViewAsType(source, R.id.tv_home, "field 'home'", ImageView.class);
        target.menu = Utils.findRequiredViewAsType(source, R.id.tv_menu, "field 'menu'", ImageView.class);
        target.tv_circle = Utils.findRequiredViewAsType(source, R.id.tv_circle, "field 'tv_circle'", ImageView.class);
        target.num_0 = Utils.findRequiredViewAsType(source, R.id.tv_num_0, "field 'num_0'", ImageView.class);
        target.num_1 = Utils.findRequiredViewAsType(source, R.id.tv_num_1, "field 'num_1'", ImageView.class);
        target.num_2 = Utils.findRequiredViewAsType(source, R.id.tv_num_2, "field 'num_2'", ImageView.class);
        target.num_3 = Utils.findRequiredViewAsType(source, R.id.tv_num_3, "field 'num_3'", ImageView.class);
        target.num_4 = Utils.findRequiredViewAsType(source, R.id.tv_num_4, "field 'num_4'", ImageView.class);
        target.num_5 = Utils.findRequiredViewAsType(source, R.id.tv_num_5, "field 'num_5'", ImageView.class);
        target.num_6 = Utils.findRequiredViewAsType(source, R.id.tv_num_6, "field 'num_6'", ImageView.class);
        target.num_7 = Utils.findRequiredViewAsType(source, R.id.tv_num_7, "field 'num_7'", ImageView.class);
        target.num_8 = Utils.findRequiredViewAsType(source, R.id.tv_num_8, "field 'num_8'", ImageView.class);
        target.num_9 = Utils.findRequiredViewAsType(source, R.id.tv_num_9, "field 'num_9'", ImageView.class);
        // These two fields do not mirror their ids: option_l is filled from tv_num_double and
        // option_r from tv_num_enter. Renaming either id therefore means editing this pair, not
        // just looking for a field with the same name.
        target.option_l = Utils.findRequiredViewAsType(source, R.id.tv_num_double, "field 'option_l'", ImageView.class);
        target.option_r = Utils.findRequiredViewAsType(source, R.id.tv_num_enter, "field 'option_r'", ImageView.class);
        // The two spacer views, like view_tv, use the untyped lookup and accept any View subclass,
        // so the layout may declare them with whatever class it likes.
        target.tv_dummy_space0 = Utils.findRequiredView(source, R.id.tv_dummy_space0, "field 'tv_dummy_space0'");
        target.tv_dummy_space1 = Utils.findRequiredView(source, R.id.tv_dummy_space1, "field 'tv_dummy_space1'");
        target.right = Utils.findRequiredViewAsType(source, R.id.tv_right, "field 'right'", ImageView.class);
        target.left = Utils.findRequiredViewAsType(source, R.id.tv_left, "field 'left'", ImageView.class);
        target.up = Utils.findRequiredViewAsType(source, R.id.tv_up, "field 'up'", ImageView.class);
        target.down = Utils.findRequiredViewAsType(source, R.id.tv_down, "field 'down'", ImageView.class);
        // Channel and volume controls each bind three separate ids per direction, suffixed 1 to 3.
        // That makes twelve required ImageView lookups in total, and every one of them must be
        // present in the layout.
        target.ch_up1 = Utils.findRequiredViewAsType(source, R.id.tv_ch_up1, "field 'ch_up1'", ImageView.class);
        target.ch_up2 = Utils.findRequiredViewAsType(source, R.id.tv_ch_up2, "field 'ch_up2'", ImageView.class);
        target.ch_up3 = Utils.findRequiredViewAsType(source, R.id.tv_ch_up3, "field 'ch_up3'", ImageView.class);
        target.ch_down1 = Utils.findRequiredViewAsType(source, R.id.tv_ch_down1, "field 'ch_down1'", ImageView.class);
        target.ch_down2 = Utils.findRequiredViewAsType(source, R.id.tv_ch_down2, "field 'ch_down2'", ImageView.class);
        target.ch_down3 = Utils.findRequiredViewAsType(source, R.id.tv_ch_down3, "field 'ch_down3'", ImageView.class);
        target.vol_up1 = Utils.findRequiredViewAsType(source, R.id.tv_vol_up1, "field 'vol_up1'", ImageView.class);
        target.vol_up2 = Utils.findRequiredViewAsType(source, R.id.tv_vol_up2, "field 'vol_up2'", ImageView.class);
        target.vol_up3 = Utils.findRequiredViewAsType(source, R.id.tv_vol_up3, "field 'vol_up3'", ImageView.class);
        target.vol_down1 = Utils.findRequiredViewAsType(source, R.id.tv_vol_down1, "field 'vol_down1'", ImageView.class);
        target.vol_down2 = Utils.findRequiredViewAsType(source, R.id.tv_vol_down2, "field 'vol_down2'", ImageView.class);
        target.vol_down3 = Utils.findRequiredViewAsType(source, R.id.tv_vol_down3, "field 'vol_down3'", ImageView.class);
        target.ok = Utils.findRequiredViewAsType(source, R.id.tv_ok, "field 'ok'", ImageView.class);
        // tv_combo is the only field bound as ConstraintLayout, so the layout must declare it with
        // that class or a subclass of it.
        target.tv_combo = Utils.findRequiredViewAsType(source, R.id.tv_combo, "field 'tv_combo'", ConstraintLayout.class);
        target.stb_tv_power = Utils.findRequiredViewAsType(source, R.id.stb_tv_power, "field 'stb_tv_power'", ImageView.class);
        target.stb_tv_source = Utils.findRequiredViewAsType(source, R.id.stb_tv_source, "field 'stb_tv_source'", ImageView.class);
        target.stb_tv_vol_up = Utils.findRequiredViewAsType(source, R.id.stb_tv_vol_up, "field 'stb_tv_vol_up'", ImageView.class);
        target.stb_tv_vol_down = Utils.findRequiredViewAsType(source, R.id.stb_tv_vol_down, "field 'stb_tv_vol_down'", ImageView.class);
        target.tv_power = Utils.findRequiredViewAsType(source, R.id.tv_power, "field 'tv_power'", ImageView.class);
        target.tv_source = Utils.findRequiredViewAsType(source, R.id.tv_source, "field 'tv_source'", ImageView.class);
        target.tv_setting = Utils.findRequiredViewAsType(source, R.id.tv_setting, "field 'tv_setting'", ImageView.class);
        target.tv_mute = Utils.findRequiredViewAsType(source, R.id.tv_mute, "field 'tv_mute'", ImageView.class);
        // Both title views use the untyped lookup, so their class in the layout can change freely
        // as long as the ids remain.
        target.view_tv_title = Utils.findRequiredView(source, R.id.view_tv_title, "field 'view_tv_title'");
        target.view_stb_title = Utils.findRequiredView(source, R.id.view_stb_title, "field 'view_stb_title'");
        // Every projector control is looked up as an ImageView, including the direction pad and
        // its background image further down.
        target.projector_power_btn = Utils.findRequiredViewAsType(source, R.id.projector_power_btn, "field 'projector_power_btn'", ImageView.class);
        target.projector_search_btn = Utils.findRequiredViewAsType(source, R.id.projector_search_btn, "field 'projector_search_btn'", ImageView.class);
        target.projector_pc_btn = Utils.findRequiredViewAsType(source, R.id.projector_pc_btn, "field 'projector_pc_btn'", ImageView.class);
        target.projector_video_btn = Utils.findRequiredViewAsType(source, R.id.projector_video_btn, "field 'projector_video_btn'", ImageView.class);
        target.projector_usb_btn = Utils.findRequiredViewAsType(source, R.id.projector_usb_btn, "field 'projector_usb_btn'", ImageView.class);
        target.projector_lan_btn = Utils.findRequiredViewAsType(source, R.id.projector_lan_btn, "field 'projector_lan_btn'", ImageView.class);
        target.projector_home_btn = Utils.findRequiredViewAsType(source, R.id.projector_home_btn, "field 'projector_home_btn'", ImageView.class);
        target.projector_ok_btn = Utils.findRequiredViewAsType(source, R.id.projector_ok_btn, "field 'projector_ok_btn'", ImageView.class);
        target.projector_menu_btn = Utils.findRequiredViewAsType(source, R.id.projector_menu_btn, "field 'projector_menu_btn'", ImageView.class);
        target.projector_back_btn = Utils.findRequiredViewAsType(source, R.id.projector_back_btn, "field 'projector_back_btn'", ImageView.class);
        target.projector_direction_ok_bg = Utils.findRequiredViewAsType(source, R.id.projector_direction_ok_bg, "field 'projector_direction_ok_bg'", ImageView.class);
        target.projector_up_btn = Utils.findRequiredViewAsType(source, R.id.projector_up_btn, "field 'projector_up_btn'", ImageView.class);
        target.projector_down_btn = Utils.findRequiredViewAsType(source, R.id.projector_down_btn, "field 'projector_down_btn'", ImageView.class);
        target.projector_left_btn = Utils.findRequiredViewAsType(source, R.id.projector_left_btn, "field 'projector_left_btn'", ImageView.class);
        target.projector_right_btn = Utils.findRequiredViewAsType(source, R.id.projector_right_btn, "field 'projector_right_btn'", ImageView.class);
        // The AC group mixes controls and status icons, yet all of them are required ImageView
        // lookups, so each icon id must exist in the layout just as the buttons do.
        target.ac_temperature_control = Utils.findRequiredViewAsType(source, R.id.ac_temperature_control, "field 'ac_temperature_control'", ImageView.class);
        target.ac_fanSpeed_control = Utils.findRequiredViewAsType(source, R.id.ac_fanSpeed_control, "field 'ac_fanSpeed_control'", ImageView.class);
        target.ac_temperature_up = Utils.findRequiredViewAsType(source, R.id.ac_temperature_up, "field 'ac_temperature_up'", ImageView.class);
        target.ac_temperature_down = Utils.findRequiredViewAsType(source, R.id.ac_temperature_down, "field 'ac_temperature_down'", ImageView.class);
        target.ac_fan_speed_up = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_up, "field 'ac_fan_speed_up'", ImageView.class);
        target.ac_fan_speed_down = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_down, "field 'ac_fan_speed_down'", ImageView.class);
        target.ac_fan_swing_horizontal = Utils.findRequiredViewAsType(source, R.id.ac_fan_swing_horizontal, "field 'ac_fan_swing_horizontal'", ImageView.class);
        target.ac_fan_swing_vertical = Utils.findRequiredViewAsType(source, R.id.ac_fan_swing_vertical, "field 'ac_fan_swing_vertical'", ImageView.class);
        target.ac_home_temperature_icon = Utils.findRequiredViewAsType(source, R.id.ac_home_temperature_icon, "field 'ac_home_temperature_icon'", ImageView.class);
        target.ac_home_water_icon = Utils.findRequiredViewAsType(source, R.id.ac_home_water_icon, "field 'ac_home_water_icon'", ImageView.class);
        target.ac_fan_speed_icon = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_icon, "field 'ac_fan_speed_icon'", ImageView.class);
        target.ac_auto_mode = Utils.findRequiredViewAsType(source, R.id.ac_auto_mode, "field 'ac_auto_mode'", ImageView.class);
        target.ac_cold_mode = Utils.findRequiredViewAsType(source, R.id.ac_cold_mode, "field 'ac_cold_mode'", ImageView.class);
        target.ac_warm_mode = Utils.findRequiredViewAsType(source, R.id.ac_warm_mode, "field 'ac_warm_mode'", ImageView.class);
        target.ac_wind_mode = Utils.findRequiredViewAsType(source, R.id.ac_wind_mode, "field 'ac_wind_mode'", ImageView.class);
        target.ac_water_mode = Utils.findRequiredViewAsType(source, R.id.ac_water_mode, "field 'ac_water_mode'", ImageView.class);
        target.ac_sleep_mode = Utils.findRequiredViewAsType(source, R.id.ac_sleep_mode, "field 'ac_sleep_mode'", ImageView.class);
        // As the last lookup, this is the final point at which construction can fail; once it
        // returns, every field assigned above holds a non-null view of the expected class.
        target.ac_warning_icon = Utils.findRequiredViewAsType(source, R.id.ac_warning_icon, "field 'ac_warning_icon'", ImageView.class);
    }

  /**
   * Required by Unbinder but left empty, so calling it detaches nothing and the target's fields
   * keep referring to their views.
   */
  @Override
  public void unbind() {
  }
}
