/*
 * Binds DeviceListActivity's list, buttons and title fields to the views of its inflated layout.
 * findRequiredViewAsType fails fast when a view is missing or of another type.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DeviceListActivity_ViewBinding implements Unbinder {
  /**
   * Called with the activity and its content view. cancelButton and btn_prov are bound as
   * TextViews and filterButton and infoHelp as ImageButtons, so the layout must use those classes.
   */
  public DeviceListActivity_ViewBinding(DeviceListActivity target, View source) {
    target.devicesListView = Utils.findRequiredViewAsType(source, R.id.devicesListView, "field 'devicesListView'", RecyclerView.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", TextView.class);
    target.btn_prov = Utils.findRequiredViewAsType(source, R.id.btn_prov, "field 'btn_prov'", TextView.class);
    target.filterButton = Utils.findRequiredViewAsType(source, R.id.filterButton, "field 'filterButton'", ImageButton.class);
    target.infoHelp = Utils.findRequiredViewAsType(source, R.id.infoHelp, "field 'infoHelp'", ImageButton.class);
    target.title_devices = Utils.findRequiredViewAsType(source, R.id.title_devices, "field 'title_devices'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
