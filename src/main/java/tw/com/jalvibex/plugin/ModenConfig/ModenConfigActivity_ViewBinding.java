/*
 * Binds the configuration screen's views to the activity's fields in one constructor pass over the
 * root view. Each field is looked up by resource id, and most are cast to their declared widget
 * type. Any missing id or mismatched type stops binding with an exception that names the field, so
 * the layout and these types must change together. Because unbind is empty, the activity keeps
 * every reference after unbinding.
 */
package tw.com.jalvibex.plugin.ModenConfig;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class ModenConfigActivity_ViewBinding implements Unbinder {
  public ModenConfigActivity_ViewBinding(ModenConfigActivity target, View source) {
    target.recycler_view_groups = Utils.findRequiredViewAsType(source, R.id.recycler_view_groups, "field 'recycler_view_groups'", RecyclerView.class);
    target.recycler_view_nodes = Utils.findRequiredViewAsType(source, R.id.recycler_view_nodes, "field 'recycler_view_nodes'", RecyclerView.class);
    target.node_add_btn = Utils.findRequiredViewAsType(source, R.id.node_add_btn, "field 'node_add_btn'", ImageButton.class);
    // add_group_or_node and toastView are fetched without a cast, so either may be any view type
    // in the layout.
    target.add_group_or_node = Utils.findRequiredView(source, R.id.add_group_or_node, "field 'add_group_or_node'");
    target.image_waiting_view = Utils.findRequiredViewAsType(source, R.id.image_waiting_view, "field 'image_waiting_view'", ImageView.class);
    target.toastView = Utils.findRequiredView(source, R.id.toastView, "field 'toastView'");
    // The field name differs from its id: mSwitchToGroupRecycle is bound from
    // R.id.switchToGroupRecycle.
    target.mSwitchToGroupRecycle = Utils.findRequiredViewAsType(source, R.id.switchToGroupRecycle, "field 'mSwitchToGroupRecycle'", RecyclerView.class);
    target.switchToGroup_btn = Utils.findRequiredViewAsType(source, R.id.switchToGroup_btn, "field 'switchToGroup_btn'", LinearLayout.class);
    target.title_page = Utils.findRequiredViewAsType(source, R.id.title_page, "field 'title_page'", TextView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    target.title_feature_indicator = Utils.findRequiredViewAsType(source, R.id.title_feature_indicator, "field 'title_feature_indicator'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
