package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/** Generic OnOff Set Unacknowledged (0x8203): the parameters of {@link GenericOnOffSet}, no status answers. */
public class GenericOnOffSetUnacknowledged extends GenericOnOffSet {

    public GenericOnOffSetUnacknowledged(ApplicationKey appKey, int state, int tid, int transitionTime, int delay) {
        super(appKey, state, tid, transitionTime, delay);
    }

    @Override
    public int getOpCode() {
        return 0x8203;
    }
}
