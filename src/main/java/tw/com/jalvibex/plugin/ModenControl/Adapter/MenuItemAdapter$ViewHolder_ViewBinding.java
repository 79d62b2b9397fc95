/*
 * Sets the name field of a MenuItemAdapter.ViewHolder to the TextView with id name in the item
 * view, stopping with an exception if that view is missing or is not a TextView; unbind releases
 * nothing.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class MenuItemAdapter$ViewHolder_ViewBinding implements Unbinder {
    public MenuItemAdapter$ViewHolder_ViewBinding(MenuItemAdapter.ViewHolder target, View source) {
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
    }
}
