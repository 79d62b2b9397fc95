package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/**
 * Generic OnOff Set Unacknowledged (0x8203): state (the devices take a level, 0 being off),
 * transaction id, transition time and delay.
 */
public class GenericOnOffSetUnacknowledged extends GenericMessage {

    private final int state;
    private final int tid;
    private final int transitionTime;
    private final int delay;

    public GenericOnOffSetUnacknowledged(ApplicationKey appKey, int state, int tid, int transitionTime, int delay) {
        super(appKey);
        this.state = state;
        this.tid = tid;
        this.transitionTime = transitionTime;
        this.delay = delay;
    }

    @Override
    public int getOpCode() {
        return 0x8203;
    }

    @Override
    public byte[] getParameters() {
        return new byte[]{(byte) state, (byte) tid, (byte) transitionTime, (byte) delay};
    }
}
