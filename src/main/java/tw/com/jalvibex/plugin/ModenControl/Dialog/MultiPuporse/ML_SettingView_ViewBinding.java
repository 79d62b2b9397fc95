/*
 * ButterKnife binding for ML_SettingView: the constructor finds each of the four views by id in
 * the inflated source view and assigns it to the matching field.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class ML_SettingView_ViewBinding implements Unbinder {
    public ML_SettingView_ViewBinding(ML_SettingView target, View source) {
        // The call throws if the id is missing or the view has the wrong type; the quoted text
        // names the field in that error.
        target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
        target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
        target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
        target.sw_onOff_support = Utils.findRequiredViewAsType(source, R.id.sw_onOff_support, "field 'sw_onOff_support'", SwitchCompat.class);
    }

  /**
   * unbind clears nothing, so the fields keep their views until a later bind replaces them.
   */
  @Override
  public void unbind() {
  }
}
