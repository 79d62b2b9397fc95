package tw.com.jalvibex.meshprovisioner.transport;

/** A vendor model message received from a node: its whole access payload is read by the app. */
public class VendorModelMessageStatus extends MeshMessage {

    private final byte[] accessPayload;

    public VendorModelMessageStatus(byte[] accessPayload) {
        this.accessPayload = accessPayload;
    }

    @Override
    public int getOpCode() {
        return ((accessPayload[0] & 0xFF) << 16) | ((accessPayload[2] & 0xFF) << 8) | (accessPayload[1] & 0xFF);
    }

    @Override
    public byte[] getParameters() {
        return java.util.Arrays.copyOfRange(accessPayload, 3, accessPayload.length);
    }

    @Override
    public byte[] getAccessPayload() {
        return accessPayload;
    }
}
