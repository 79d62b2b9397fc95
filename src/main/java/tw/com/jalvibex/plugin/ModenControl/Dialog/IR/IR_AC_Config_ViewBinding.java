/*
 * Wires six views from an air-conditioner configuration layout into an IR_AC_Config target: the OK
 * and cancel buttons, the brand and model labels, and the brand and model lists. Each view is
 * looked up by resource id inside the given source view.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class IR_AC_Config_ViewBinding implements Unbinder {
  /**
   * Each lookup must find a view of the expected type. Otherwise ButterKnife's
   * findRequiredViewAsType throws IllegalStateException, naming the quoted field.
   */
  public IR_AC_Config_ViewBinding(IR_AC_Config target, View source) {
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
    target.ac_brand_name = Utils.findRequiredViewAsType(source, R.id.ac_brand_name, "field 'ac_brand_name'", TextView.class);
    target.ac_model_name = Utils.findRequiredViewAsType(source, R.id.ac_model_name, "field 'ac_model_name'", TextView.class);
    target.brand_view = Utils.findRequiredViewAsType(source, R.id.brand_view, "field 'brand_view'", RecyclerView.class);
    target.model_view = Utils.findRequiredViewAsType(source, R.id.model_view, "field 'model_view'", RecyclerView.class);
  }

  @Override
  public void unbind() {
  }
}
