/*
 * Sets the four view fields of a MixedGroupAdapter.ViewHolder to views found by id in the item
 * layout: img, color_overlay and color_overlay_pure must be ImageViews, while
 * color_overlay_container may be any View. Each lookup stops with an exception when its id is
 * missing, and unbind clears nothing.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class MixedGroupAdapter$ViewHolder_ViewBinding implements Unbinder {
    public MixedGroupAdapter$ViewHolder_ViewBinding(MixedGroupAdapter.ViewHolder target, View source) {
        target.img = Utils.findRequiredViewAsType(source, R.id.img, "field 'img'", ImageView.class);
        target.color_overlay = Utils.findRequiredViewAsType(source, R.id.color_overlay, "field 'color_overlay'", ImageView.class);
        target.color_overlay_pure = Utils.findRequiredViewAsType(source, R.id.color_overlay_pure, "field 'color_overlay_pure'", ImageView.class);
        target.color_overlay_container = Utils.findRequiredView(source, R.id.color_overlay_container, "field 'color_overlay_container'");
    }

    @Override
    @CallSuper
    public void unbind() {

    }
}
