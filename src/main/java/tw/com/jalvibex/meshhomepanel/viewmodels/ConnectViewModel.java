/*
 * Opens a BLE link to a scanned proxy node through a fresh MeshBleManager and ties it to
 * MeshRepository. Frames received are passed to repository.onProxyData. The repository gets the
 * manager as its proxy link only once the device is ready, and loses it again on a failed connect
 * or a disconnect. Connection state and status updates are the repository's own LiveData passed
 * through. One manager is kept at a time: connect disconnects the previous one first, and
 * onCleared disconnects the last.
 */
package tw.com.jalvibex.meshhomepanel.viewmodels;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

import tw.com.jalvibex.plugin.utils.MyScanner.ScannedDevice;
import tw.com.jalvibex.plugin.utils.MyScanner.ble.MeshBleManager;

/**
 * The connection to the chosen proxy node: a MeshBleManager whose link carries the mesh
 * repository's proxy frames both ways, and the connection state and status updates it gives.
 */
public class ConnectViewModel extends ViewModel {

    private final MeshRepository repository;
    private MeshBleManager connection;

    public ConnectViewModel(MeshRepository repository) {
        this.repository = repository;
    }

    public void connect(Context context, ScannedDevice device, boolean retry) {
        // The old manager is told to disconnect before its reference is overwritten, so an earlier
        // link is not left open with nothing pointing at it.
        if (connection != null) connection.disconnect().enqueue();
        MeshBleManager manager = new MeshBleManager(context.getApplicationContext());
        connection = manager;
        manager.setDataListener(repository::onProxyData);
        manager.setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice d) {}

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice d) {}

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice d, int reason) {
                repository.setProxyLink(null);
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice d) {
                // The manager is handed over before onLinkReady runs, so the repository already
                // holds its link when told that the link is ready.
                repository.setProxyLink(manager);
                repository.onLinkReady();
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice d) {}

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice d, int reason) {
                repository.setProxyLink(null);
            }
        });
        ConnectRequest request = manager.connect(device.getDevice());
        // When retry is asked for, the Nordic BLE ConnectRequest makes up to three more attempts,
        // 200 ms apart, before the connect is reported as failed.
        if (retry) request.retry(3, 200);
        request.enqueue();
    }

    public LiveData<Boolean> getConnectionState() {
        return repository.connectionState;
    }

    public LiveData<Void> getStatusUpdates() {
        return repository.syncEvent;
    }

    /**
     * Null until connect has been called once.
     */
    public MeshBleManager getConnection() {
        return connection;
    }

    @Override
    protected void onCleared() {
        if (connection != null) connection.disconnect().enqueue();
    }
}
