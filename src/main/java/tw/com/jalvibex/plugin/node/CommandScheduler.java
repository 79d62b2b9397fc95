/*
 * Repeats a mesh group command on a timer. start or startWithRetry loads the group, a state code,
 * a retry count and an on/off flag, but neither sends anything, so the caller must then call
 * schedule. Each schedule sends the command chosen by the state and posts a tick after intervalMs.
 * Each tick spends one retry and schedules again, so N retries give N+1 sends; when none remain,
 * the tick runs a final action for the state and stops. All timing runs on the looper of the
 * thread that built the scheduler.
 */
package tw.com.jalvibex.plugin.node;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;

public class CommandScheduler {
    /**
     * On/off value used by the default send in dispatchState.
     */
    public boolean pending;
    /**
     * Bound to the constructing thread's looper; requireNonNull throws at construction on a thread
     * that has none.
     */
    Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    int intervalMs = 500;
    private int retries;
    private int state = 0;
    private MeshGroup node;
    /**
     * Kept as one instance so cancel removes exactly the callback that schedule posted.
     */
    private final Runnable tickTask = this::tick;

    // Re-sends the command while retries remain, then stops.
    private void tick() {
        if (retries > 0) {
            retries--;
            switch (state) {
                case 2:
                case 1:
                    break;
                case 5:
                case 0:
                    // Before the next send, states 0 and 5 may open the extra feature view, but
                    // only while the feature is on and no feature group is set.
                    if (MainActivity.featureActive && MainActivity.featureGroup == null)
                        VirtualNodeFragment.mixedFragment.openExtraFeature(true, null);
                    break;

                default:
                    break;
            }
            schedule();
        } else {
            switch (state) {
                case 1:
                    break;
                case 4:
                    // State 4 drops the group once its retries are spent; for example, start(g, 4,
                    // 2, x) plus schedule sends three queries and then removes g.
                    MeshHomeController.removeGroup(node);
                    break;
                default:
                    break;
            }
            cancel();
        }
    }

    private void dispatchState() {
        switch (state) {
            case -1:
                ModenControlCommands.sendGroupOnOffUnacked(MainActivity.meshViewModel, node);
                break;
            case 11:
                ModenControlCommands.sendGroupVendorCommand(node, 4, 0);
                break;
            case 1:
            case 2:
                ModenControlCommands.sendGroupVendorCommand(node, 3, 0);
                break;
            case 4:
                ModenControlCommands.sendGroupQuery(MainActivity.meshViewModel, node);
                break;
            case 5:
                ModenControlCommands.sendGroupVendorCommand(node, 9, 0);
                break;
            case 7:
                ModenControlCommands.sendGroupCode(node, 3);
                break;
            case 8:
                ModenControlCommands.sendGroupVendorCommand(node, 7, 0);
                break;
            // Every state without its own case, including 0, sends plain on/off using pending.
            default:
                ModenControlCommands.sendGroupOnOff(node, pending);
                break;
        }
    }

    public void start(MeshGroup group, int state, int retries, boolean pending) {
        this.node = group;
        this.retries = retries;
        this.state = state;
        this.pending = pending;
    }

    public void startWithRetry(MeshGroup group, int retries, int brightness) {
        this.node = group;
        this.retries = retries;
        // State 8 makes each send vendor command 7 with argument 0.
        this.state = 8;
        this.pending = true;
    }

    public void schedule() {
        dispatchState();
        handler.postDelayed(tickTask, intervalMs);
    }

    public void cancel() {
        handler.removeCallbacks(tickTask);
    }
}
