/*
 * Asks a node for its default TTL. It has no parameters, so its access payload is only the two
 * opcode bytes 0x80 0x0C.
 */
package tw.com.jalvibex.meshprovisioner.transport;

/** Config Default TTL Get (0x800C). */
public class ConfigDefaultTtlGet extends MeshMessage {

    @Override
    public int getOpCode() {
        return 0x800C;
    }

    @Override
    public byte[] getParameters() {
        return new byte[0];
    }
}
