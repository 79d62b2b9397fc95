/*
 * Shows a list of mesh nodes and moves a node to a peer adapter's list when the same row is
 * pressed twice within 300 ms. Each row's touch events go through onTouchItem, which plays the
 * click sound and passes the event to handleTouch. handleTouch tracks clickCount and
 * pendingPosition, and a delayed runnable on the handler clears both after 300 ms. setup must run
 * before any view holder is built, because the holder constructor and the binder read countView
 * and context, which setup stores.
 */
package tw.com.jalvibex.plugin.ModenConfig.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;

public class DoubleClickAdapter extends RecyclerView.Adapter<DoubleClickAdapter.ListViewHolder>
{
    /**
     * Live list passed in by the caller; a double tap removes rows from it, and getItems returns
     * this same object.
     */
    private List<MeshConfig.Node> items;
    /**
     * Number of ACTION_DOWN events since the current 300 ms window opened; 0 means no window is
     * running.
     */
    private int clickCount = 0;
    /**
     * Row pressed first in the current window, or -1 when none.
     */
    private int pendingPosition = -1;
    /**
     * Created in onCreateViewHolder, so it is null until the first row view is inflated; the catch
     * in resetClickState absorbs a removeCallbacks call made before then.
     */
    private Handler handler;
    private Runnable resetRunnable;   // <-- 關鍵：指向 cancelPending()

    public DoubleClickAdapter(List<MeshConfig.Node> list_dragdrop)
    {
        this.items = list_dragdrop;
    }

    /**
     * Manually reset the click-state so the next click is treated as the first one.
     * @param remove true - also cancel any pending reset-timer.
     */
    private void resetClickState(boolean remove)
    {
        try
        {

            if(remove)
            {
                // Needed when resetting early, so the old timer cannot clear the state of a window
                // that opens afterwards.
                handler.removeCallbacks(resetRunnable);
            }
            // Clearing both fields makes the next ACTION_DOWN open a fresh window, whether the
            // timer or a finished double tap called this.
            clickCount = 0;
            pendingPosition = -1;
        }
        catch (Exception ex) {}
    }    // end of resetClickState


    /**
     * Chooses which list's size goes into countView after a move: true for this adapter's list,
     * false for the peer's.
     */
    private boolean useOwnList;
    /**
     * Adapter that receives the nodes removed from this one.
     */
    private DoubleClickAdapter peer;
    private void handleTouch(MotionEvent event, int position)
    {
        // ACTION_DOWN falls through into ACTION_UP, which only breaks, so only presses change the
        // click state.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                if(clickCount == 0)
                {
                    // The first press opens the window: after 300 ms resetRunnable clears the
                    // count and the pending row.
                    handler.postDelayed(resetRunnable, 300);
                }
                clickCount++;

                //The user has clicked on the same item twice within 0.3 seconds; handle the double-tap operation
                if(pendingPosition == position)
                {
                    // Example: a first press on row 2 sets pendingPosition to 2 with count 1; a
                    // second press on row 2 before the timer fires makes count 2 and moves the
                    // node.
                    if(clickCount == 2)
                    {
                        // State is cleared and the timer removed before the move, so the next
                        // press starts a new window.
                        resetClickState(true);

                        MeshConfig.Node item = items.get(position);

                        items.remove(item);
                        notifyDataSetChanged();

                        // The node is appended to the end of the peer's list; both adapters redraw
                        // in full because positions shift on both sides.
                        peer.items.add(item);
                        peer.notifyDataSetChanged();
                        // Example: with 5 nodes here and 3 in the peer, a move leaves 4 and 4, so
                        // the label ends in 4 in either mode.
                        String text = countView.getContext().getString(R.string.num_of_nodes) + (useOwnList ? items.size() : peer.items.size());
                        countView.setText(text);

                    }
                }    // end of if(pendingPosition == position)
                else if(pendingPosition == -1)
                {
                    // Remembers the row; a press on another row before the timer fires clears
                    // everything, so the double tap must start over.
                    pendingPosition = position;
                }
                else
                {
                    // The user clicked on a different item: reset any current state
                    resetClickState(true);
                }
            }
            case MotionEvent.ACTION_UP:
            {
                break;
            }
            default:    break;
        }    // end of switch (event.getAction())
    }    // end of handleTouch


    public TextView countView;
    private Context context;
    private AudioManager audioManager;
    /**
     * Stores the count label, the peer and the label mode, and takes the context and the audio
     * service from the label.
     */
    public void setup(TextView textView, DoubleClickAdapter peer, boolean useOwnList)
    {
        this.countView = textView;
        this.peer = peer;
        this.useOwnList = useOwnList;

        context = textView.getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    private boolean onTouchItem(int position, View v, MotionEvent event)
    {
        // The sound plays for every motion event passed in, not only for presses.
        audioManager.playSoundEffect(MainActivity.clickEffectType, MainActivity.clickEffectVolume);
        handleTouch(event, position);

        // Returning false leaves the event unconsumed by this listener.
        return false;    
    }    // end of onTouchItem


    @Override
    public int getItemCount()
    {
        return items.size();
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(ListViewHolder holder, int position)
    {
        MeshConfig.Node item = items.get(position);
        holder.text.setText(item.getName());
        holder.img.setImageURI(item.getImageUri());
        holder.img.setBackground(context.getResources().getDrawable(R.drawable.ic_device_bg_transparent));
        holder.linearLayout.setTag(position);
        // The lambda keeps the position from this bind; after a move both adapters call
        // notifyDataSetChanged, which rebinds rows with their new positions.
        holder.linearLayout.setOnTouchListener((v, event) -> onTouchItem(position, v, event));
    }    // end of onBindViewHolder


    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.dragdrop_item, parent, false);

        // Each new holder replaces handler and resetRunnable; the handler posts to the looper of
        // the thread that creates the views.
        handler = new Handler(Looper.myLooper());            // The handler of the main thread
        resetRunnable = () -> cancelPending();               // Reset the clickable attributes after 0.3 seconds

        return new ListViewHolder(itemView);
    }


    class ListViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.node)
        LinearLayout linearLayout;
        @BindView(R.id.text)
        TextView text;
        @BindView(R.id.image)
        ImageView img;

        ListViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);

            // Reads countView, so setup must already have run.
            text.setTextColor(countView.getContext().getResources().getColor(R.color.milkwhite));
        }
    }    // end of class ListViewHolder


    /**
     *
     * Cancel the current pending double-click waiting status.
     */
    private void cancelPending()              { resetClickState(false); }


    /**
     * Returns the live list, not a copy.
     */
    public List<MeshConfig.Node> getItems()   { return items; }


}
