/*
 * Finds the group dialog's views by resource id in the inflated layout and assigns them to its
 * fields, checking each one against the expected widget class.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogNodeToGroupConfig_ViewBinding implements Unbinder {

    public DialogNodeToGroupConfig_ViewBinding(DialogNodeToGroupConfig dialogNodeToGroupConfig, View view) {
        // Each lookup throws IllegalStateException when the id is missing or the view has another
        // type, so the layout must contain all six views.
        dialogNodeToGroupConfig.groupRecycleView = Utils.findRequiredViewAsType(view, R.id.groupRecycleView,
                "field 'groupRecycleView'", RecyclerView.class);
        dialogNodeToGroupConfig.device_name = Utils.findRequiredViewAsType(view, R.id.device_name,
                "field 'device_name'", TextView.class);
        dialogNodeToGroupConfig.ok_btn = Utils.findRequiredViewAsType(view, R.id.ok_btn,
                "field 'ok_btn'", TextView.class);
        dialogNodeToGroupConfig.cancel_btn = Utils.findRequiredViewAsType(view, R.id.cancel_btn,
                "field 'cancel_btn'", TextView.class);
        dialogNodeToGroupConfig.addGrp_btn = Utils.findRequiredViewAsType(view, R.id.addGrp_btn,
                "field 'addGrp_btn'", ImageView.class);
        dialogNodeToGroupConfig.title_image = Utils.findRequiredViewAsType(view, R.id.title_image,
                "field 'title_image'", ImageView.class);
    }

  /**
   * No references are cleared, so the fields keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
