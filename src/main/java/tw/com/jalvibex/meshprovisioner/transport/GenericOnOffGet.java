package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/** Generic OnOff Get (0x8201): asks a node for its on/off state. */
public class GenericOnOffGet extends GenericMessage {

    public GenericOnOffGet(ApplicationKey appKey) {
        super(appKey);
    }

    @Override
    public int getOpCode() {
        return 0x8201;
    }

    @Override
    public byte[] getParameters() {
        return new byte[0];
    }
}
