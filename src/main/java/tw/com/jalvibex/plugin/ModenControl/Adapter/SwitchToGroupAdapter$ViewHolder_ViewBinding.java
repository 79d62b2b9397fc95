/*
 * Fills the view fields of SwitchToGroupAdapter.ViewHolder from its item view by resource id, with
 * type-checked required lookups. A lookup throws if an id is absent or its view is not the
 * requested class.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class SwitchToGroupAdapter$ViewHolder_ViewBinding implements Unbinder {
	public SwitchToGroupAdapter$ViewHolder_ViewBinding(SwitchToGroupAdapter.ViewHolder target, View source) {
		// The row container must be a ConstraintLayout in the layout, or this lookup throws.
		target.switchGroupItemContainer = Utils.findRequiredViewAsType(source, R.id.switchGroupItemContainer, "field 'switchGroupItemContainer'", ConstraintLayout.class);
		target.groupImage = Utils.findRequiredViewAsType(source, R.id.groupImage, "field 'groupImage'", ImageView.class);
		target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
		// Here feature_indicator is cast to ImageView, while MixedNodeAdapter's binding keeps it
		// as a plain View.
		target.feature_indicator = Utils.findRequiredViewAsType(source, R.id.feature_indicator, "field 'feature_indicator'", ImageView.class);
	}

  /**
   * unbind leaves every field set.
   */
  @Override
  public void unbind() {
  }
}
