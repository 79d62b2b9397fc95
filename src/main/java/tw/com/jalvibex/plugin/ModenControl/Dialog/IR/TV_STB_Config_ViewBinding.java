/*
 * Wires the TV and set-top-box configuration dialog to its layout by finding each required view in
 * the source view by id and storing it in the dialog's fields. The constructor does all the
 * binding, so the dialog can use these fields only after this binding is constructed. One group of
 * fields belongs to the TV and one to the set-top box, and both groups share the two list views.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class TV_STB_Config_ViewBinding implements Unbinder {
  /**
   * Each lookup checks the found view's type against the class passed in, so a layout whose widget
   * types differ from these fails here.
   */
  public TV_STB_Config_ViewBinding(TV_STB_Config target, View source) {
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
    target.tv_btn = Utils.findRequiredViewAsType(source, R.id.tv_btn, "field 'tv_btn'", ImageButton.class);
    target.tv_brand_name = Utils.findRequiredViewAsType(source, R.id.tv_brand_name, "field 'tv_brand_name'", TextView.class);
    target.tv_model_name = Utils.findRequiredViewAsType(source, R.id.tv_model_name, "field 'tv_model_name'", TextView.class);
    target.stb_btn = Utils.findRequiredViewAsType(source, R.id.stb_btn, "field 'stb_btn'", ImageButton.class);
    target.stb_brand_name = Utils.findRequiredViewAsType(source, R.id.stb_brand_name, "field 'stb_brand_name'", TextView.class);
    target.stb_model_name = Utils.findRequiredViewAsType(source, R.id.stb_model_name, "field 'stb_model_name'", TextView.class);
    // Both RecyclerViews are only located here; adapters and layout managers are not set.
    target.brand_view = Utils.findRequiredViewAsType(source, R.id.brand_view, "field 'brand_view'", RecyclerView.class);
    target.model_view = Utils.findRequiredViewAsType(source, R.id.model_view, "field 'model_view'", RecyclerView.class);
  }

  /**
   * Does nothing, so the target's fields keep their views after unbinding.
   */
  @Override
  public void unbind() {
  }
}
