/*
 * Looks up each view a DialogNodeConfig needs inside an inflated layout by resource id and stores
 * it straight into that dialog's fields, so the constructor must run after inflation and before
 * the dialog uses any of them. The typed lookups also cast each view to the stated widget class.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogNodeConfig_ViewBinding implements Unbinder {

    public DialogNodeConfig_ViewBinding(DialogNodeConfig dialogNodeConfig, View view) {
        // The item container and name-edit container are kept as plain View, so no type check is
        // done on them, but a required lookup still throws IllegalStateException when the id is
        // absent from the layout.
        dialogNodeConfig.node_item_container = Utils.findRequiredView(view, R.id.node_item_container,
                "field 'node_item_container'");
        View nameEditContainer = Utils.findRequiredView(view, R.id.name_edit_container, "field 'name_edit_container'");
        dialogNodeConfig.name_edit_container = nameEditContainer;
        dialogNodeConfig.recycler_view_roles = Utils.findRequiredViewAsType(view, R.id.recycler_view_roles,
                "field 'recycler_view_roles'", RecyclerView.class);
        dialogNodeConfig.cancel_btn = Utils.findRequiredViewAsType(view, R.id.cancel_btn,
                "field 'cancel_btn'", TextView.class);
        dialogNodeConfig.ok_btn = Utils.findRequiredViewAsType(view, R.id.ok_btn,
                "field 'ok_btn'", TextView.class);
        dialogNodeConfig.device_name_view = Utils.findRequiredViewAsType(view, R.id.device_name,
                "field 'device_name_view'", TextView.class);
        dialogNodeConfig.picOnlyHeart = Utils.findRequiredViewAsType(view, R.id.picOnlyHeart,
                "field 'picOnlyHeart'", ImageView.class);
        dialogNodeConfig.imgNodeCfG = Utils.findRequiredViewAsType(view, R.id.title_image,
                "field 'imgNodeCfG'", ImageView.class);
        dialogNodeConfig.name_edit_icon = Utils.findRequiredViewAsType(view, R.id.name_edit_icon,
                "field 'name_edit_icon'", ImageButton.class);
    }

  /**
   * Nothing is released here, so the dialog's fields keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
