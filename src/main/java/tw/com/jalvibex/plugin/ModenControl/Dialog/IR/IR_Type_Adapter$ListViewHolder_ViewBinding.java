/*
 * Fills a list row holder's title and img fields by looking those ids up in the row's source view.
 * A view that is missing, or is not the expected type, makes the lookup throw and name the field.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class IR_Type_Adapter$ListViewHolder_ViewBinding implements Unbinder {
  public IR_Type_Adapter$ListViewHolder_ViewBinding(IR_Type_Adapter$ListViewHolder target,
      View source) {
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
