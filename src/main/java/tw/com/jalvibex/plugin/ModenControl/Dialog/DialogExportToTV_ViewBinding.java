/*
 * Copies nine widgets of an inflated layout into fields of a DialogExportToTV in one constructor
 * pass. Each widget is found by resource id in source and cast to the type its field declares. The
 * fields are assigned directly, so the target's fields must be visible in this package. The
 * binding must be built after the layout exists and before the dialog reads any of these fields.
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

public class DialogExportToTV_ViewBinding implements Unbinder {
  /**
   * Each lookup throws if the id is missing or the view has a different type, so the constructor
   * never returns with some fields bound and others not.
   */
  public DialogExportToTV_ViewBinding(DialogExportToTV target, View source) {

    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", TextView.class);
    target.titleImage = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'titleImage'", ImageView.class);
    target.titleName = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'titleName'", TextView.class);
    target.edtFile = Utils.findRequiredViewAsType(source, R.id.file_edtxt, "field 'edtFile'", EditText.class);
    target.ota_log = Utils.findRequiredViewAsType(source, R.id.ota_log, "field 'ota_log'", TextView.class);
    target.elapsedTime = Utils.findRequiredViewAsType(source, R.id.elapsedTime, "field 'elapsedTime'", TextView.class);
    target.action_ota_force = Utils.findRequiredViewAsType(source, R.id.action_ota_force, "field 'action_ota_force'", CheckBox.class);
    target.image_waiting_view = Utils.findRequiredViewAsType(source, R.id.image_waiting_view, "field 'image_waiting_view'", ImageView.class);

  }


  @Override
  public void unbind() {

  }
}
