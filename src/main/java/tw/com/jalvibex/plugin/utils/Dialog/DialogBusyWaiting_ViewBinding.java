/*
 * Wires DialogBusyWaiting's two view fields to the matching views in the inflated layout, looked
 * up by id.
 */
package tw.com.jalvibex.plugin.utils.Dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogBusyWaiting_ViewBinding implements Unbinder {
  public DialogBusyWaiting_ViewBinding(DialogBusyWaiting target, View source) {
    // Throws if no view has this id or the view is of another type; the string names the field in
    // that error.
    target.message_view = Utils.findRequiredViewAsType(source, R.id.message, "field 'message_view'", TextView.class);
    target.image_waiting_view = Utils.findRequiredViewAsType(source, R.id.image_waiting_view, "field 'image_waiting_view'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
