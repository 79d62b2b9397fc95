/*
 * Assigns six view fields of DialogFragmentName from the given layout, with one lookup per field
 * by resource id.
 */
package tw.com.jalvibex.plugin.utils.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogFragmentName_ViewBinding implements Unbinder {
  public DialogFragmentName_ViewBinding(DialogFragmentName target, View source) {
    target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'title_image'", ImageView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    // The field name and the id differ here, since etNameInput is looked up as edtName.
    target.etNameInput = Utils.findRequiredViewAsType(source, R.id.edtName, "field 'etNameInput'", EditText.class);
    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    target.cancel_btn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
    // This dialog's message text uses the id message_view, while DialogBusyWaiting looks up
    // message.
    target.message_view = Utils.findRequiredViewAsType(source, R.id.message_view, "field 'message_view'", TextView.class);
  }

  /**
   * Nothing is released on unbind, so the fields keep pointing at their views.
   */
  @Override
  public void unbind() {
  }
}
