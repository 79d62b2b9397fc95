package tw.com.jalvibex.plugin.utils.MyScanner.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/** MeshBleManager's callbacks: the connection's, and the data a node sends back. */
public interface ScannerCallback extends BleManagerCallbacks {

    /** A notification while updating firmware (OTA mode). */
    void onDataReceived(BluetoothDevice device, int value, byte[] data);

    /** The node's answer to the provisioning data. */
    void onProvisionComplete(BluetoothDevice device, int value, byte[] data);
}
