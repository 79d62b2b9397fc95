/*
 * Shows the nodes of the current mesh group as square tiles in a RecyclerView, reading them from
 * the shared static list MeshHomeController.nodes. showPage switches groups: it updates the shared
 * header views, runs a horizontal collapse-and-expand animation on the attached RecyclerView,
 * refills nodes from the chosen group, and refreshes both this adapter and groupAdapter.
 * attachViews must therefore run before the first page change. onBindViewHolder picks the tile's
 * images, overlays, tint and dimming from the node's checked state, type and forced mode, and tile
 * taps are passed by position to the listener set through setListener.
 */
package tw.com.jalvibex.plugin.ModenControl.Adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

public class MixedNodeAdapter extends RecyclerView.Adapter<MixedNodeAdapter.ViewHolder> {
	private final Context context;
	/**
	 * Set by attachViews; showPage calls its refreshView after every real page change.
	 */
	public MixedGroupAdapter groupAdapter;
	private OnItemActionListener listener;
	
	public MixedNodeAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Sizes a tile to one column of the screen width, using 4 or 3 columns. For example, a
	 * 1080-pixel screen in three columns gives a 360-pixel square tile and a 36-pixel indicator
	 * (360 * 0.1). Integer division drops any remainder.
	 */
	public static
	void layoutItemSize(ViewHolder holder) {
		int size = MainActivity.screenWidth/(MainActivity.fourColumns ? 4:3);
		holder.title.getLayoutParams().width = size;
		holder.color_overlay_container.getLayoutParams().width = size;
		holder.color_overlay_container.getLayoutParams().height = size;
		holder.feature_indicator.getLayoutParams().width = (int)(size * 0.1);
		holder.feature_indicator.getLayoutParams().height = (int)(size * 0.1);
	}
	
	/**
	 * Tries each candidate in order, lower-cased, and stops at the first one found in nodesByName
	 * or nodesByKey. Returns true only when a node was found and a command was sent. A name match
	 * sets on to true, while a key match leaves it false, and that flag decides whether an
	 * unmarked node is faded on or off.
	 */
	public boolean runNamedAction(ArrayList<String> nodeNames) {
		NodeDisplayState p = null;
		boolean on = false;
		for(String nodeName: nodeNames) {
			nodeName = nodeName.toLowerCase();
			if(ModenControlCommands.nodesByName.containsKey(nodeName)) {
				p = ModenControlCommands.nodesByName.get(nodeName);
				on = true;
				break;
			} else if(ModenControlCommands.nodesByKey.containsKey(nodeName)) {
				p = ModenControlCommands.nodesByKey.get(nodeName);
				break;
			}
		}
		
		if(p != null) {
			for(int i =0; i < MeshHomeController.nodes.size(); i++) {
				NodeDisplayState node = MeshHomeController.nodes.get(i);
				if(node != p)  continue;
			}
			String toastMsg;
			// A marked node is always sent a fade of 10 with the on flag set, however it was
			// matched, and gets a status-check toast; an unmarked node gets a fade of 0 that
			// follows on.
			if(p.isMarked()) {
				ModenControlCommands.sendNodeFade(p, 10, true, true);
				toastMsg = context.getString(R.string.action_status_check)+" " + p.getName();
			} else {
				ModenControlCommands.sendNodeFade(p,  0, true, on);
				toastMsg = p.getName() + " " + (on ? context.getString(R.string.action_generic_on):context.getString(R.string.action_generic_off));
			}
			ToastHelper.show(toastMsg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO,false);
			p.startBlink();
			return true;
		}
		return false;
	}
	
	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Positions passed here index MeshHomeController.nodes. Taps on a tile's image and on its
	 * title reach the same callbacks.
	 */
	public interface OnItemActionListener {
		void onNodeTileClick(int pos);
		void onNodeTileLongClick(int pos);
	}
	
	private RecyclerView recyclerView;
	
	/**
	 * Both fields start null, and both are needed by showPage: animateScaleSwap scales
	 * recyclerView and showPage calls groupAdapter.refreshView.
	 */
	public void attachViews(RecyclerView _nodeRv, MixedGroupAdapter _adapter) {
		this.recyclerView = _nodeRv;
		this.groupAdapter = _adapter;
	}
	
