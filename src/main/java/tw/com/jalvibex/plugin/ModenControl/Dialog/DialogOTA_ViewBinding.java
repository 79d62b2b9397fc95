/*
 * Fills the OTA dialog's view fields from its inflated layout, with one required lookup per field,
 * in the ButterKnife manner.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogOTA_ViewBinding implements Unbinder {
  /**
   * source must be the inflated dialog root. findRequiredViewAsType throws when an id is absent or
   * the view is not of the given class, and quotes the field text in its message. The first
   * failing lookup therefore leaves the fields after it unset.
   */
  public DialogOTA_ViewBinding(DialogOTA target, View source) {
    // logView and ota_log both end up holding the same ota_log TextView, so writing through either
    // one changes that single view.
    target.logView = Utils.findRequiredViewAsType(source, R.id.ota_log, "field 'logView'", TextView.class);
    // In the same way, elapsedView and elapsedTime refer to the single elapsedTime view.
    target.elapsedView = Utils.findRequiredViewAsType(source, R.id.elapsedTime, "field 'elapsedView'", TextView.class);
    target.elapsedTime = Utils.findRequiredViewAsType(source, R.id.elapsedTime, "field 'elapsedTime'", TextView.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancelBtn, "field 'cancelBtn'", TextView.class);
    target.edtFile = Utils.findRequiredViewAsType(source, R.id.edtFile, "field 'edtFile'", EditText.class);
    target.titleImage = Utils.findRequiredViewAsType(source, R.id.titleImage, "field 'titleImage'", ImageView.class);
    target.titleName = Utils.findRequiredViewAsType(source, R.id.titleName, "field 'titleName'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.okBtn, "field 'okBtn'", TextView.class);
    target.ota_log = Utils.findRequiredViewAsType(source, R.id.ota_log, "field 'ota_log'", TextView.class);
    target.edtVersion = Utils.findRequiredViewAsType(source, R.id.edtVersion, "field 'edtVersion'", TextView.class);
    target.action_ota_force = Utils.findRequiredViewAsType(source, R.id.action_ota_force, "field 'action_ota_force'", CheckBox.class);
    target.image_waiting_view = Utils.findRequiredViewAsType(source, R.id.image_waiting_view, "field 'image_waiting_view'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
