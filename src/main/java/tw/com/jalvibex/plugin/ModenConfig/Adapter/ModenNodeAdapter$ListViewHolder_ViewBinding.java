/*
 * Fills the node list view holder's title and image fields from a row view, looking each up by
 * resource id. A missing view or wrong type raises an exception that names the field.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class ModenNodeAdapter$ListViewHolder_ViewBinding implements Unbinder {
  public ModenNodeAdapter$ListViewHolder_ViewBinding(ModenNodeAdapter.ListViewHolder target, View source) {
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    // The imgCircle field is bound from the view whose id is R.id.img.
    target.imgCircle = Utils.findRequiredViewAsType(source, R.id.img, "field 'imgCircle'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
