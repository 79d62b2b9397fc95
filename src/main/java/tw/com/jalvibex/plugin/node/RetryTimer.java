/*
 * Retransmits one command to one node until its reply flag is set or retries run out. start and
 * startDelayed record the node, state and retries and clear the flags without sending anything.
 * scheduleRetry then sends the state's command and posts a timeout delayMs later. On each timeout,
 * a set flag triggers the state's follow-up UI, remaining retries cause another send, and
 * exhaustion reports no response or, for state 12, hands control back through busyLive. The reply
 * flags are public for outside code to set.
 */
package tw.com.jalvibex.plugin.node;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Objects;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.ConfigNodeReset;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

public class RetryTimer {
    /**
     * Bound to the constructing thread's looper: requireNonNull throws if that thread has none,
     * and every timeout runs on that thread.
     */
    Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    public NodeDisplayState node;
    private int retriesLeft;
    /**
     * With 2 retries and one scheduleRetry call after start, sends go out at 0, 500 and 1000 ms,
     * and the failure path runs at 1500 ms.
     */
    int delayMs = 500;
    public int state = 0;
    public int param;
    public boolean featureReplied;
    public boolean turnOn;
    public boolean lampTimerReplied;
    public boolean timerReplied;
    public boolean lockReplied;
    public boolean onOffReplied;
    public boolean codeReplied;
    public boolean resetReplied;
    /**
     * One Runnable instance lets removeCallbacks in stop cancel the timeout that scheduleRetry
     * posted.
     */
    private final Runnable retransmitTask = () -> onTimeout();

    // Reply flag that belongs to the current state
    private boolean hasReply() {
        switch(this.state) {
            case 1:
            case 2:return timerReplied;
            case 5:return featureReplied;
            case 7:return codeReplied;
            case 9:return lockReplied;
            case 11:return lampTimerReplied;
            case 12:return resetReplied;
            // States 0, -1, 4, 8, 10 and any other code use onOffReplied.
            default:
                return onOffReplied;
        }
    }

    private void onTimeout() {
        if (hasReply()) {
            // With a reply, state 2 opens the timer settings, and states 0 and 5 open the extra
            // feature only while featureActive is set and featureNode is null. Every other state
            // just clears featureActive.
            switch(this.state) {
                case 2:VirtualNodeFragment.mixedFragment.openTimerSetting();break;
                case 0:
                case 5:if(MainActivity.featureActive && MainActivity.featureNode==null) VirtualNodeFragment.mixedFragment.openExtraFeature(false,MainActivity.nodeController.pendingPayload);break;
                default:MainActivity.featureActive=false;
            }
        }else if (retriesLeft > 0) {
            retriesLeft--;
            Log.d("DDD","retransmit..."+state);
            // Returning early skips stop, which keeps node and flags for the next round.
            scheduleRetry();
            return;
        }else{
            // State 12 shows nothing to the user. It hands control back only while busyLive is
            // TRUE; otherwise only the final stop runs.
            if(state==12){
                if(Boolean.TRUE.equals(MainActivity.nodeController.busyLive.getValue())) {   // null once the sync has finished
                    // stop comes before setValue(false) because LiveData delivers to active
                    // observers synchronously, for example ProgressIndicator sending its next
                    // node. A later stop would cancel any timeout posted on this timer during that
                    // delivery.
                    stop();
                    MainActivity.nodeController.busyLive.setValue(false);
                    return;
                }
            }else {
                // All other states warn by toast and speech, then refresh group state and both
                // adapters.
                node.onChecked(true);
                String msg = node.getName() + " " + MainActivity.activity.getString(R.string.status_no_response);
                ToastHelper.show(msg, ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_WARNING, false);
                MainActivity.speakIfEnabled(msg);
                MainActivity.nodeController.refreshGroupStates(node);
                VirtualNodeFragment.mixedFragment.groupAdapter.refreshView();
                VirtualNodeFragment.mixedFragment.nodeAdapter.notifyDataSetChanged();
                MainActivity.featureActive = false;
            }
        }
        stop();
    }


    private void sendCommand() {
        // Each state maps to one message: state 8 sends param as a built payload, and state 4
        // sends a config reset to the node's unicast address.
        switch(this.state) {
            case -1:ModenControlCommands.sendLevel(node,true,true);break;
            case 1:
            case 2:ModenControlCommands.sendNodeVendorCommand(node,1,0);break;
            case 4:
                ConfigNodeReset configNodeReset=new ConfigNodeReset();
                ModenControlCommands.sendMessage(node.node.getUnicastAddress(),configNodeReset);
                break;
            case 5:ModenControlCommands.sendNodeVendorCommand(node,9,0);break;
            case 7:ModenControlCommands.sendNodeCode(node,3);break;
            case 8:ModenControlCommands.sendNodeBuiltPayload(node,param);break;
            case 9:ModenControlCommands.sendNodeVendorCommand(node,13,0);break;
            case 10:ModenControlCommands.requestState(node);break;
            case 11:ModenControlCommands.sendNodeVendorCommand(node,4,0);break;
            case 12:ModenControlCommands.sendNodeVendorCommand(node,6,0);break;
            default:
                // State 0 and unlisted codes send the on/off set for visible nodes outside types
                // 1–3, and otherwise only request the state.
                int type=node.getType();
                if(type!=1 && type!=2 && type!=3 && node.isVisible())
                        ModenControlCommands.sendOnOffSet(node,turnOn);
                    else
                        ModenControlCommands.requestState(node);
        }

    }

    public void start(NodeDisplayState node, int action, int retries, boolean on){
        this.node=node;
        // Nothing is sent until scheduleRetry is called.
        retriesLeft=retries;
        state=action;
        turnOn=on;
        featureReplied=timerReplied=lampTimerReplied=lockReplied=onOffReplied=codeReplied=resetReplied=false;
    }

    public void startDelayed(NodeDisplayState node, int retries, int param) {
        this.node=node;
        retriesLeft=retries;
        this.param=param;
        // State 8 sends the stored param as its payload, and its reply is read from onOffReplied.
        state=8;
        turnOn=true;
        featureReplied=timerReplied=lampTimerReplied=lockReplied=onOffReplied=codeReplied=resetReplied=false;
    }

    public void scheduleRetry() {
        // Each call sends once and posts one more timeout.
        sendCommand();
        handler.postDelayed(retransmitTask, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(retransmitTask);
        // sendCommand reads node, so the timer has to be started again before the next
        // scheduleRetry.
        node=null;
        featureReplied=timerReplied=lockReplied=onOffReplied=codeReplied=resetReplied=false;
    }
}
