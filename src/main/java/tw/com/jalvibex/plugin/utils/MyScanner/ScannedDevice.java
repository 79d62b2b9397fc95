package tw.com.jalvibex.plugin.utils.MyScanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/** A device seen while scanning: its signal strength, STX role, unicast address and whether it is a legacy proxy. */
public class ScannedDevice {

    private final BluetoothDevice device;
    private final int role;
    private int rssi;
    private boolean legacyProxy;
    private int address;

    public ScannedDevice(int rssi, int role, BluetoothDevice device) {
        this.rssi = rssi;
        this.role = role;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The unicast address the node advertises (0 when it has none). */
    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        String name = device.getName();
        return name != null ? name : device.getAddress();
    }

    public int getRole() {
        return role;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isLegacyProxy() {
        return legacyProxy;
    }

    public void setLegacyProxy(boolean legacyProxy) {
        this.legacyProxy = legacyProxy;
    }
}
