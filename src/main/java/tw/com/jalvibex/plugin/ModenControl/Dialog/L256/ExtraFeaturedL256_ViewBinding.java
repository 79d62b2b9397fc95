/*
 * Looks up each widget in the source view by resource id and stores it, cast to its expected type,
 * in the matching field of the target dialog as soon as the binding is constructed.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.L256;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import tw.com.jalvibex.homepanel.R;

public class ExtraFeaturedL256_ViewBinding implements Unbinder {
  /**
   * Each lookup is required, so a missing id or a view of another type stops construction with an
   * error naming the quoted field, rather than leaving the field null.
   */
  public ExtraFeaturedL256_ViewBinding(ExtraFeaturedL256 target, View source) {
    target.drawView = Utils.findRequiredViewAsType(source, R.id.drawView, "field 'drawView'", L256DrawView.class);
    target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'title_image'", ImageView.class);
    target.realtime_play = Utils.findRequiredViewAsType(source, R.id.realtime_play, "field 'realtime_play'", ImageView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", ImageButton.class);
    target.levelSeekBar = Utils.findRequiredViewAsType(source, R.id.levelSeekBar, "field 'levelSeekBar'", KBubbleSeekBar.class);
  }

  /**
   * Clears nothing, so the target's fields keep their view references after unbinding.
   */
  @Override
  public void unbind() {
  }
}
