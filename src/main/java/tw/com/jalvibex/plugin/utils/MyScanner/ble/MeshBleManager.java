package tw.com.jalvibex.plugin.utils.MyScanner.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.function.Consumer;

import no.nordicsemi.android.ble.BleManager;

import tw.com.jalvibex.plugin.BleServiceProfile;

/**
 * The GATT link to one STX node through its service (BleServiceProfile): provisioning data and
 * firmware packets go to its write characteristic, its notifications come back to the callbacks
 * (OTA mode: onDataReceived, else onProvisionComplete) or, for the proxy link, to the data listener.
 */
public class MeshBleManager extends BleManager {

    private static final int MTU = 247;

    private final MutableLiveData<Boolean> gattReady = new MutableLiveData<>(false);
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean otaMode;
    private boolean autoReconnect;
    private Consumer<byte[]> dataListener;

    public MeshBleManager(@NonNull Context context) {
        super(context);
    }

    public LiveData<Boolean> getGattReady() {
        return gattReady;
    }

    public void setOtaMode(boolean otaMode) {
        this.otaMode = otaMode;
    }

    public boolean isOtaMode() {
        return otaMode;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    /** Where notifications go instead of the callbacks (the proxy link), or null. */
    public void setDataListener(Consumer<byte[]> dataListener) {
        this.dataListener = dataListener;
    }

    /** Before a new connection: not ready until the link is set up. */
    public void prepareConnection() {
        gattReady.postValue(false);
    }

    @Override
    protected boolean shouldAutoConnect() {
        return autoReconnect;
    }

    @Override
    public int getMtu() {
        return super.getMtu();
    }

    /** Whether a larger MTU than the default (23) has been agreed. */
    public boolean isMtuNegotiated() {
        return getMtu() > 23;
    }

    public void sendProvisionData(byte[] data) {
        writePacket(data);
    }

    /** Writes a packet whole: one longer than an ATT write (a file or firmware frame of MTU bytes) goes as a long write. */
    public void writePacket(byte[] data) {
        if (writeCharacteristic == null) return;
        writeCharacteristic(writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue();
    }

    private void onNotification(byte[] data) {
        if (dataListener != null) {
            dataListener.accept(data);
        } else if (callbacks instanceof ScannerCallback) {
            ScannerCallback callback = (ScannerCallback) callbacks;
            if (otaMode) callback.onDataReceived(getBluetoothDevice(), data.length, data);
            else callback.onProvisionComplete(getBluetoothDevice(), data.length, data);
        }
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new BleManagerGattCallback() {
            @Override
            protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
                BluetoothGattService service = gatt.getService(BleServiceProfile.serviceUuid);
                if (service != null) {
                    writeCharacteristic = service.getCharacteristic(BleServiceProfile.writeCharacteristicUuid);
                    notifyCharacteristic = service.getCharacteristic(BleServiceProfile.notifyCharacteristicUuid);
                }
                return writeCharacteristic != null && notifyCharacteristic != null;
            }

            @Override
            protected void initialize() {
                requestMtu(MTU).enqueue();
                setNotificationCallback(notifyCharacteristic).with((device, data) -> {
                    if (data.getValue() != null) onNotification(data.getValue());
                });
                enableNotifications(notifyCharacteristic).enqueue();
            }

            @Override
            protected void onDeviceReady() {
                gattReady.postValue(true);
            }

            @Override
            protected void onServicesInvalidated() {
                writeCharacteristic = null;
                notifyCharacteristic = null;
                gattReady.postValue(false);
            }
        };
    }
}
