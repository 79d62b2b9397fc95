/*
 * Looks up the four views of one song row by resource id and stores them in the matching
 * ListViewHolder fields, so binding can set text, background and tint directly.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.Rhythm;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class SongAdapter$ListViewHolder_ViewBinding implements Unbinder {
    public SongAdapter$ListViewHolder_ViewBinding(SongAdapter.ListViewHolder listViewHolder, View view) {
        listViewHolder.video_imageView = Utils.findRequiredViewAsType(view, R.id.video_imageView, "field 'video_imageView'", ImageView.class);
        listViewHolder.video_singer = Utils.findRequiredViewAsType(view, R.id.video_singer, "field 'video_singer'", TextView.class);
        listViewHolder.video_duration = Utils.findRequiredViewAsType(view, R.id.video_duration, "field 'video_duration'", TextView.class);
        // The row container is kept as a plain View, so it is looked up with no type check; the
        // other three must exist and be of the given class.
        listViewHolder.music_item_view = Utils.findRequiredView(view, R.id.music_item_view, "field 'music_item_view'");
    }

  @Override
  public void unbind() {
  }
}
