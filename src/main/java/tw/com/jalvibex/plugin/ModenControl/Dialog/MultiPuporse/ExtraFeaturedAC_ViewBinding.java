/*
 * Looks up every widget of an air-conditioner control layout inside an already inflated root view
 * and stores each one straight into a field of an ExtraFeaturedAC instance. That instance can then
 * read and update its buttons, mode icons, warning code and temperature, humidity and fan readouts
 * without calling findViewById itself. All the work happens in the constructor, in one
 * top-to-bottom pass. The unbind method has an empty body, so the references stay in place after
 * it is called.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

/**
 * The constructor writes the target's fields directly, so those fields must stay visible within
 * this package; making one private breaks compilation of this class.
 */
public class ExtraFeaturedAC_ViewBinding implements Unbinder {
  /**
   * Butterknife's findRequired helpers throw IllegalStateException when an id is not found under
   * source, and the quoted third argument appears in the message. A failure stops the constructor,
   * so every field below the missing id stays unassigned. findRequiredViewAsType also casts the
   * found view, so a layout element of an incompatible class fails on its own line.
   */
  public ExtraFeaturedAC_ViewBinding(ExtraFeaturedAC target, View source) {
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
    target.lock_setting_btn = Utils.findRequiredViewAsType(source, R.id.lock_setting_btn, "field 'lock_setting_btn'", ImageButton.class);
    // view_ac and toastView are fetched as plain View with no cast, so any widget type under these
    // ids is accepted.
    target.view_ac = Utils.findRequiredView(source, R.id.view_ac, "field 'view_ac'");
    target.toastView = Utils.findRequiredView(source, R.id.toastView, "field 'toastView'");
    target.ac_temperature_control = Utils.findRequiredViewAsType(source, R.id.ac_temperature_control, "field 'ac_temperature_control'", ImageView.class);
    target.ac_fanSpeed_control = Utils.findRequiredViewAsType(source, R.id.ac_fanSpeed_control, "field 'ac_fanSpeed_control'", ImageView.class);
    target.ac_temperature_up = Utils.findRequiredViewAsType(source, R.id.ac_temperature_up, "field 'ac_temperature_up'", ImageView.class);
    target.ac_temperature_down = Utils.findRequiredViewAsType(source, R.id.ac_temperature_down, "field 'ac_temperature_down'", ImageView.class);
    target.ac_fan_speed_up = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_up, "field 'ac_fan_speed_up'", ImageView.class);
    target.ac_fan_speed_down = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_down, "field 'ac_fan_speed_down'", ImageView.class);
    target.ac_fan_swing_horizontal = Utils.findRequiredViewAsType(source, R.id.ac_fan_swing_horizontal, "field 'ac_fan_swing_horizontal'", ImageView.class);
    target.ac_fan_swing_vertical = Utils.findRequiredViewAsType(source, R.id.ac_fan_swing_vertical, "field 'ac_fan_swing_vertical'", ImageView.class);
    target.ac_temperature_view = Utils.findRequiredViewAsType(source, R.id.ac_temperature_view, "field 'ac_temperature_view'", TextView.class);
    target.ac_temperature_mark_view = Utils.findRequiredViewAsType(source, R.id.ac_temperature_mark_view, "field 'ac_temperature_mark_view'", TextView.class);
    target.ac_home_temperature_icon = Utils.findRequiredViewAsType(source, R.id.ac_home_temperature_icon, "field 'ac_home_temperature_icon'", ImageView.class);
    target.ac_home_water_icon = Utils.findRequiredViewAsType(source, R.id.ac_home_water_icon, "field 'ac_home_water_icon'", ImageView.class);
    target.ac_fan_speed_icon = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_icon, "field 'ac_fan_speed_icon'", ImageView.class);
    target.ac_home_temperature = Utils.findRequiredViewAsType(source, R.id.ac_home_temperature, "field 'ac_home_temperature'", TextView.class);
    target.ac_home_water_percentage = Utils.findRequiredViewAsType(source, R.id.ac_home_water_percentage, "field 'ac_home_water_percentage'", TextView.class);
    target.ac_fan_speed_percentange = Utils.findRequiredViewAsType(source, R.id.ac_fan_speed_percentange, "field 'ac_fan_speed_percentange'", TextView.class);
    target.ac_auto_mode = Utils.findRequiredViewAsType(source, R.id.ac_auto_mode, "field 'ac_auto_mode'", ImageView.class);
    target.ac_cold_mode = Utils.findRequiredViewAsType(source, R.id.ac_cold_mode, "field 'ac_cold_mode'", ImageView.class);
    target.ac_warm_mode = Utils.findRequiredViewAsType(source, R.id.ac_warm_mode, "field 'ac_warm_mode'", ImageView.class);
    target.ac_wind_mode = Utils.findRequiredViewAsType(source, R.id.ac_wind_mode, "field 'ac_wind_mode'", ImageView.class);
    target.ac_water_mode = Utils.findRequiredViewAsType(source, R.id.ac_water_mode, "field 'ac_water_mode'", ImageView.class);
    target.ac_sleep_mode = Utils.findRequiredViewAsType(source, R.id.ac_sleep_mode, "field 'ac_sleep_mode'", ImageView.class);
    // The power and timer buttons are taken from the shared header ids title_image and
    // title_image2 rather than from ac-prefixed ids. If those header ids are renamed in the
    // layout, they must be renamed here too. The quoted text in the error message names the Java
    // field, not the id.
    target.ac_power_btn = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'ac_power_btn'", ImageView.class);
    target.ac_timer_btn = Utils.findRequiredViewAsType(source, R.id.title_image2, "field 'ac_timer_btn'", ImageView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    target.ac_warning_icon = Utils.findRequiredViewAsType(source, R.id.ac_warning_icon, "field 'ac_warning_icon'", ImageView.class);
    target.ac_warning_code = Utils.findRequiredViewAsType(source, R.id.ac_warning_code, "field 'ac_warning_code'", TextView.class);
    target.remaining_time_text = Utils.findRequiredViewAsType(source, R.id.remaining_time_text, "field 'remaining_time_text'", TextView.class);
  }

  /**
   * The Unbinder contract method has no statements, so calling it leaves every field assigned
   * above untouched.
   */
  @Override
  public void unbind() {
  }
}
