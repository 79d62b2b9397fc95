/*
 * Sends a queue of node addresses one at a time while a spinner runs. startUpdate fills the queue
 * and observes the controller's busyLive. Each non-null value sends the next address, and true
 * values filter the queue first. Once the queue is empty, finish stops observing, hides the
 * spinner, stores the sync marker and reloads the network if the local source address lacked a
 * node. bind must run before show, hide or isVisible, because it supplies the views.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import loading.drawable.SpinnerDrawable;

import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;

public class ProgressIndicator {
    private View rootView;
    private ImageView spinnerView;
    List<Integer> pendingNodes = new ArrayList<>();
    private SpinnerDrawable spinner;
    private boolean hasPendingRemoval; // 本機來源位址尚無節點，結束時需重新載入

    /**
     * A single stored instance lets finish remove exactly the observer startUpdate registered.
     */
    private final Observer<Boolean> observer = aBoolean -> onChanged(aBoolean);

    /**
     * Keeps queue order, but drops each entry equal to lastSourceAddress that still has no node
     * and appends one copy. So [L, A, B] becomes [A, B, L], and repeated L entries collapse to
     * one.
     */
    private void filterPendingNodes() {
        List<Integer> pending = new ArrayList<>(pendingNodes);
        pendingNodes.clear();
        hasPendingRemoval = false;
        for (int addr : pending) {
            // 本機來源位址若尚無節點，先跳過
            if (addr != MeshHomeController.lastSourceAddress || ModenControlCommands.nodesByAddress.get(addr) != null) {
                pendingNodes.add(addr);
            } else {
                hasPendingRemoval = true;
            }
        }
        if (hasPendingRemoval) {
            // 移到佇列最後
            pendingNodes.add(MeshHomeController.lastSourceAddress);
        }
    }

    private int computeGroupMask(NodeDisplayState node) {
        int mask = 0;
        for (Integer addr : node.getAddresses()) {
            // Each address sets bit (addr − 0xC000) / 256, so 0xC000 gives bit 0 and 0xC105 gives
            // bit 1. Java takes shift counts mod 32, so larger offsets wrap.
            mask |= (1 << ((addr - 0xC000) / 256));
        }
        return mask | 0x5000000;
    }

    private void onChanged(Boolean buzy) {
        // finish leaves null in busyLive, which LiveData hands a new observer first; null must not
        // start a send.
        if(buzy==null) return;
        sendNextNode(buzy);
    }

    private void sendNextNode(boolean removeDeletedNode) {
        if(pendingNodes.size()==0){
            finish();
        }else {
            // RetryTimer in state 12 posts false after its retries run out, so that path sends on
            // without filtering.
            if(removeDeletedNode){
                filterPendingNodes();
            }
            int addr=pendingNodes.get(0);
            // The Integer cast removes by value, whereas remove(int) would treat addr as an index.
            pendingNodes.remove((Integer)addr);
            NodeDisplayState last;
            // Unknown addresses get a fresh node with the bare 0x5000000 value and address 0.
            // Known ones get their group mask and address 1.
            if((last =ModenControlCommands.nodesByAddress.get(addr))==null) {
                last = ModenControlCommands.createNode(addr);
                last.setPackedValue(0x5000000);
                last.setAddress(0);
            }else {
                last.setPackedValue(computeGroupMask(last));
                last.setAddress(1);
            }
            Log.d("DDD","STX_PACKET_NODE_UPDATED: "+last.getAddressString());

            ModenControlCommands.sendNodeWithFlag(last, 12,true);    //更新节点狀態
        }
    }

    public void hide() {
        rootView.setVisibility(View.INVISIBLE);//轉動圖示
        spinnerView.setVisibility(View.INVISIBLE);//轉動圖示
        spinner.stop();
    }

    public boolean isVisible() {
        return rootView.getVisibility()==View.VISIBLE;
    }

    public void bind(View rootView) {
        this.rootView=rootView;
        spinnerView =rootView.findViewById(R.id.device_updating_image);
        initSpinner();
    }

    public void initSpinner() {
        spinner=new SpinnerDrawable();
        spinner.setColor(ContextCompat.getColor(MainActivity.activity, R.color.navyblue));//轉動圖示
        spinnerView.setImageDrawable(spinner);
        spinnerView.setBackgroundColor(0);
    }

    public void show() {
        startSpinner();
    }

    public void startSpinner() {
        rootView.setVisibility(View.VISIBLE);//轉動圖示
        spinnerView.setVisibility(View.VISIBLE);
        spinner.start();
    }

    public void startUpdate(List<Integer> pendingGroups) {
        pendingNodes.clear();
        pendingNodes.addAll(pendingGroups);
        MainActivity.nodeController.busyLive.observe(MainActivity.activity,observer);
    }

    /**
     * The observer is removed before the null reset so this indicator ignores its own reset.
     * commit writes the marker synchronously before the optional reload.
     */
    @SuppressLint("ApplySharedPref")
    public void finish() {
        MainActivity.nodeController.busyLive.removeObserver(observer);
        MainActivity.nodeController.busyLive.setValue(null);
        hide();
        Log.d("DDD.aaa", "remove nodeKey");
        MeshHomeController.prefs.edit().putString(MainActivity.nodeController.nodeSyncKey , "AAA").commit();
        if(hasPendingRemoval) {
            MainActivity.meshViewModel.reloadNetwork();
        }
    }
}
