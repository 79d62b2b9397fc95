/*
 * Fills the four view fields of MyHistoryAdapter.ListViewHolder from its history_item view by id.
 * A required lookup throws if an id is missing or has the wrong type.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class MyHistoryAdapter$ListViewHolder_ViewBinding implements Unbinder {
	public MyHistoryAdapter$ListViewHolder_ViewBinding(MyHistoryAdapter.ListViewHolder target, View source) {
		// The row root is a plain View because the holder uses it only as a click target.
		target.historyItem = Utils.findRequiredView(source, R.id.historyItem, "field 'historyItem'");
		target.timeStamp = Utils.findRequiredViewAsType(source, R.id.timeStamp, "field 'timeStamp'", TextView.class);
		target.addressView = Utils.findRequiredViewAsType(source, R.id.addressView, "field 'addressView'", TextView.class);
		target.dataView = Utils.findRequiredViewAsType(source, R.id.dataView, "field 'dataView'", TextView.class);
	}

  /**
   * Fields are left set after unbind.
   */
  @Override
  public void unbind() {
  }
}
