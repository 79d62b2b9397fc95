/*
 * Fills the group list view holder's fields from a row view by resource id. A missing view stops
 * binding with an exception that names the field. unbind leaves both fields set.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class ModenGroupAdapter$ListViewHolder_ViewBinding implements Unbinder {
  public ModenGroupAdapter$ListViewHolder_ViewBinding(ModenGroupAdapter.ListViewHolder target, View source) {
    // This view is fetched as a plain View with no cast, so the layout may use any view type for
    // it.
    target.color_overlay_container = Utils.findRequiredView(source, R.id.color_overlay_container, "field 'color_overlay_container'");
    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
