package tw.com.jalvibex.plugin.node;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;

/**
 * The home screen's connection state: the Bluetooth status icon, the scan cooldown timer, nodes
 * flagged abnormal in the node list, and the overload panel (CountdownOverlay) that the
 * transition steps of a status drive.
 */
public class MeshNodeView {

    private final ImageView statusIcon;
    private final RecyclerView nodeList;
    private final CountdownOverlay overlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean found;
    private boolean paused;
    private boolean resetting;
    private boolean timerRunning;
    private boolean resumeScan;
    private final Runnable timerTask = this::onTimerEnd;

    public MeshNodeView(View overloadView, ImageView statusIcon, RecyclerView nodeList) {
        this.statusIcon = statusIcon;
        this.nodeList = nodeList;
        this.overlay = new CountdownOverlay(overloadView, nodeList, statusIcon);
    }

    /** Shows the connection on the status icon. */
    public void refreshStatus() {
        int icon;
        // Connected wins; grey means a scan is on, or a proxy was found and is not paused;
        // otherwise off.
        if (MainActivity.connected) icon = R.drawable.ic_ble_24_on;
        else if (ModenControlCommands.scanActive || (found && !paused)) icon = R.drawable.ic_ble_24_grey;
        else icon = R.drawable.ic_ble_24_off;
        statusIcon.setImageResource(icon);
    }

    /** Whether a node may be operated: no cooldown, reset or pause under way. */
    public boolean isReady() {
        // A measuring timer (scanning true) does not block operation; only a cooldown does.
        return !timerRunning && !resetting && !paused;
    }

    public void setResetting(boolean resetting) {
        this.resetting = resetting;
        // A reset drops the earlier find so the icon does not stay grey.
        if (resetting) found = false;
        refreshStatus();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        refreshStatus();
    }

    /** A proxy node of this network was found. */
    public void setFound(boolean found) {
        this.found = found;
        // Finding a proxy ends any reset or pause.
        resetting = false;
        paused = false;
        refreshStatus();
    }

    /**
     * Runs a timer of the given length; while scanning it only measures the scan, otherwise it is
     * the cooldown after which scanning resumes.
     */
    public void startTimer(long durationMs, boolean scanning) {
        // Only one timer at a time: a new one cancels the pending one.
        handler.removeCallbacks(timerTask);
        timerRunning = !scanning;
        resumeScan = !scanning;
        // A negative length runs the end at once, on the next pass of the main loop.
        handler.postDelayed(timerTask, Math.max(0, durationMs));
        refreshStatus();
    }

    private void onTimerEnd() {
        timerRunning = false;
        // Only a cooldown restarts scanning, and it also clears ModenControlCommands.coolingDown.
        if (resumeScan) {
            resumeScan = false;
            ModenControlCommands.coolingDown = false;
            if (MainActivity.autoScan != null) MainActivity.autoScan.start();
        }
        refreshStatus();
    }

    /** Marks the node at this address (temperature out of range) in the node list. */
    public void flagAbnormal(int address) {
        NodeDisplayState node = ModenControlCommands.nodesByAddress.get(address);
        // An address not in the list is ignored.
        if (node == null) return;
        node.setHighlight(true, node.getPosition());
        if (nodeList.getAdapter() != null) nodeList.getAdapter().notifyDataSetChanged();
    }

    /** The load level a status reports: drives the overload panel. */
    public void setTransitionSteps(int steps) {
        overlay.updateLevel(steps);
    }
}
