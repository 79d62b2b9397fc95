/*
 * A bound service that runs one GATT connection at a time and reports each stage as a local
 * broadcast carrying a GattResult with the callback's status. The expected order is initialize,
 * then connect, then wait for ACTION_GATT_SERVICES_DISCOVERED, then writeData. The write's outcome
 * arrives later as ACTION_SEND_DATA_SUCCESS or ACTION_SEND_DATA_FAIL. The gatt field is the shared
 * state: connect replaces it, close and unbinding clear it, and the write characteristic is looked
 * up from it on each use.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tw.com.jalvibex.plugin.BleServiceProfile;

/**
 * Provisioning over a plain GATT connection, for Android versions without the BLE manager's
 * requirements (below API 21): connects to a node, writes the provisioning blob to its STX
 * service and tells ModenConfigActivity each step through local broadcasts with a GattResult.
 */
@SuppressLint("MissingPermission")
public class ProvisionService extends Service {

    /**
     * Receivers filter on these action strings, and the extra under EXTRA_GATT_RESULT holds the
     * GattResult.
     */
    public static final String ACTION_GATT_CONNECTED = "tw.com.jalvibex.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "tw.com.jalvibex.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "tw.com.jalvibex.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DEVICE_DOES_NOT_SUPPORT = "tw.com.jalvibex.cfgmesh.DEVICE_DOES_NOT_SUPPORT";
    public static final String ACTION_SEND_DATA_SUCCESS = "tw.com.jalvibex.SEND_DATA_SUCCESS";
    public static final String ACTION_SEND_DATA_FAIL = "tw.com.jalvibex.SEND_DATA_FAIL";
    public static final String EXTRA_GATT_RESULT = "com.example.bluetooth.le.EXTRA_GATT_RESULT";

    public class LocalBinder extends Binder {
        public ProvisionService getService() {
            return ProvisionService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The raw status is forwarded with either state. Service discovery starts straight
            // after connecting so that the write characteristic can be found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, status);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A device lacking the service or its write characteristic gets
            // ACTION_DEVICE_DOES_NOT_SUPPORT instead of the discovered action.
            broadcast(getWriteCharacteristic() != null ? ACTION_GATT_SERVICES_DISCOVERED : ACTION_DEVICE_DOES_NOT_SUPPORT, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Only GATT_SUCCESS counts as a successful write; any other status becomes the fail
            // action.
            broadcast(status == BluetoothGatt.GATT_SUCCESS ? ACTION_SEND_DATA_SUCCESS : ACTION_SEND_DATA_FAIL, status);
        }
    };

    private void broadcast(String action, int status) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_GATT_RESULT, new GattResult(status));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns null before connect, after close, and while services are not yet discovered, so
     * writeData refuses until discovery has finished.
     */
    private BluetoothGattCharacteristic getWriteCharacteristic() {
        if (gatt == null) return null;
        BluetoothGattService service = gatt.getService(BleServiceProfile.serviceUuid);
        return service == null ? null : service.getCharacteristic(BleServiceProfile.writeCharacteristicUuid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the connection, so a client that unbinds ends any provisioning in
        // progress.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // Returns false when the device has no Bluetooth manager or adapter; connect then always
        // returns false.
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) return false;
        // Any earlier connection is closed first so that only one gatt is held. autoConnect false
        // asks for a direct connection.
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        gatt = device.connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    public boolean writeData(byte[] data) {
        BluetoothGattCharacteristic characteristic = getWriteCharacteristic();
        if (characteristic == null) return false;
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // true only means the write was queued; the result comes later through
        // onCharacteristicWrite.
        return gatt.writeCharacteristic(characteristic);
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            // Clearing the field makes later writes return false at once and lets close be called
            // again without effect.
            gatt = null;
        }
    }
}
