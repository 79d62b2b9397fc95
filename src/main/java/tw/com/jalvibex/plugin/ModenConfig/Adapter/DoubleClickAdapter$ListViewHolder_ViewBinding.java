/*
 * Wires one list row's views into the adapter view holder's fields. The constructor looks up each
 * view in the row by resource id and casts it to the field's type, failing with an exception that
 * names the field if the view is missing.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DoubleClickAdapter$ListViewHolder_ViewBinding implements Unbinder {
  public DoubleClickAdapter$ListViewHolder_ViewBinding(DoubleClickAdapter.ListViewHolder target, View source) {
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    target.img = Utils.findRequiredViewAsType(source, R.id.image, "field 'img'", ImageView.class);
    // The row's R.id.node view must be a LinearLayout in the layout, or the cast fails here.
    target.linearLayout = Utils.findRequiredViewAsType(source, R.id.node, "field 'linearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
  }
}
