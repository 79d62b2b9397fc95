/*
 * Fills a DialogExtraFeaturedRGB from source with six ImageViews rhythmL0 to rhythmL5, four
 * containers held as plain View, two KBubbleSeekBar controls, a ColorPickerView and an overlay
 * ImageView. All lookups run in the constructor, so the target's fields hold views only once its
 * layout is inflated and this binding is created. Because unbind has an empty body, those fields
 * stay set after it is called.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import de.hdodenhof.colorpicker.ColorPickerView;

import tw.com.jalvibex.homepanel.R;

public class DialogExtraFeaturedRGB_ViewBinding implements Unbinder {
  public DialogExtraFeaturedRGB_ViewBinding(DialogExtraFeaturedRGB target, View source) {

    target.scene6_btn = Utils.findRequiredViewAsType(source, R.id.scene6_btn, "field 'scene6_btn'", ImageButton.class);
    target.rhythmL0 = Utils.findRequiredViewAsType(source, R.id.rhythmL0, "field 'rhythmL0'", ImageView.class);
    target.rhythmL1 = Utils.findRequiredViewAsType(source, R.id.rhythmL1, "field 'rhythmL1'", ImageView.class);
    target.rhythmL2 = Utils.findRequiredViewAsType(source, R.id.rhythmL2, "field 'rhythmL2'", ImageView.class);
    target.rhythmL3 = Utils.findRequiredViewAsType(source, R.id.rhythmL3, "field 'rhythmL3'", ImageView.class);
    target.rhythmL4 = Utils.findRequiredViewAsType(source, R.id.rhythmL4, "field 'rhythmL4'", ImageView.class);
    target.rhythmL5 = Utils.findRequiredViewAsType(source, R.id.rhythmL5, "field 'rhythmL5'", ImageView.class);
    // The four containers use findRequiredView, which does no cast, so any View subtype fits them,
    // and a missing id still throws.
    target.rhythmColorViewContainer = Utils.findRequiredView(source, R.id.rhythmColorViewContainer, "field 'rhythmColorViewContainer'");
    target.ct_controls_container = Utils.findRequiredView(source, R.id.ct_controls_container, "field 'ct_controls_container'");
    target.rgb_controls_container = Utils.findRequiredView(source, R.id.rgb_controls_container, "field 'rgb_controls_container'");
    target.rgb_ct_container = Utils.findRequiredView(source, R.id.rgb_ct_container, "field 'rgb_ct_container'");

    // The layout ids ctsb1 and ctsb2 do not match the field names and land in ctSeekBarBright and
    // ctSeekBarTemperature, so renaming either side means editing this mapping.
    target.ctSeekBarBright = Utils.findRequiredViewAsType(source, R.id.ctsb1, "field 'ctSeekBarBright'", KBubbleSeekBar.class);
    target.ctSeekBarTemperature = Utils.findRequiredViewAsType(source, R.id.ctsb2, "field 'ctSeekBarTemperature'", KBubbleSeekBar.class);
    target.colorPickerView = Utils.findRequiredViewAsType(source, R.id.ColorPickerView, "field 'colorPickerView'", ColorPickerView.class);
    target.pickedColorOverlay = Utils.findRequiredViewAsType(source, R.id.pickedColor_overlay, "field 'pickedColorOverlay'", ImageView.class);
  }


  @Override
  public void unbind() {

  }
}
