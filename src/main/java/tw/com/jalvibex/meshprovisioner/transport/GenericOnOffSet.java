package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/**
 * Generic OnOff Set (0x8202), acknowledged: state (the devices take a level, 0 being off),
 * transaction id, transition time and delay.
 */
public class GenericOnOffSet extends GenericMessage {

    private final int state;
    private final int tid;
    private final int transitionTime;
    private final int delay;

    public GenericOnOffSet(ApplicationKey appKey, int state, int tid, int transitionTime, int delay) {
        super(appKey);
        this.state = state;
        this.tid = tid;
        this.transitionTime = transitionTime;
        this.delay = delay;
    }

    @Override
    public int getOpCode() {
        return 0x8202;
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{(byte) state, (byte) tid, (byte) transitionTime, (byte) delay};
    }
}
