/*
 * Looks up each widget of a curtain control layout inside an inflated root view and stores it
 * directly into fields of an ExtraFeaturedCurtain instance. The constructor does the whole job in
 * one ordered pass. If an id is missing, an exception stops the pass and leaves later fields
 * unset. The unbind method is empty, so the references remain afterwards.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

/**
 * The assignments reach the target's fields directly, so those fields must keep package or wider
 * visibility for this class to compile.
 */
public class ExtraFeaturedCurtain_ViewBinding implements Unbinder {
  public ExtraFeaturedCurtain_ViewBinding(ExtraFeaturedCurtain target, View source) {
    target.curtain_view = Utils.findRequiredView(source, R.id.curtain_view, "field 'curtain_view'");
    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'ok_btn'", ImageButton.class);
    target.cancel_btn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancel_btn'", ImageButton.class);
    target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'title_image'", ImageView.class);
    // The timer button comes from the header id title_image2, while title_image above keeps its
    // own name. Renaming either header id in the layout requires the same change here.
    target.curtain_timer_btn = Utils.findRequiredViewAsType(source, R.id.title_image2, "field 'curtain_timer_btn'", ImageView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    target.curtain_picture = Utils.findRequiredViewAsType(source, R.id.curtain_picture, "field 'curtain_picture'", ImageView.class);
    target.curtain_reverse_setting = Utils.findRequiredViewAsType(source, R.id.curtain_reverse_setting, "field 'curtain_reverse_setting'", ImageView.class);
    target.curtain_max_setting = Utils.findRequiredViewAsType(source, R.id.curtain_max_setting, "field 'curtain_max_setting'", ImageView.class);
    target.curtain_min_setting = Utils.findRequiredViewAsType(source, R.id.curtain_min_setting, "field 'curtain_min_setting'", ImageView.class);
    target.curtain_setting = Utils.findRequiredViewAsType(source, R.id.curtain_setting, "field 'curtain_setting'", ImageView.class);
    // This is the only element cast to LinearLayout. The layout element under this id must be a
    // LinearLayout or a subclass, or the cast fails when the dialog binds.
    target.curtain_detail_setting = Utils.findRequiredViewAsType(source, R.id.curtain_detail_setting, "field 'curtain_detail_setting'", LinearLayout.class);
    target.curtain_up_btn = Utils.findRequiredViewAsType(source, R.id.curtain_up_btn, "field 'curtain_up_btn'", ImageView.class);
    target.curtain_down_btn = Utils.findRequiredViewAsType(source, R.id.curtain_down_btn, "field 'curtain_down_btn'", ImageView.class);
    target.curtain_left_btn = Utils.findRequiredViewAsType(source, R.id.curtain_left_btn, "field 'curtain_left_btn'", ImageView.class);
    target.curtain_right_btn = Utils.findRequiredViewAsType(source, R.id.curtain_right_btn, "field 'curtain_right_btn'", ImageView.class);
    target.curtain_ok_btn = Utils.findRequiredViewAsType(source, R.id.curtain_ok_btn, "field 'curtain_ok_btn'", ImageView.class);
    target.curtain_ok_bg = Utils.findRequiredViewAsType(source, R.id.curtain_ok_bg, "field 'curtain_ok_bg'", ImageView.class);
    target.remaining_time_text = Utils.findRequiredViewAsType(source, R.id.remaining_time_text, "field 'remaining_time_text'", TextView.class);
  }

  /**
   * The body is empty, so calling unbind does not clear any curtain field set in the constructor.
   */
  @Override
  public void unbind() {
  }
}
