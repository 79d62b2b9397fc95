package devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.jalvibex.meshprovisioner.utils.BytesUtil;

/**
 * Stand-in for one STX mesh device (lamp, socket strip, ...): its state and its answers. It joins
 * a network when provisioned (the 156-byte blob of the config editor: address, network key,
 * application keys, device key, name, role, publish address, subscriptions) and then answers the
 * access messages sent to its address, to a group it subscribes to, or to all (0xFFFF).
 */
public class MeshDevice {

    final String mac;
    final int role;
    String name;
    int address;
    byte[] networkId;
    final List<Integer> subscriptions = new ArrayList<>();
    int level;
    int ttl = 5;

    public MeshDevice(String mac, String name, int role) {
        this.mac = mac;
        this.name = name;
        this.role = role;
    }

    /** The device is in the network of this key, at this address, in these groups. */
    public MeshDevice join(byte[] networkKey, int address, List<Integer> groups) {
        this.networkId = BytesUtil.deriveKey(networkKey);
        this.address = address;
        subscriptions.clear();
        subscriptions.addAll(groups);
        return this;
    }

    public int getLevel() {
        return level;
    }

    public boolean isProvisioned() {
        return networkId != null;
    }

    /** Takes the provisioning blob; answers the acknowledgement the app waits for. */
    byte[] provision(byte[] blob) {
        int addr = ((blob[0] & 0xFF) << 8) | (blob[1] & 0xFF);
        int count = ((blob[114] & 0xFF) << 8) | (blob[115] & 0xFF);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < count && 116 + 2 * i + 1 < blob.length; i++) {
            groups.add(((blob[116 + 2 * i] & 0xFF) << 8) | (blob[117 + 2 * i] & 0xFF));
        }
        join(Arrays.copyOfRange(blob, 2, 18), addr, groups);
        name = new String(blob, 82, 29).trim();
        return new byte[]{0x01, (byte) (address >> 8), (byte) address};
    }

    /** Whether a message to dst reaches this device. */
    boolean isAddressedBy(int dst) {
        return dst == address || dst == 0xFFFF || dst == 0xFFFC || subscriptions.contains(dst);
    }

    /** The status access payload for an access payload, or null when nothing answers. */
    byte[] handle(byte[] access) {
        int first = access[0] & 0xFF;
        if (first == 0xC6 && access.length > 3 && access[3] == 5) {
            // vendor reset: the device leaves the network and acknowledges as a Config Node Reset
            networkId = null;
            return new byte[]{(byte) 0x80, 0x4A};
        }
        if (first == 0xC6) {
            // activation (to all proxies): the proxy reports itself
            return new byte[]{(byte) 0xC6, 0x38, 0x00, 0x01, 0, 0, 0, 0};
        }
        if (first >= 0xC0) {
            // other vendor messages: the device reports its state (C9, bit 0 of the last byte: on)
            return new byte[]{(byte) 0xC9, 0x38, 0x00, 0, 0, 0, 0, (byte) (level != 0 ? 1 : 0)};
        }
        int opCode = (first << 8) | (access[1] & 0xFF);
        switch (opCode) {
            case 0x8202:
            case 0x8203:
                level = access[2] & 0xFF;
                return new byte[]{(byte) 0x82, 0x04, (byte) (level != 0 ? 1 : 0)};
            case 0x8201:
                return new byte[]{(byte) 0x82, 0x04, (byte) (level != 0 ? 1 : 0)};
            case 0x800C:
                return new byte[]{(byte) 0x80, 0x0E, (byte) ttl};
            case 0x8049:
                networkId = null;
                return new byte[]{(byte) 0x80, 0x4A};
            default:
                return null;
        }
    }

    /** The mesh proxy service data it advertises: [0] 0, [1..2] address, [3] 0, [4] 1 (not legacy), [5] role, [6..13] network ID. */
    byte[] serviceData() {
        byte[] data = new byte[14];
        data[1] = (byte) (address >> 8);
        data[2] = (byte) address;
        data[4] = 1;
        data[5] = (byte) role;
        if (networkId != null) System.arraycopy(networkId, 0, data, 6, 8);
        return data;
    }
}
