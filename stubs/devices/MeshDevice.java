package devices;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    public int address;
    byte[] networkId;
    final List<Integer> subscriptions = new ArrayList<>();
    int level;
    int green;
    int blue;
    int ttl = 5;
    /** The door lock's PIN. */
    public int pin = 123456;
    /** The last feature command's five bytes (op 9). */
    public final int[] settings = new int[5];
    /** The parameter page's three bytes, and the registers read and written by address. */
    public final int[] parameters = {0x01, 0, 0};
    final Map<Integer, int[]> registers = new HashMap<>();
    /** The register address last read. */
    public int register;
    static final int SOCKETS = 6;
    /** Its firmware version byte, the one an update brings, and an update's chunks (mesh: op 14 by index; GATT: frames). */
    int firmware;
    int pendingFirmware;
    boolean[] chunks = new boolean[0];
    boolean reported;
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The last file sent to it whole (a TV). */
    public byte[] file;

    public MeshDevice(String mac, String name, int role) {
        this.mac = mac;
        this.name = name;
        this.role = role;
    }

    /** The device is in the network of this key, at this address, in these groups. */
    public MeshDevice join(byte[] networkKey, int address, List<Integer> groups) {
        this.networkId = BytesUtil.deriveNetworkId(networkKey);
        this.address = address;
        subscriptions.clear();
        subscriptions.addAll(groups);
        return this;
    }

    public int getLevel() {
        return level;
    }

    /** The colour word the lamp shows: level, green, blue. */
    public int getColor() {
        return (level << 16) | (green << 8) | blue;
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
    public boolean isAddressedBy(int dst) {
        return dst == address || dst == 0xFFFF || dst == 0xFFFC || subscriptions.contains(dst);
    }

    /** The status access payload for an access payload, or null when nothing answers. */
    public byte[] handle(byte[] access) {
        int first = access[0] & 0xFF;
        if (first >= 0xC0) {
            int[] p = new int[5];
            for (int i = 0; i < 5 && 3 + i < access.length; i++) p[i] = access[3 + i] & 0xFF;
            int[] report = vendor(first & 0x0F, p);
            if (report == null) return null;
            byte[] status = new byte[3 + report.length - 1];
            status[0] = (byte) (0xC0 | report[0]);
            status[1] = 0x38;
            for (int i = 1; i < report.length; i++) status[2 + i] = (byte) report[i];
            return status;
        }
        int opCode = (first << 8) | (access[1] & 0xFF);
        switch (opCode) {
            case 0x8202:
            case 0x8203:
                // Generic OnOff Set: the level, then the colour word's green and blue bytes
                level = access[2] & 0xFF;
                if (role == 6) settings[3] = isOn() ? (1 << SOCKETS) - 1 : 0;
                if (access.length > 5) {
                    green = access[4] & 0xFF;
                    blue = access[5] & 0xFF;
                }
                return opCode == 0x8203 ? null : new byte[]{(byte) 0x82, 0x04, (byte) (isOn() ? 1 : 0)};
            case 0x8201:
                return new byte[]{(byte) 0x82, 0x04, (byte) (isOn() ? 1 : 0)};
            case 0x800C:
                return new byte[]{(byte) 0x80, 0x0E, (byte) ttl};
            case 0x8049:
                networkId = null;
                return new byte[]{(byte) 0x80, 0x4A};
            default:
                return null;
        }
    }

    /** A vendor request (op, five parameter bytes): the report {op, p1..p5} the device answers, or null. */
    int[] vendor(int op, int[] p) {
        switch (op) {
            case 1:
            case 3:
                if (p[4] == 2) {
                    // a timer setting (op 3: to its group): the device says it changed
                    return new int[]{4, 2, 2};
                }
                if (op == 3) return null;
                // the clock: the device takes it and reports it back
                return new int[]{4, 1, p[0], p[1], p[2], p[3]};
            case 4:
                // a lamp's timer: minute and flags, hour; reported with the on bit and the timer-command bit
                return new int[]{3, p[0], p[1], p[2], p[3], (p[4] & 0x04) | (isOn() ? 1 : 0)};
            case 6:
                if (p[0] == 0x03) {
                    level = p[1] != 0 ? 0xFE : 0;
                    return new int[]{6, 3, isOn() ? 1 : 0};
                }
                if (p[0] == 0x05 && p[4] == 1) {
                    // the groups it belongs to, as a bit mask of (group - 0xC000) / 256
                    int mask = (p[1] << 16) | (p[2] << 8) | p[3];
                    subscriptions.clear();
                    for (int i = 0; i < 24; i++) if ((mask & (1 << i)) != 0) subscriptions.add(0xC000 + i * 0x100);
                    return new int[]{6, 1, 0};
                }
                if (p[0] == 0x05) {
                    // vendor reset: the device leaves the network
                    networkId = null;
                    return new int[]{6, 5};
                }
                if (p[0] == 0x04) {
                    // group reset (unacknowledged): the device leaves the network
                    networkId = null;
                    return null;
                }
                if (p[0] == 0x10) {
                    // activation (to all proxies): the proxy reports itself
                    return new int[]{6, 1, 0};
                }
                return null;
            case 7:
                return parameter(p);
            case 9:
                return feature(p);
            case 13:
                return lock(p);
            case 14:
                return chunk((p[0] << 8) | p[1]);
            case 15:
                return updateInfo(p);
            default:
                return null;
        }
    }

    /** Op 15, a mesh update: role, version byte, chunk count, 1 forced; param 0xFF ends it. Refused at once with the reason. */
    private int[] updateInfo(int[] p) {
        if (p[4] == 0xFF) {
            firmware = pendingFirmware;
            return null;
        }
        if (p[0] != role) return new int[]{15, 0xF2, 0xFF, 0xFF, 0xFF, 0xFF};
        if (p[4] != 1 && ((p[1] >> 5) != (firmware >> 5) || (p[1] & 0x1F) <= (firmware & 0x1F))) return new int[]{15, 0xF1, 0xFF, 0xFF, 0xFF, 0xFF};
        pendingFirmware = p[1];
        chunks = new boolean[(p[2] << 8) | p[3]];
        reported = false;
        return null;
    }

    /** Op 14, a mesh update's chunk: after the last one, the blocks of eight chunks still missing (0xFF: none). */
    private int[] chunk(int index) {
        if (index >= chunks.length) return null;
        chunks[index] = true;
        if (index != chunks.length - 1 && !reported) return null;
        reported = true;
        int[] report = {15, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
        int n = 1;
        for (int block = 0; block * 8 < chunks.length && n < report.length; block++) {
            for (int i = block * 8; i < Math.min(chunks.length, block * 8 + 8); i++) {
                if (!chunks[i]) {
                    report[n++] = block;
                    break;
                }
            }
        }
        if (n > 1 && index != chunks.length - 1) return null;
        return report;
    }

    /** Data written to the device itself over GATT, not a proxy frame: an update's start (03) and frames (01, 04), or a file for a TV. */
    public byte[] direct(byte[] w) {
        int kind = w[0] & 0xFF;
        if (kind == 3 && w.length >= 3) {
            pendingFirmware = w[2] & 0xFF;
            return new byte[]{3, (byte) role, (byte) firmware};
        }
        if ((kind != 1 && kind != 4) || w.length < 4) return null;
        int index = w[1] & 0xFF;
        int count = w[2] & 0xFF;
        if (index == 0) received.reset();
        received.write(w, 4, w.length - 4);
        if (index + 1 < count) return new byte[]{1, (byte) (index + 1)};
        if (role == 12) file = received.toByteArray();
        else firmware = pendingFirmware;
        return new byte[]{2, 0};
    }

    /** Op 9, the feature dialogs' command (flag byte 0x82: a query): the device keeps the command's bytes and reports them. */
    private int[] feature(int[] p) {
        if (p[4] != 0x82) {
            System.arraycopy(p, 0, settings, 0, 5);
            if (role == 5 || role == 10 || role == 11) level = (p[4] & 1) != 0 ? 0xFE : 0;
            if (role == 6) level = p[3] != 0 ? 0xFE : 0;
            if (role == 13 && (p[1] & 0x0F) != 0) level = (p[1] & 0x05) != 0 ? 0xFE : 0;
        }
        int[] report = {9, settings[0], settings[1], settings[2], settings[3], (settings[4] & 0x7E) | (isOn() ? 1 : 0)};
        if (role == 6) {
            // socket strip: number of sockets, timer and command, timer flags, socket bits, on
            report[1] = SOCKETS;
            report[5] = isOn() ? 1 : 0;
        } else if (role == 13) {
            report[1] = isOn() ? 1 : 0;
        }
        if (p[4] == 0x82) {
            // a query reports no command
            if (role == 6) report[2] &= 0xF8;
            else report[4] &= 0x0F;
        } else if (role == 6) {
            settings[1] &= 0xF8;
        } else {
            settings[3] &= 0x0F;
        }
        return report;
    }

    /** Op 13, the door lock: flags (bit 0 open, bit 1 a new PIN; 3 a status query) and the PIN. */
    private int[] lock(int[] p) {
        int flags = p[0];
        int code = (p[1] << 16) | (p[2] << 8) | p[3];
        if (flags == 3) return new int[]{13, 1, isOn() ? 1 : 0};
        if ((flags & 2) != 0) {
            pin = code;
            return new int[]{13, 1, 2};
        }
        if (code != pin) return new int[]{13, 1, 4};
        level = (flags & 1) != 0 ? 0xFE : 0;
        return new int[]{13, 1, isOn() ? 1 : 0};
    }

    /** Op 7, the parameter page: 01 sets the parameters, 02 reads them; 0D reads a register, 0E writes the one last read. */
    private int[] parameter(int[] p) {
        switch (p[0] & 0x0F) {
            case 0x01:
                System.arraycopy(p, 0, parameters, 0, 3);
                return new int[]{7, p[0], p[1], p[2]};
            case 0x02:
                return new int[]{7, (parameters[0] & 0xF0) | 2, parameters[1], parameters[2]};
            case 0x0D:
                register = (p[1] << 24) | (p[2] << 16) | (p[3] << 8) | p[4];
                int[] value = registers.getOrDefault(register, new int[4]);
                return new int[]{7, 0x0D, value[0], value[1], value[2], value[3]};
            case 0x0E:
                registers.put(register, new int[]{p[1], p[2], p[3], p[4]});
                return new int[]{7, 0x0E, p[1], p[2], p[3], p[4]};
            default:
                return null;
        }
    }

    public boolean isOn() {
        return level != 0;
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
