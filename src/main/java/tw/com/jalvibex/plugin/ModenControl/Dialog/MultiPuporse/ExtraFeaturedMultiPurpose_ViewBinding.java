/*
 * Binds the view fields of an ExtraFeaturedMultiPurpose target from an inflated view tree, using
 * the same ButterKnife lookups as the IR binding. The constructor resolves each id under the given
 * root, casts where a class is given, and assigns straight into the target's fields in order. A
 * missing or wrongly typed view throws an IllegalStateException and stops the remaining
 * assignments. unbind is empty, so the fields stay set.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rtugeek.android.colorseekbar.ColorSliderVertical;

import tw.com.jalvibex.homepanel.R;

/**
 * Holds no state of its own; the constructor does all the work.
 */
public class ExtraFeaturedMultiPurpose_ViewBinding implements Unbinder {
    /**
     * Most ids carry an ml_ prefix that the field names drop: right reads ml_right and ok reads
     * ml_ok. okBtn and cancelBtn use the unprefixed ok_btn and cancel_btn.
     */
    public ExtraFeaturedMultiPurpose_ViewBinding(ExtraFeaturedMultiPurpose purpose, View view) {
        purpose.okBtn = Utils.findRequiredViewAsType(view, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
        purpose.cancelBtn = Utils.findRequiredViewAsType(view, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
        // toastView, view_multi_purpose and the two dummy spaces are plain View lookups, so only
        // their presence is checked.
        purpose.toastView = Utils.findRequiredView(view, R.id.toastView, "field 'toastView'");
        purpose.option_setting_btn = Utils.findRequiredViewAsType(view, R.id.option_setting_btn, "field 'option_setting_btn'", ImageButton.class);
        purpose.view_multi_purpose = Utils.findRequiredView(view, R.id.view_multi_purpose, "field 'view_multi_purpose'");
        purpose.dummy_space0 = Utils.findRequiredView(view, R.id.dummy_space0, "field 'dummy_space0'");
        purpose.dummy_space1 = Utils.findRequiredView(view, R.id.dummy_space1, "field 'dummy_space1'");
        purpose.right = Utils.findRequiredViewAsType(view, R.id.ml_right, "field 'right'", ImageView.class);
        purpose.left = Utils.findRequiredViewAsType(view, R.id.ml_left, "field 'left'", ImageView.class);
        purpose.up = Utils.findRequiredViewAsType(view, R.id.ml_up, "field 'up'", ImageView.class);
        purpose.down = Utils.findRequiredViewAsType(view, R.id.ml_down, "field 'down'", ImageView.class);
        // Channel and volume keys each have three ids per direction, which makes twelve required
        // ImageViews in total.
        purpose.ch_up1 = Utils.findRequiredViewAsType(view, R.id.ml_ch_up1, "field 'ch_up1'", ImageView.class);
        purpose.ch_up2 = Utils.findRequiredViewAsType(view, R.id.ml_ch_up2, "field 'ch_up2'", ImageView.class);
        purpose.ch_up3 = Utils.findRequiredViewAsType(view, R.id.ml_ch_up3, "field 'ch_up3'", ImageView.class);
        purpose.ch_down1 = Utils.findRequiredViewAsType(view, R.id.ml_ch_down1, "field 'ch_down1'", ImageView.class);
        purpose.ch_down2 = Utils.findRequiredViewAsType(view, R.id.ml_ch_down2, "field 'ch_down2'", ImageView.class);
        purpose.ch_down3 = Utils.findRequiredViewAsType(view, R.id.ml_ch_down3, "field 'ch_down3'", ImageView.class);
        purpose.vol_up1 = Utils.findRequiredViewAsType(view, R.id.ml_vol_up1, "field 'vol_up1'", ImageView.class);
        purpose.vol_up2 = Utils.findRequiredViewAsType(view, R.id.ml_vol_up2, "field 'vol_up2'", ImageView.class);
        purpose.vol_up3 = Utils.findRequiredViewAsType(view, R.id.ml_vol_up3, "field 'vol_up3'", ImageView.class);
        purpose.vol_down1 = Utils.findRequiredViewAsType(view, R.id.ml_vol_down1, "field 'vol_down1'", ImageView.class);
        purpose.vol_down2 = Utils.findRequiredViewAsType(view, R.id.ml_vol_down2, "field 'vol_down2'", ImageView.class);
        purpose.vol_down3 = Utils.findRequiredViewAsType(view, R.id.ml_vol_down3, "field 'vol_down3'", ImageView.class);
        purpose.ok = Utils.findRequiredViewAsType(view, R.id.ml_ok, "field 'ok'", ImageView.class);
        // The two ConstraintLayout bindings are ml_combo and ml_panel_view. Either one fails the
        // cast if the layout gives it another class.
        purpose.ml_combo = Utils.findRequiredViewAsType(view, R.id.ml_combo, "field 'ml_combo'", ConstraintLayout.class);
        purpose.ml_panel_view = Utils.findRequiredViewAsType(view, R.id.ml_panel_view, "field 'ml_panel_view'", ConstraintLayout.class);
        purpose.ml_swing_mode = Utils.findRequiredViewAsType(view, R.id.ml_swing_mode, "field 'ml_swing_mode'", ImageView.class);
        // These three are the only TextViews. Besides them, every lookup from here to the end is
        // an ImageView except the two sliders.
        purpose.ml_message_view = Utils.findRequiredViewAsType(view, R.id.ml_message_view, "field 'ml_message_view'", TextView.class);
        purpose.ml_temp_speed = Utils.findRequiredViewAsType(view, R.id.ml_temp_speed, "field 'ml_temp_speed'", TextView.class);
        purpose.ml_fan_speed = Utils.findRequiredViewAsType(view, R.id.ml_fan_speed, "field 'ml_fan_speed'", TextView.class);
        purpose.ml_auto_mode = Utils.findRequiredViewAsType(view, R.id.ml_auto_mode, "field 'ml_auto_mode'", ImageView.class);
        purpose.ml_cool_mode = Utils.findRequiredViewAsType(view, R.id.ml_cool_mode, "field 'ml_cool_mode'", ImageView.class);
        purpose.ml_dry_mode = Utils.findRequiredViewAsType(view, R.id.ml_dry_mode, "field 'ml_dry_mode'", ImageView.class);
        purpose.ml_fan_mode = Utils.findRequiredViewAsType(view, R.id.ml_fan_mode, "field 'ml_fan_mode'", ImageView.class);
        purpose.ml_heat_mode = Utils.findRequiredViewAsType(view, R.id.ml_heat_mode, "field 'ml_heat_mode'", ImageView.class);
        purpose.ml_power = Utils.findRequiredViewAsType(view, R.id.ml_power, "field 'ml_power'", ImageView.class);
        purpose.ml_setting = Utils.findRequiredViewAsType(view, R.id.ml_setting, "field 'ml_setting'", ImageView.class);
        // ac_circle takes a different prefix from its id and reads ml_circle, so searching for the
        // field name will not find the id.
        purpose.ac_circle = Utils.findRequiredViewAsType(view, R.id.ml_circle, "field 'ac_circle'", ImageView.class);
        // Both sliders are cast to ColorSliderVertical from the colorseekbar library. The layout
        // must declare that class or a subclass of it for the cast to pass.
        purpose.ml_fanSpeedSliderBar = Utils.findRequiredViewAsType(view, R.id.ml_fanSpeedSliderBar, "field 'ml_fanSpeedSliderBar'", ColorSliderVertical.class);
        purpose.ml_tempSpeedSliderBar = Utils.findRequiredViewAsType(view, R.id.ml_tempSpeedSliderBar, "field 'ml_tempSpeedSliderBar'", ColorSliderVertical.class);
    }

    /**
     * Does nothing on any call. The target holds its view references until it clears them itself.
     */
    @Override
    public void unbind() {
        // Views stay assigned to the target.
    }
}
