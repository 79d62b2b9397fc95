/*
 * Binds a role cell's title text and image from the inflated item view to the holder's fields by
 * resource id. It throws if either view is missing or has the wrong type.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class RoleAdapter$ListViewHolder_ViewBinding implements Unbinder {
  public RoleAdapter$ListViewHolder_ViewBinding(RoleAdapter.ListViewHolder target, View source) {
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