	/**
	 * pos may exceed the group count, so the modulo reduces it to a group index: with 5 groups,
	 * pos 7 shows group index 2 and the header reads 3/5. groups must not be empty. The header is
	 * rewritten on every call, but the early return skips the animation and reload when pos equals
	 * groupPosition, which stores the raw pos rather than the reduced index.
	 */
	public void showPage(int pos) {
		int group_pos = pos % MeshHomeController.groups.size();
		MeshGroup group = MeshHomeController.groups.get(group_pos);
		MeshHomeController.statusText.setText(String.format(Locale.US, "%d/%d", (group_pos + 1), MeshHomeController.groups.size()));
		MeshHomeController.titleText.setText(group.getName());
		// The icon is visible only for groups that are not selectable.
		MeshHomeController.iconImage.setVisibility(group.isSelectable() ? View.INVISIBLE : View.VISIBLE);
		if(pos == MeshHomeController.groupPosition) return;
		animateScaleSwap();
		MeshHomeController.groupPosition = pos;
		onSelectionChanged();
		// The shared list is replaced in place before notifyDataSetChanged, so positions later
		// handed to the listener refer to the new group's members.
		MeshHomeController.nodes.clear();
		MeshHomeController.nodes.addAll(MeshHomeController.groups.get(group_pos).getMembers());
		notifyDataSetChanged();
		groupAdapter.refreshView();
	}
	
	@Override
	public int getItemCount() {
		return MeshHomeController.nodes.size();
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so the same id points at a different node after a page
		// change.
		return position;
	}
	
	public void onSelectionChanged() {
	}
	
