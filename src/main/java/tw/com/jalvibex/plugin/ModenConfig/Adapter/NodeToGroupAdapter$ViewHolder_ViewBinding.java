/*
 * Binds a group row's image, name and check box from the inflated item view to the holder's fields
 * by resource id. Utils.findRequiredViewAsType throws if a view is missing or has the wrong type,
 * so the row layout must contain all three ids.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class NodeToGroupAdapter$ViewHolder_ViewBinding implements Unbinder {
  public NodeToGroupAdapter$ViewHolder_ViewBinding(NodeToGroupAdapter.ViewHolder target,
      View source) {
    target.groupImage = Utils.findRequiredViewAsType(source, R.id.groupImage, "field 'groupImage'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.groupChecked = Utils.findRequiredViewAsType(source, R.id.groupChecked, "field 'groupChecked'", CheckBox.class);
  }

  /**
   * Does nothing, so the holder's view fields stay set after unbinding.
   */
  @Override
  public void unbind() {
  }
}
