/*
 * Binds the group dialog's two lists, info panel, three text views and two images from its
 * inflated view to the DialogGroupConfig fields. Every lookup is required and throws if the id is
 * missing, and the typed lookups also throw on a type mismatch. The layout must therefore provide
 * all eight ids.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogGroupConfig_ViewBinding implements Unbinder {
  public DialogGroupConfig_ViewBinding(DialogGroupConfig target, View source) {
    target.rvTop = Utils.findRequiredViewAsType(source, R.id.rvTop, "field 'rvTop'", RecyclerView.class);
    target.rvBottom = Utils.findRequiredViewAsType(source, R.id.rvBottom, "field 'rvBottom'", RecyclerView.class);
    // An untyped lookup, so the view with the groupInfo id can be any kind of View.
    target.groupInfo = Utils.findRequiredView(source, R.id.groupInfo, "field 'groupInfo'");
    target.group_name = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'group_name'", TextView.class);
    target.group_address = Utils.findRequiredViewAsType(source, R.id.group_address, "field 'group_address'", TextView.class);
    target.element_view = Utils.findRequiredViewAsType(source, R.id.element_view, "field 'element_view'", TextView.class);
    target.piconly = Utils.findRequiredViewAsType(source, R.id.piconly, "field 'piconly'", ImageView.class);
    target.edit_icon = Utils.findRequiredViewAsType(source, R.id.edit_icon, "field 'edit_icon'", ImageView.class);
  }

  /**
   * Does nothing, so the fields are not cleared when unbound.
   */
  @Override
  public void unbind() {
  }
}
