package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import tw.com.jalvibex.plugin.BleServiceProfile;

/**
 * Stand-in for the devices' radio: puts MeshDevices into Robolectric's Bluetooth shadows. Each
 * advertises the mesh proxy service with its data; a GATT connection to one finds the STX service
 * (BleServiceProfile). What the app writes there reaches the device: an unprovisioned device takes
 * it as its provisioning blob; a provisioned one is the proxy and passes each frame
 * ([src][dst][access payload]) to the devices of its network it addresses, notifying their answers.
 */
public class DeviceHost {

    private final List<MeshDevice> devices = new ArrayList<>();
    private final Map<String, ScanResult> adverts = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The radio repeats the adverts; scans with an empty filter list take them all (the shadow drops them). */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
                if (scan.scanCallback() == null || scan.scanFilters() == null || !scan.scanFilters().isEmpty()) continue;
                for (ScanResult result : new ArrayList<>(adverts.values())) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public DeviceHost() {
        handler.postDelayed(repeat, 1000);
    }

    public MeshDevice add(MeshDevice device) {
        devices.add(device);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac);
        shadowOf(remote).setName(device.name);
        shadowOf(remote).setGattConnectionInterceptor(gatt -> onConnection(device, remote, gatt));
        advertise(device, remote);
        return device;
    }

    private void advertise(MeshDevice device, BluetoothDevice remote) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        ad.write(new byte[]{0x03, 0x03, 0x28, 0x18}, 0, 4);
        byte[] data = device.serviceData();
        ad.write(3 + data.length);
        ad.write(0x16);
        ad.write(0x28);
        ad.write(0x18);
        ad.write(data, 0, data.length);
        ScanResult result = new ScanResult(remote, ScanRecord.parseFromBytes(ad.toByteArray()), -50 - devices.size(), SystemClock.elapsedRealtimeNanos());
        adverts.put(device.mac, result);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    private void onConnection(MeshDevice device, BluetoothDevice remote, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = BleServiceProfile.createService();
        BluetoothGattCharacteristic notify = service.getCharacteristic(BleServiceProfile.notifyCharacteristicUuid);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue();
                app.onCharacteristicWrite(g, c, status);
                for (byte[] answer : receive(device, written)) {
                    handler.post(() -> {
                        notify.setValue(answer);
                        app.onCharacteristicChanged(g, notify);
                    });
                }
            }
        });
        handler.post(gatt::connect);   // the shadow then knows the link is up, and reports its disconnection
    }

    /** What the connected device answers to data written to it. */
    private List<byte[]> receive(MeshDevice proxy, byte[] written) {
        List<byte[]> answers = new ArrayList<>();
        if (!proxy.isProvisioned()) {
            if (written.length >= 116) {
                answers.add(proxy.provision(written));
                advertise(proxy, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(proxy.mac));
            }
            return answers;
        }
        if ((written[0] & 0xFF) < 0x10) {
            // not a frame (its source would be the app's address, 0x1000 or more): data for the device itself
            byte[] answer = proxy.direct(written);
            if (answer != null) answers.add(answer);
            return answers;
        }
        if (written.length < 5) return answers;
        int src = ((written[0] & 0xFF) << 8) | (written[1] & 0xFF);
        int dst = ((written[2] & 0xFF) << 8) | (written[3] & 0xFF);
        byte[] access = Arrays.copyOfRange(written, 4, written.length), network = proxy.networkId;   // read once: the proxy passes the frame on even if it leaves the network itself
        for (MeshDevice device : devices) {
            if (!device.isProvisioned() || !Arrays.equals(device.networkId, network) || !device.isAddressedBy(dst)) continue;
            byte[] status = device.handle(access);
            if (status == null) continue;
            byte[] frame = new byte[4 + status.length];
            frame[0] = (byte) (device.address >> 8);
            frame[1] = (byte) device.address;
            frame[2] = (byte) (src >> 8);
            frame[3] = (byte) src;
            System.arraycopy(status, 0, frame, 4, status.length);
            answers.add(frame);
        }
        return answers;
    }
}
