package tw.com.jalvibex.meshprovisioner.transport;

/** Config Node Reset Status (0x804A): the node has left the network. */
public class ConfigNodeResetStatus extends MeshMessage {

    @Override
    public int getOpCode() {
        return 0x804A;
    }

    @Override
    public byte[] getParameters() {
        return new byte[0];
    }
}
