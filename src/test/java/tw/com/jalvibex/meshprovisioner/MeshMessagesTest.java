/*
 * Checks the byte layout of outgoing mesh messages and the decoding of incoming proxy frames.
 * Outgoing messages are compared by their access payload, which is the opcode followed by the
 * parameters. ProxyFrame.encode puts the big-endian source and destination in front of that
 * payload. ProxyFrame.decode works the other way: it chooses a status class from the opcode that
 * follows the four address bytes, and returns null for an unknown opcode or a frame too short to
 * hold the addresses.
 */
package tw.com.jalvibex.meshprovisioner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tw.com.jalvibex.meshprovisioner.transport.ConfigDefaultTtlGet;
import tw.com.jalvibex.meshprovisioner.transport.ConfigDefaultTtlStatus;
import tw.com.jalvibex.meshprovisioner.transport.ConfigNodeReset;
import tw.com.jalvibex.meshprovisioner.transport.ConfigNodeResetStatus;
import tw.com.jalvibex.meshprovisioner.transport.GenericOnOffGet;
import tw.com.jalvibex.meshprovisioner.transport.GenericOnOffSet;
import tw.com.jalvibex.meshprovisioner.transport.GenericOnOffSetUnacknowledged;
import tw.com.jalvibex.meshprovisioner.transport.GenericOnOffStatus;
import tw.com.jalvibex.meshprovisioner.transport.ProxyFrame;
import tw.com.jalvibex.meshprovisioner.transport.VendorModelMessageAcked;
import tw.com.jalvibex.meshprovisioner.transport.VendorModelMessageStatus;
import tw.com.jalvibex.meshprovisioner.transport.VendorModelMessageUnacked;

public class MeshMessagesTest {

    /**
     * One application key is shared by every message that takes one; the config messages are built
     * without a key.
     */
    private final ApplicationKey key = new ApplicationKey(0);

    /**
     * Lets the expected bytes be written as ints; the cast keeps only the low 8 bits, so 0xFE is
     * stored as -2.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void outgoingMessagesEncodeTheirAccessPayload() {
        assertArrayEquals(bytes(0x82, 0x01), new GenericOnOffGet(key).getAccessPayload());
        // The four constructor numbers 0xFE, 7, 3, 1 appear in the same order right after the
        // two-byte opcode 0x82 0x02.
        assertArrayEquals(bytes(0x82, 0x02, 0xFE, 7, 3, 1), new GenericOnOffSet(key, 0xFE, 7, 3, 1).getAccessPayload());
        assertArrayEquals(bytes(0x82, 0x03, 0x00, 8, 0, 0), new GenericOnOffSetUnacknowledged(key, 0, 8, 0, 0).getAccessPayload());
        assertArrayEquals(bytes(0x80, 0x0C), new ConfigDefaultTtlGet().getAccessPayload());
        assertArrayEquals(bytes(0x80, 0x49), new ConfigNodeReset().getAccessPayload());
        // vendor model 0x0A03 of company 0x0038: opcode 0xC0|op, then the company id little-endian
        assertArrayEquals(bytes(0xC6, 0x38, 0x00, 0x04), new VendorModelMessageUnacked(key, 0x0A03, 0x38, 6, bytes(4)).getAccessPayload());
        // Here op 15 gives 0xC0|0x0F = 0xCF, company 0x38 again follows as 0x38 0x00, and the
        // single parameter byte 0xFF ends the payload.
        assertArrayEquals(bytes(0xCF, 0x38, 0x00, 0xFF), new VendorModelMessageAcked(key, 0x0A03, 0x38, 15, bytes(0xFF)).getAccessPayload());
        // the proxy frame: source, destination, access payload
        assertArrayEquals(bytes(0x12, 0x34, 0xC0, 0x00, 0x82, 0x01), ProxyFrame.encode(0x1234, 0xC000, new GenericOnOffGet(key)));
    }

    @Test
    public void statusFramesDecodeToTheirMessages() {
        // Bytes 0x00 0x05 are the source and 0xC1 0x00 the destination, and opcode 0x82 0x04
        // selects the on/off status. The fields after it are read as present 1, target 0, 0x0A as
        // 10 transition steps, and 0x85 as protection on with temperature 5.
        GenericOnOffStatus onOff = (GenericOnOffStatus) ProxyFrame.decode(bytes(0x00, 0x05, 0xC1, 0x00, 0x82, 0x04, 1, 0, 0x0A, 0x85));
        assertEquals(0x0005, onOff.getSrc());
        assertEquals(0xC100, onOff.getDst());
        assertTrue(onOff.getPresentState());
        assertFalse(onOff.getTargetState());
        assertEquals(10, onOff.getTransitionSteps());
        assertTrue(onOff.isInProtection());
        assertEquals(5, onOff.getTargetTemperature());
        assertTrue(onOff.isGroup());

        // A status carrying only the present-state byte reports the target as null rather than
        // false. Destination 0x1234 is not treated as a group, whereas 0xC100 above is.
        GenericOnOffStatus presentOnly = (GenericOnOffStatus) ProxyFrame.decode(bytes(0, 5, 0x12, 0x34, 0x82, 0x04, 0));
        assertFalse(presentOnly.getPresentState());
        assertNull(presentOnly.getTargetState());
        assertFalse(presentOnly.isGroup());

        // The TTL byte 0x85 comes back whole as 133; no bits are masked off.
        assertEquals(0x85, ((ConfigDefaultTtlStatus) ProxyFrame.decode(bytes(0, 5, 0x12, 0x34, 0x80, 0x0E, 0x85))).getTtl());
        assertTrue(ProxyFrame.decode(bytes(0, 5, 0x12, 0x34, 0x80, 0x4A)) instanceof ConfigNodeResetStatus);
        // A vendor status keeps its whole access payload, from the 0xC9 opcode through the company
        // bytes to the parameters 1 and 2.
        VendorModelMessageStatus vendor = (VendorModelMessageStatus) ProxyFrame.decode(bytes(0, 5, 0x12, 0x34, 0xC9, 0x38, 0x00, 1, 2));
        assertArrayEquals(bytes(0xC9, 0x38, 0x00, 1, 2), vendor.getAccessPayload());
        // unknown opcodes and short frames are dropped
        assertNull(ProxyFrame.decode(bytes(0, 5, 0x12, 0x34, 0x82, 0x05)));
        // Three bytes cannot hold both addresses, so decode returns null instead of throwing.
        assertNull(ProxyFrame.decode(bytes(0, 5, 0x12)));
    }
}
