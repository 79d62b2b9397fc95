/*
 * Finds views by resource id in a source view tree and assigns each one to a field of an
 * ExtraFeaturedFan, one lookup per field, in the style of ButterKnife bindings. The constructor
 * must be given a source that already holds the inflated layout, since every lookup searches that
 * tree by id.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rtugeek.android.colorseekbar.CircularSeekbar.SeekCircle;

import tw.com.jalvibex.homepanel.R;

public class ExtraFeaturedFan_ViewBinding implements Unbinder {

	/**
	 * Each required lookup throws, using the quoted field description, when the id is missing from
	 * source, so a layout lacking any of these ids stops binding at that field. The typed lookups
	 * also fail when the found view is not of the requested class.
	 */
	public ExtraFeaturedFan_ViewBinding(ExtraFeaturedFan target, View source) {
		// view_dc_fan and toastView are taken as plain View, so no cast check applies to them.
		target.view_dc_fan = Utils.findRequiredView(source, R.id.view_dc_fan,
				"field 'view_dc_fan'");
		target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
		target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'",
				ImageButton.class);
		target.toastView = Utils.findRequiredView(source, R.id.toastView, "field 'toastView'");
		target.lock_setting_btn = Utils.findRequiredViewAsType(source, R.id.lock_setting_btn,
				"field 'lock_setting_btn'", ImageView.class);
		// The layout must declare the colorseekbar library's SeekCircle at this id, or the typed
		// lookup fails.
		target.arc_seek_bar = Utils.findRequiredViewAsType(source, R.id.arc_seek_bar,
				"field 'arc_seek_bar'", SeekCircle.class);

		target.dc_fan_switch = Utils.findRequiredViewAsType(source, R.id.dc_fan_switch,
				"field 'dc_fan_switch'", ImageView.class);
		target.dc_fan_progress = Utils.findRequiredViewAsType(source,
				R.id.dc_fan_progress, "field 'dc_fan_progress'",
				TextView.class);
		target.fan_mode_nature = Utils.findRequiredViewAsType(source,
				R.id.fan_mode_nature, "field 'fan_mode_nature'",
				ImageView.class);
		target.fan_mode_normal = Utils.findRequiredViewAsType(source,
				R.id.fan_mode_normal, "field 'fan_mode_normal'",
				ImageView.class);
		target.fan_mode_sleep = Utils.findRequiredViewAsType(source,
				R.id.fan_mode_sleep, "field 'fan_mode_sleep'",
				ImageView.class);
		target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name,
				"field 'title_name'", TextView.class);
		target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image,
				"field 'title_image'", ImageView.class);
		// This field reads the title_image2 id rather than an id matching its name, so renaming
		// either side must keep this pairing.
		target.fan_timer_active_btn = Utils.findRequiredViewAsType(source, R.id.title_image2,
				"field 'fan_timer_active_btn'", ImageView.class);
		target.fan_btn_swing_horizontal = Utils.findRequiredViewAsType(source, R.id.fan_btn_swing_horizontal,
				"field 'fan_btn_swing_horizontal'", ImageView.class);
		target.fan_btn_swing_vertical = Utils.findRequiredViewAsType(source,
				R.id.fan_btn_swing_vertical, "field 'fan_btn_swing_vertical'",
				ImageView.class);
		target.remaining_time_text = Utils.findRequiredViewAsType(source,
				R.id.remaining_time_text, "field 'remaining_time_text'",
				TextView.class);
	}

  @Override
  public void unbind() {
  }
}
