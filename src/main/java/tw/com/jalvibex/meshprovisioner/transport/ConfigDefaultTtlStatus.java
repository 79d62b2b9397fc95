/*
 * Wraps the parameter bytes of a received default TTL status. ProxyFrame.decode builds it only
 * when there is at least one byte, and getTtl reads that byte.
 */
package tw.com.jalvibex.meshprovisioner.transport;

/** Config Default TTL Status (0x800E): the node's default TTL. */
public class ConfigDefaultTtlStatus extends MeshMessage {

    private final byte[] parameters;

    public ConfigDefaultTtlStatus(byte[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public int getOpCode() {
        return 0x800E;
    }

    @Override
    public byte[] getParameters() {
        return parameters;
    }

    public int getTtl() {
        // The mask reads the byte as unsigned, so 0xFF gives 255 rather than -1.
        return parameters[0] & 0xFF;
    }
}
