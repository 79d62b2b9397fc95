/*
 * Looks up each view field of a MixedNodeAdapter.ViewHolder in its item view by resource id and
 * assigns it. ButterKnife's required lookups throw if an id is absent or has the wrong type, so
 * layout mismatches fail when the holder is bound. The string argument only names the field in
 * that error.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class MixedNodeAdapter$ViewHolder_ViewBinding implements Unbinder {
	public MixedNodeAdapter$ViewHolder_ViewBinding(MixedNodeAdapter.ViewHolder target, View source) {
		target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
		target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
		// The containers and feature_indicator are kept as plain View because no cast type is
		// requested.
		target.feature_indicator_container = Utils.findRequiredView(source, R.id.feature_indicator_container, "field 'feature_indicator_container'");
		target.feature_indicator = Utils.findRequiredView(source, R.id.feature_indicator, "field 'feature_indicator'");
		target.color_overlay = Utils.findRequiredViewAsType(source, R.id.color_overlay, "field 'color_overlay'", ImageView.class);
		target.color_overlay_pure = Utils.findRequiredViewAsType(source, R.id.color_overlay_pure, "field 'color_overlay_pure'", ImageView.class);
		target.color_overlay_container = Utils.findRequiredView(source, R.id.color_overlay_container, "field 'color_overlay_container'");
	}

  /**
   * The bound fields are not cleared here, so the holder keeps its view references after unbind.
   */
  @Override
  public void unbind() {
  }
}
