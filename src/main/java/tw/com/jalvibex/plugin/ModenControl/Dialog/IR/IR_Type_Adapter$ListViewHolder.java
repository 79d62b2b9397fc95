/*
 * Holder for one row of the IR type list, with a title label and an image that its binding class
 * fills from the row layout.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.IR;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import tw.com.jalvibex.homepanel.R;

class IR_Type_Adapter$ListViewHolder extends RecyclerView.ViewHolder {
  @BindView(R.id.title)
  TextView title;

  @BindView(R.id.img)
  ImageView img;

  protected IR_Type_Adapter$ListViewHolder() {
    super(null);
  }
}
