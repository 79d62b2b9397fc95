/*
 * Fills a list row holder's view fields by looking up required child views of the given row view
 * by id, all inside the constructor, so the holder is ready as soon as this object exists.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class TV_STB_Adapter$ListViewHolder_ViewBinding implements Unbinder {
  public TV_STB_Adapter$ListViewHolder_ViewBinding(TV_STB_Adapter.ListViewHolder target,
      View source) {
    // item_row stays a plain View, while image and name are cast to their widget types; a missing
    // id makes the lookup throw rather than leave a null field.
    target.item_row = Utils.findRequiredView(source, R.id.item_row, "field 'item_row'");
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
