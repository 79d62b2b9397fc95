/*
 * Lists mesh groups as tiles for jumping to a group, reading either ModenConfigActivity.meshData
 * when constructed with true or MeshHomeController.groups otherwise. The first group in either
 * list is never shown: the item count is the list size minus one, and adapter position p maps to
 * list index p + 1. The same +1 is applied to the positions passed to GroupSelectListener, so
 * callbacks receive list indices rather than adapter positions. Tiles are sized to the same column
 * width as the node tiles.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.node.MeshGroup;

public class SwitchToGroupAdapter extends RecyclerView.Adapter<SwitchToGroupAdapter.ViewHolder> {
	
	/**
	 * Fixed at construction; it selects both the data source and which binding branch runs.
	 */
	private final boolean switchGroups;
	
	public SwitchToGroupAdapter(boolean _switchGroups) {
		switchGroups = _switchGroups;
	}
	
	/**
	 * Uses the same column width as the node tiles. For example, a 360-pixel column gives a
	 * 252-pixel square container (360 * 0.7) and a 36-pixel indicator.
	 */
	public static
	void applyItemLayout(ViewHolder holder) {
		int size = MainActivity.screenWidth/(MainActivity.fourColumns ? 4:3);
		holder.name.getLayoutParams().width = size;
		holder.switchGroupItemContainer.getLayoutParams().width = (int)(size * 0.7f);
		holder.switchGroupItemContainer.getLayoutParams().height = (int)(size * 0.7f);
		holder.feature_indicator.getLayoutParams().width = (int)(size * 0.1f);
		holder.feature_indicator.getLayoutParams().height = (int)(size * 0.1f);
	}
	
	@Override
	public int getItemCount() {
		// With a single group, the grid is empty.
		return (switchGroups ? ModenConfigActivity.meshData.getGroups() : MeshHomeController.groups).size()-1;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void onBindViewHolder(SwitchToGroupAdapter.ViewHolder holder, int position) {
		// Skips list index 0, so adapter position 0 binds the second group.
		int i = position + 1;
		applyItemLayout(holder);
		if(switchGroups) {
			MeshConfig.Group group = ModenConfigActivity.meshData.getGroups().get(i);
			holder.name.setText(group.getName());
			holder.groupImage.setImageURI(group.getImageUri());
			// In config mode the indicator is always hidden and the title color is left as
			// inflated.
			holder.feature_indicator.setVisibility(View.INVISIBLE);
		} else {
			MeshGroup group = MeshHomeController.groups.get(i);
			holder.name.setText(group.getName());
			// Checked groups use icon index 1 and the sun color; unchecked groups use index 0 and
			// gray.
			holder.groupImage.setImageURI(group.getIconUri(group.isChecked() ? 1 : 0));
			holder.name.setTextColor(MainActivity.activity.getResources().getColor(group.isChecked() ? R.color.stxSun : R.color.nordicMediumGray));
			holder.feature_indicator.setVisibility(group.isSelectable() ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_switch_to_group, parent, false);
		return new ViewHolder(view);
	}
	
	public interface GroupSelectListener {
		void onGroupClick(int position);
		
		void onGroupLongClick(int position);
	}
	
	/**
	 * Must be set before the first tap, since both handlers call it without a null check.
	 */
	private GroupSelectListener listener;
	
	public void setListener(GroupSelectListener listener) {
		this.listener = listener;
	}
	
	@SuppressLint("NonConstantResourceId")
	public class ViewHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.switchGroupItemContainer)
		ConstraintLayout switchGroupItemContainer;
		
		@BindView(R.id.groupImage)
		ImageView groupImage;
		
		@BindView(R.id.name)
		TextView name;
  
		@BindView(R.id.feature_indicator)
		ImageView feature_indicator;
		
		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				groupImage.setClipToOutline(true);
			}
			itemView.setOnClickListener(this::onItemClick);
			itemView.setOnLongClickListener(this::onItemLongClick);
		}
		
		private void onItemClick(View v) {
			final int pos = getAdapterPosition();
			if(pos >= 0) {
				// Adds 1 so the listener receives the group-list index; for example, the first
				// tile reports 1.
				listener.onGroupClick(pos + 1);
			}
		}
		
		private boolean onItemLongClick(View view) {
			final int pos = getAdapterPosition();
			if(pos >= 0) {
				// The long press is consumed whenever the holder has a valid position.
				listener.onGroupLongClick(pos+1);
				return true;
			}
			return false;
		}
	}
}