	/**
	 * Shrinks the list's width to zero and starts the expanding animator from the first animator's
	 * end callback. Neither animator sets a duration, so each uses the animator default. showPage
	 * swaps the data right after this returns, so the new tiles appear during the collapse.
	 */
	public void animateScaleSwap() {
		ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(recyclerView, "scaleX", 1, 0.0f);
		ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(recyclerView, "scaleX", 0f, 1f);
		
		scaleX1.setInterpolator(new DecelerateInterpolator());
		scaleX2.setInterpolator(new AccelerateDecelerateInterpolator());
		scaleX1.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				scaleX2.start();
			}
		});
		scaleX1.start();
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		NodeDisplayState node = MeshHomeController.nodes.get(position);
		layoutItemSize(holder);
		// Stores the bound image view on the node; when a holder is recycled, the node bound most
		// recently owns that view.
		node.icon = holder.img;
		// Custom images are shown at 70% scale and default images at full size. Both branches set
		// the scale because recycled holders keep their old values.
		if(node.isDefaultImage()) {
			holder.color_overlay_container.setScaleX(1.0f);
			holder.color_overlay_container.setScaleY(1.0f);
		} else {
			holder.color_overlay_container.setScaleX(0.7f);
			holder.color_overlay_container.setScaleY(0.7f);
		}
		if(node.isChecked()) {
			holder.title.setTextColor(context.getResources().getColor(R.color.nordicSun));
			switch(node.getType()) {
				case 8:
					// node.level indexes nodeOnImageUris, so it must be within that array's
					// bounds.
					holder.img.setImageURI(MeshHomeController.nodeOnImageUris[node.level]);
					holder.color_overlay_pure.setVisibility(View.INVISIBLE);
					holder.color_overlay.setVisibility(View.INVISIBLE);
					break;
				case 4: {
					
					// While the node is highlighted, the color comes from getPosition instead of
					// the display color. The value 65793 shows the pure-RGB on overlay without a
					// tint. Any other value tints bulb_mask3 after OR-ing in 0x80000000, which
					// sets the top alpha bit: a color with alpha 0 gets alpha 0x80.
					int c = node.isHighlighted() ? node.getPosition():node.getDisplayColor();
					if(c == 65793) {
						if(node.isDefaultImage()) {
							holder.img.setImageResource(R.drawable.ic_lamp_off);
						} else
							holder.img.setImageURI(node.getImageUri(1));
						holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_on_pure_rgb);
						holder.color_overlay_pure.setVisibility(View.VISIBLE);
						holder.color_overlay.setVisibility(View.INVISIBLE);
					} else {
						if(node.isDefaultImage()) {
							holder.img.setImageResource(R.drawable.ic_lamp_off);
							holder.color_overlay_pure.setVisibility(View.INVISIBLE);
						} else {
							holder.color_overlay_pure.setVisibility(View.VISIBLE);
							holder.img.setImageURI(node.getImageUri(1));
						}
						holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
						holder.color_overlay.setImageResource(R.drawable.bulb_mask3);
						holder.color_overlay.setVisibility(View.VISIBLE);
						holder.color_overlay.setColorFilter(c | 0x80000000, PorterDuff.Mode.SRC_IN);
					}
				}
				break;
				case 7: {
					if(node.isDefaultImage()) {
						holder.img.setImageResource(R.drawable.ic_lamp_off);
						holder.color_overlay_pure.setVisibility(View.INVISIBLE);
					} else {
						holder.color_overlay_pure.setVisibility(View.VISIBLE);
						holder.img.setImageURI(node.getImageUri(1));
					}
					holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
					holder.color_overlay.setImageResource(R.drawable.bulb_mask3);
					holder.color_overlay.setVisibility(View.VISIBLE);
					// Unlike type 4, the tint color here is used without changing its alpha.
					holder.color_overlay.setColorFilter(node.isHighlighted() ? node.getPosition():node.getAlphaColor(),PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
					holder.img.setImageURI(node.getImageUri(1));
					holder.color_overlay_pure.setVisibility(View.INVISIBLE);
					holder.color_overlay.setVisibility(View.INVISIBLE);
					break;
			}
		} else {
			// Unchecked nodes use their off image, either nodeOffImageUris by level for type 8 or
			// image index 0 for the others.
			if(node.getType() == 8) {
				holder.img.setImageURI(MeshHomeController.nodeOffImageUris[node.level]);
			} else {
				holder.img.setImageURI(node.getImageUri(0));
			}
			holder.title.setTextColor(context.getResources().getColor(R.color.bulbNordicMediumGray));
			switch(node.getType()) {
				// Types 4 and 7 show bulb_mask2 tinted light gray whenever they are unchecked.
				case 4:
				case 7: {
					holder.color_overlay_pure.setImageResource(R.drawable.ic_lamp_off_pure);
					if(node.isDefaultImage()) {
						holder.color_overlay_pure.setVisibility(View.INVISIBLE);
					} else {
						holder.color_overlay_pure.setVisibility(View.VISIBLE);
					}
					holder.color_overlay.setImageResource(R.drawable.bulb_mask2);
					holder.color_overlay.setVisibility(View.VISIBLE);
					holder.color_overlay.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
					holder.color_overlay_pure.setVisibility(View.INVISIBLE);
					holder.color_overlay.setVisibility(View.INVISIBLE);
					break;
			}
		}
		// Nodes not in forced mode are dimmed to 30% opacity on all three image layers and lose
		// the indicator. In forced mode, the indicator shows only for nodes that are not
		// selectable.
		if(!node.isForcedMode()) {
			holder.img.setAlpha(0.3f);
			holder.color_overlay.setAlpha(0.3f);
			holder.color_overlay_pure.setAlpha(0.3f);
			holder.feature_indicator_container.setVisibility(View.INVISIBLE);
		} else {
			holder.img.setAlpha(1.0f);
			holder.color_overlay.setAlpha(1.0f);
			holder.color_overlay_pure.setAlpha(1.0f);
			holder.feature_indicator_container.setVisibility(node.isSelectable()?View.INVISIBLE:View.VISIBLE);
		}
		
		holder.title.setText(node.getName());
		holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mixed_group_item_node, parent, false);
		return new ViewHolder(view);
	}
	
	@SuppressLint("NonConstantResourceId")
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		@BindView(R.id.color_overlay)
		ImageView color_overlay, color_overlay_pure;
		
		@BindView(R.id.feature_indicator)
		View feature_indicator, feature_indicator_container, color_overlay_container;
		
		@BindView(R.id.title)
		TextView title;
		
		@BindView(R.id.img)
		ImageView img;
		
		/**
		 * setClipToOutline exists only from API 21, hence the version check.
		 */
		public ViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				img.setClipToOutline(true);
			}
			img.setOnClickListener(this::onImageClick);
			title.setOnClickListener(this::onTitleClick);
			img.setOnLongClickListener(this::onImageLongClick);
			title.setOnLongClickListener(this::onTitleLongClick);
		}
		
		private void onImageClick(View v) {
			// getAdapterPosition is negative while the holder has no position (for example, during
			// a pending data change), so those taps are dropped. setListener must have been called
			// before any tap arrives.
			int position = getAdapterPosition();
			if(position >= 0) {
				listener.onNodeTileClick(position);
			}
		}
		
		private void onTitleClick(View v) {
			int position = getAdapterPosition();
			if(position >= 0) {
				listener.onNodeTileClick(position);
			}
		}
		
		private boolean onImageLongClick(View view) {
			final int position = getAdapterPosition();
			if(position >= 0) {
				NodeDisplayState node = MeshHomeController.nodes.get(position);
				// The long press is consumed only for nodes that are not selectable or are of type
				// 8; returning false leaves other long presses to the view.
				if(!node.isSelectable() || node.getType() == 8) {
					listener.onNodeTileLongClick(position);
					return true;
				}
			}
			return false;
		}
		
		private boolean onTitleLongClick(View view) {
			final int position = getAdapterPosition();
			if(position >= 0) {
				NodeDisplayState node = MeshHomeController.nodes.get(position);
				// Applies the same rule as the image long press, so both parts of a tile behave
				// alike.
				if(!node.isSelectable() || node.getType() == 8) {
					listener.onNodeTileLongClick(position);
					return true;
				}
			}
			return false;
		}
	}
}
