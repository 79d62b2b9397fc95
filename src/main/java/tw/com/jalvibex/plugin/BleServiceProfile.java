/*
 * Builds the Bluetooth LE GATT service the app publishes. It has one primary service holding two
 * characteristics, a readable and notifying one and a writable one, each identified by the fixed
 * 128-bit UUIDs below. createService builds a new service object from these static fields on every
 * call and adds the notify characteristic before the write characteristic. Remote devices
 * subscribe to notifications through the client configuration descriptor attached to the notify
 * characteristic.
 */
package tw.com.jalvibex.plugin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleServiceProfile {
    static {
        // Standard UUIDs that are parsed but not kept
        UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
    }

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902). A remote central turns
     * notifications on by writing to it, which is why createService grants it both read and write
     * permission.
     */
    public static UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID heartRateServiceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    public static final UUID serviceUuid = UUID.fromString("fdeb1001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID writeCharacteristicUuid = UUID.fromString("fdeb2001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID notifyCharacteristicUuid = UUID.fromString("fdeb2002-b5a3-f393-e0a9-e50e24dcca9e");


    public static BluetoothGattService createService()
    {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(notifyCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(clientConfigDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(clientConfig);

        // Allows writes both with and without response, so a central may use either write type.
        // Unlike the notify characteristic, it carries no descriptor.
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(writeCharacteristic);
        return service;
    }
}
