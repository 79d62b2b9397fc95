package tw.com.jalvibex.meshprovisioner.transport;

import java.util.Arrays;

/**
 * The frame the proxy link carries. The mesh network and transport layers (encryption with the
 * network and application keys, segmentation, IV index, network PDU obfuscation) are not built
 * here: a frame is the plain access message, [source (2)] [destination (2)] [access payload],
 * addresses big-endian, and the proxy node at the other end of the link speaks the same frame.
 */
public class ProxyFrame {

    public static byte[] encode(int src, int dst, MeshMessage message) {
        byte[] payload = message.getAccessPayload();
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) (src >> 8);
        frame[1] = (byte) src;
        frame[2] = (byte) (dst >> 8);
        frame[3] = (byte) dst;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        return frame;
    }

    /** The status message a frame carries, or null when its opcode is not one the app reads. */
    public static MeshMessage decode(byte[] frame) {
        if (frame == null || frame.length < 5) return null;
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length);
        int first = payload[0] & 0xFF;
        MeshMessage message = null;
        if (first >= 0xC0) {
            if (payload.length >= 3) message = new VendorModelMessageStatus(payload);
        } else if (first >= 0x80 && payload.length >= 2) {
            int opCode = (first << 8) | (payload[1] & 0xFF);
            byte[] parameters = Arrays.copyOfRange(payload, 2, payload.length);
            if (opCode == 0x8204 && parameters.length >= 1) message = new GenericOnOffStatus(parameters);
            else if (opCode == 0x800E && parameters.length >= 1) message = new ConfigDefaultTtlStatus(parameters);
            else if (opCode == 0x804A) message = new ConfigNodeResetStatus();
        }
        if (message != null) {
            message.setAddresses(((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF), ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
        }
        return message;
    }
}
