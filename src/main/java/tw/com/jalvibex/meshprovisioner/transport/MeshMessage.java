package tw.com.jalvibex.meshprovisioner.transport;

import java.io.ByteArrayOutputStream;

/**
 * A mesh access message: its opcode and parameters (the access payload), and once it is on its
 * way, its source and destination addresses.
 */
public abstract class MeshMessage {

    protected int src;
    protected int dst;

    public int getSrc() {
        return src;
    }

    public int getDst() {
        return dst;
    }

    public void setAddresses(int src, int dst) {
        this.src = src;
        this.dst = dst;
    }

    public abstract int getOpCode();

    public abstract byte[] getParameters();

    /** The opcode (1, 2 or 3 bytes, a vendor opcode followed by its company id, little-endian) and the parameters. */
    public byte[] getAccessPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int opCode = getOpCode();
        if (opCode > 0xFFFF) {
            out.write(opCode >> 16);
            out.write(opCode);
            out.write(opCode >> 8);
        } else if (opCode > 0xFF) {
            out.write(opCode >> 8);
            out.write(opCode);
        } else {
            out.write(opCode);
        }
        byte[] parameters = getParameters();
        out.write(parameters, 0, parameters.length);
        return out.toByteArray();
    }
}
