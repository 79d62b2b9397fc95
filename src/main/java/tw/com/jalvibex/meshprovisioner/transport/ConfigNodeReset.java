package tw.com.jalvibex.meshprovisioner.transport;

/** Config Node Reset (0x8049): the node leaves the network. */
public class ConfigNodeReset extends MeshMessage {

    @Override
    public int getOpCode() {
        return 0x8049;
    }

    @Override
    public byte[] getParameters() {
        return new byte[0];
    }
}
