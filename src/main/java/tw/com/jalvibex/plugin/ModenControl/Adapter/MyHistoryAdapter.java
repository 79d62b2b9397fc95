/*
 * Shows a list of AddressPair entries in a RecyclerView, one history_item row each, with a
 * minutes:seconds stamp, the formatted address and the formatted device. The adapter keeps the
 * caller's list object rather than a copy, so addItem changes that list and outside changes appear
 * on the next refresh. Tapping a row sends that row's entry to the HistoryItemListener.
 * setListener must be called before any tap, because the click handler calls the listener without
 * a null check.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.plugin.node.AddressPair;

public class MyHistoryAdapter extends RecyclerView.Adapter<MyHistoryAdapter.ListViewHolder> {
	
	private SimpleDateFormat timeFormat;
	
	@FunctionalInterface
	public interface HistoryItemListener {
		void onHistorySelected(AddressPair item);
	}
	
	private HistoryItemListener listener;
	
	public MyHistoryAdapter(Context context, List<AddressPair> listItems) {
		this.items = listItems;
		// Hours and dates are dropped, so a time of 12:34:56 shows as "34:56".
		timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
	}
	
	private List<AddressPair> items;
	
	public void setListener(HistoryItemListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	public void addItem(AddressPair item) {
		// Putting new entries at index 0 keeps the newest at the top. notifyDataSetChanged then
		// rebinds every row, because each position moves down by one.
		items.add(0, item);
		notifyDataSetChanged();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onBindViewHolder(ListViewHolder holder, int position) {
		AddressPair item = items.get(position);
		String timeStamp = timeFormat.format(item.getTimestamp());
		holder.timeStamp.setText(timeStamp);
		holder.addressView.setText(item.formatAddress());
		holder.dataView.setText(item .formatDevice());
	}
	
	@Override
	public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.history_item, parent, false);
		return new ListViewHolder(convertView);
	}
	
	class ListViewHolder extends RecyclerView.ViewHolder {
		
		@BindView(R.id.historyItem)
		View historyItem;
		
		@BindView(R.id.timeStamp)
		TextView timeStamp;
		
		@BindView(R.id.addressView)
		TextView addressView;
		
		@BindView(R.id.dataView)
		TextView dataView;
		
		ListViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			// The listener is attached once per holder. The position is read at click time, so a
			// recycled holder reports its current row.
			historyItem.setOnClickListener(this::onItemClick);
		}
		
		private void onItemClick(View v) {
			// getAdapterPosition gives -1 (NO_POSITION) while the row is being removed or layout
			// is pending, so that click is ignored.
			final int pos = getAdapterPosition();
			if(pos < 0) return;
			listener.onHistorySelected(items.get(pos));
		}
	}
}
