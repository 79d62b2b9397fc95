/*
 * Collects BLE scan results for the mesh proxy service into two maps keyed by the device's
 * Bluetooth address: nodes whose advertised network ID matches the one given to startScan, and all
 * other proxy nodes with their latest RSSI. startScan parses the hex ID and restarts scanning with
 * empty results. setScanning always stops a running scan before it starts another, so the callback
 * is registered at most once. Advertisements that are not service data for the provisioned service
 * UUID, or are shorter than 14 bytes, are ignored. Callers read the results through
 * hasFoundDevices, getFoundDevices and countOtherNetworkNodes.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tw.com.jalvibex.meshhomepanel.mesh.MeshUuids;
import tw.com.jalvibex.plugin.ble.advertising.AdvertisingParser;
import tw.com.jalvibex.plugin.ble.advertising.AdvertisingRecord;
import tw.com.jalvibex.plugin.ble.advertising.ServiceDataRecord;
import tw.com.jalvibex.plugin.codec.HexCodec;

/**
 * Scans for the proxy nodes of this network. A node advertises the mesh proxy service (0x1828)
 * with the STX service data: [0] 0x00, [1..2] unicast address, [3] 0, [4] 0 for a legacy proxy,
 * [5] role, [6..13] the network ID. Nodes of this network are found; those of other networks
 * only count in the mesh state.
 */
@SuppressLint("MissingPermission")
public class DeviceScanner {

    private final BluetoothAdapter adapter;
    /**
     * Insertion order is kept, so getFoundDevices lists nodes in the order they were first heard;
     * keying by address folds repeated advertisements into one entry.
     */
    private final Map<String, ScannedDevice> found = new LinkedHashMap<>();
    /**
     * Only its size is ever read, so the RSSI values serve only to mark each address as seen.
     */
    private final Map<String, Integer> others = new LinkedHashMap<>();
    /**
     * Null when startScan got no ID; then every matching advertisement goes to others and nothing
     * is found.
     */
    private byte[] networkId;
    /**
     * Whether our callback is registered with the scanner, so setScanning stops only a scan it
     * started itself.
     */
    private boolean scanning;

    /**
     * Single and batched results take the same path through onDevice.
     */
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDevice(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onDevice(result);
        }
    };

    public DeviceScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null when the system has no Bluetooth service; setScanning then clears
        // results and returns.
        adapter = manager == null ? null : manager.getAdapter();
    }

    private void onDevice(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) return;
        for (AdvertisingRecord rec : AdvertisingParser.getInstance().parse(record.getBytes())) {
            if (!(rec instanceof ServiceDataRecord)) continue;
            ServiceDataRecord sd = (ServiceDataRecord) rec;
            byte[] data = sd.getData();
            // Bytes 6 to 13 are read below, so shorter service data is skipped instead of
            // overrunning the array.
            if (!MeshUuids.PROVISIONED_SERVICE_UUID.equals(sd.getServiceUuid()) || data.length < 14) continue;
            String address = result.getDevice().getAddress();
            // The copied range holds 8 bytes, so an ID of any other length never matches and every
            // node lands in others.
            if (networkId != null && Arrays.equals(networkId, Arrays.copyOfRange(data, 6, 14))) {
                ScannedDevice device = found.get(address);
                // Role, legacy flag and unicast address come from the first advertisement only;
                // later ones just refresh the RSSI.
                if (device == null) {
                    device = new ScannedDevice(result.getRssi(), data[5] & 0xFF, result.getDevice());
                    device.setLegacyProxy(data[4] == 0);
                    // Big-endian: data[1] = 0x01 and data[2] = 0x0A give 0x010A, which is 266.
                    device.setAddress(((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
                    found.put(address, device);
                } else {
                    device.setRssi(result.getRssi());
                }
            } else {
                others.put(address, result.getRssi());
            }
        }
    }

    /** Scans for the nodes of the network with this ID (hex). */
    public void startScan(String networkIdHex) {
        // A 16-digit hex string gives the 8-byte ID; null or empty clears it.
        networkId = networkIdHex == null || networkIdHex.isEmpty() ? null : HexCodec.hexToBytes(networkIdHex);
        setScanning(true, false);
    }

    public void setBluetoothEnabled(boolean enabled) {
        // Enabling Bluetooth does not restart the scan; startScan must be called again.
        if (!enabled) setScanning(false, false);
    }

    /** Starts (afresh) or stops scanning; keepResults keeps the devices found so far. */
    public void setScanning(boolean scan, boolean keepResults) {
        // Results are cleared before the scanner check, so they are dropped even when no scanner
        // exists.
        if (!keepResults) {
            found.clear();
            others.clear();
        }
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        if (scanning) {
            scanner.stopScan(callback);
            scanning = false;
        }
        // With the adapter off, the scan stays stopped and scanning stays false.
        if (scan && adapter.isEnabled()) {
            scanner.startScan(callback);
            scanning = true;
        }
    }

    public boolean hasFoundDevices() {
        return !found.isEmpty();
    }

    public List<ScannedDevice> getFoundDevices() {
        // Returns a new list, so later scan results do not change what the caller holds.
        return new ArrayList<>(found.values());
    }

    /** How many mesh nodes of other networks are in range. */
    public int countOtherNetworkNodes() {
        return others.size();
    }
}
