/*
 * Sets the view fields of a CoolMixedGFragment to views found by id under the source view, which
 * must be the fragment's inflated layout. It must be constructed before the fragment reads any of
 * these fields, since they stay null until then. Every lookup is required: a missing id or a wrong
 * widget type stops construction with an exception whose message names the field, so the layout
 * must hold all of these ids. unbind is empty, so the fragment keeps every reference after it is
 * called.
 */
package tw.com.jalvibex.plugin.ModenControl;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class CoolMixedGFragment_ViewBinding implements Unbinder {
    public CoolMixedGFragment_ViewBinding(CoolMixedGFragment target, View source) {
        // container is typed as CoordinatorLayout, so the view with this id must be one or a
        // subclass of it.
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", CoordinatorLayout.class);
        // mEmptyView, device_updating_view and mOverloadView use the untyped lookup, so any widget
        // type works for them; mEmptyView reads id empty_container, and the message string carries
        // the field name, not the id.
        target.mEmptyView = Utils.findRequiredView(source, R.id.empty_container, "field 'mEmptyView'");
        target.device_updating_view = Utils.findRequiredView(source, R.id.device_updating_view, "field 'device_updating_view'");
        target.device_updating_image = Utils.findRequiredViewAsType(source, R.id.device_updating_image, "field 'device_updating_image'", ImageView.class);
        // All four hint containers must be LinearLayouts or the cast check fails.
        target.new_device_hint = Utils.findRequiredViewAsType(source, R.id.new_device_hint, "field 'new_device_hint'", LinearLayout.class);
        target.menu_bar_hint = Utils.findRequiredViewAsType(source, R.id.menu_bar_hint, "field 'menu_bar_hint'", LinearLayout.class);
        target.import_hint = Utils.findRequiredViewAsType(source, R.id.import_hint, "field 'import_hint'", LinearLayout.class);
        target.import_from_tv_hint = Utils.findRequiredViewAsType(source, R.id.import_from_tv_hint, "field 'import_from_tv_hint'", LinearLayout.class);
        // The field name mOverloadView differs from its id overload, so a search by id will not
        // find the field name.
        target.mOverloadView = Utils.findRequiredView(source, R.id.overload, "field 'mOverloadView'");
        target.bluetooth_status_icon = Utils.findRequiredViewAsType(source, R.id.bluetooth_status_icon, "field 'bluetooth_status_icon'", ImageView.class);
        target.action_new_device_icon = Utils.findRequiredViewAsType(source, R.id.action_new_device_icon, "field 'action_new_device_icon'", ImageView.class);
        target.action_timer_mode_icon = Utils.findRequiredViewAsType(source, R.id.action_timer_mode_icon, "field 'action_timer_mode_icon'", ImageView.class);
        target.action_option_icon = Utils.findRequiredViewAsType(source, R.id.action_option_icon, "field 'action_option_icon'", ImageView.class);
        // favorite_items_recycle_container, view_menu_favorite and action_menu_expand_container
        // are LinearLayouts that hold the expandable favorites menu and its title and icon.
        target.favorite_items_recycle_container = Utils.findRequiredViewAsType(source, R.id.favorite_items_recycle_container, "field 'favorite_items_recycle_container'", LinearLayout.class);
        target.view_menu_favorite = Utils.findRequiredViewAsType(source, R.id.view_menu_favorite, "field 'view_menu_favorite'", LinearLayout.class);
        target.action_menu_expand_container = Utils.findRequiredViewAsType(source, R.id.action_menu_expand_container, "field 'action_menu_expand_container'", LinearLayout.class);
        target.action_menu_expand_title = Utils.findRequiredViewAsType(source, R.id.action_menu_expand_title, "field 'action_menu_expand_title'", TextView.class);
        target.action_menu_expand_icon = Utils.findRequiredViewAsType(source, R.id.action_menu_expand_icon, "field 'action_menu_expand_icon'", ImageView.class);
        // The two lists are RecyclerViews; mSwitchToGroupRecycle binds to id switchToGroupRecycle,
        // whose spelling differs from the field name.
        target.favorite_items_recycle = Utils.findRequiredViewAsType(source, R.id.favorite_items_recycle, "field 'favorite_items_recycle'", RecyclerView.class);
        target.mSwitchToGroupRecycle = Utils.findRequiredViewAsType(source, R.id.switchToGroupRecycle, "field 'mSwitchToGroupRecycle'", RecyclerView.class);
        target.switchToGroup_btn = Utils.findRequiredViewAsType(source, R.id.switchToGroup_btn, "field 'switchToGroup_btn'", LinearLayout.class);
        target.title_page = Utils.findRequiredViewAsType(source, R.id.title_page, "field 'title_page'", TextView.class);
        target.three_dot_switch_icon = Utils.findRequiredViewAsType(source, R.id.three_dot_switch_icon, "field 'three_dot_switch_icon'", ImageView.class);
        target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
        target.title_feature_indicator = Utils.findRequiredViewAsType(source, R.id.title_feature_indicator, "field 'title_feature_indicator'", ImageView.class);
        // main_scanning_bar must be a ProgressBar; this lookup is the last to run, so an exception
        // here leaves every earlier field already set.
        target.main_scanning_bar = Utils.findRequiredViewAsType(source, R.id.main_scanning_bar, "field 'main_scanning_bar'", ProgressBar.class);
    }

    /**
     * Nothing is cleared, so the fields still point at the old views after unbind is called.
     */
    @Override
    @CallSuper
    public void unbind() {
    }
}
