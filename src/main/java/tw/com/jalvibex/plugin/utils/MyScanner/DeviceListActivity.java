/*
 * Scans for Bluetooth LE devices that advertise the provisioned mesh service, lists them in a
 * RecyclerView, and returns the chosen device's address, mesh role and legacy-proxy flag as the
 * activity result. Scanning uses BluetoothLeScanner on Lollipop and newer and the older adapter
 * callback below that. Both paths feed onLeScan or the ScanCallback, then isMatchingDevice, then
 * addOrUpdateDevice. A one-second refresh loop and a 20-minute timeout run alongside. Tapping a
 * device without connecting starts a 60-second non-connectable advertisement built from that
 * device's address, while connecting or pressing the provision button ends the activity with the
 * selection.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.mesh.MeshUuids;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.ble.advertising.AdvertisingParser;
import tw.com.jalvibex.plugin.ble.advertising.AdvertisingRecord;
import tw.com.jalvibex.plugin.ble.advertising.ServiceDataRecord;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

@SuppressLint("NonConstantResourceId")
public class DeviceListActivity extends AppCompatActivity implements DeviceListAdapter.OnDeviceSelectedListener , DialogFragmentConfirmToDo.ConfirmListener {
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;

    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private DeviceListAdapter deviceAdapter;
    /**
     * The list and the map hold the same ScannedDevice objects; the map, keyed by MAC address,
     * keeps each device to a single list entry.
     */
    List<ScannedDevice> devices;
    Map<String, ScannedDevice> devicesByAddress = new HashMap<>();


    @BindView(R.id.devicesListView)
    RecyclerView devicesListView;

    @BindView(R.id.cancelButton)
    TextView cancelButton, btn_prov;

    @BindView(R.id.filterButton)
    ImageButton filterButton, infoHelp;

    @BindView(R.id.title_devices)
    TextView title_devices;

    private boolean scanning = false;
    private Handler timeoutHandler;
    /**
     * Bound to the looper of the thread that builds the activity; requireNonNull throws if that
     * thread has no looper.
     */
    private final Handler refreshHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private boolean filterEnabled = true;
    private boolean suppressResults = false;

    public DeviceListActivity() {}

    /**
     * Reposts itself every 1000 ms until setScanning(false) or the scan timeout removes it, so
     * RSSI changes on known devices reach the screen. It skips the redraw while the list is empty.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (devices.size()>0)
                deviceAdapter.notifyDataSetChanged();
            refreshHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Stops the platform scan directly instead of through setScanning, clearing the flag first so
     * a later setScanning(true) is not ignored, and relabels the button so it restarts the scan.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            refreshHandler.removeCallbacks(refreshRunnable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                leScanner.stopScan(scanCallback);
            else
                bluetoothAdapter.stopLeScan(leScanCallback);
            cancelButton.setText(getString(R.string.action_continue));
        }
    };

    /**
     * Written by isMatchingDevice as a side effect and read by its caller right after a match, so
     * the two calls must stay back to back on the same thread.
     */
    private int deviceRole = 48;
    /**
     * Replaced in setupViews by the "ROLE" intent extra, default 3. A value of -1 turns off both
     * role filtering and result suppression and hides the filter button.
     */
    private int requestedRole = 0;

    /**
     * Unless requestedRole is -1, results are dropped while suppressResults is set, and, with the
     * filter on, any device whose role differs from requestedRole is dropped. A device already
     * seen only gets its RSSI updated and keeps the role and legacy flag from its first sighting.
     * A new device is added to both collections and a redraw is posted to the UI thread.
     */
    private void addOrUpdateDevice(final BluetoothDevice device, final int rssi, final int role, final boolean legacyProxy) {
        if (requestedRole != -1) {
            if (suppressResults)
                return;
            if (filterEnabled)
                if (role != requestedRole)
                    return;
        }

        ScannedDevice scDev;
        if ((scDev = devicesByAddress.get(device.getAddress())) != null) {
            scDev.setRssi(rssi);
        } else {
            scDev = new ScannedDevice(rssi, role, device);
            scDev.setLegacyProxy(legacyProxy);
            devices.add(scDev);
            devicesByAddress.put(device.getAddress(), scDev);
            runOnUiThread(this::refreshDeviceList);
        }
    }

    /**
     * Ends by clearing suppressResults, so results are accepted again straight after the list is
     * emptied.
     */
    private void clearDevices() {
        devices.clear();
        devicesByAddress.clear();
        deviceAdapter.setDevices(devices);
        suppressResults = false;
    }

    /**
     * Needs selectedDevice to be set; the provision button that leads here stays disabled until a
     * device has been tapped.
     */
    private void returnSelectedDevice() {

        Bundle bundle = new Bundle();
        bundle.putString(BluetoothDevice.EXTRA_DEVICE, selectedDevice.getDevice().getAddress());
        bundle.putInt("STX_MESH_ROLE", selectedDevice.getRole());
        bundle.putBoolean("STX_LEGACY_PROXY", selectedDevice.isLegacyProxy());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Drops the colons from the MAC address, appends "03" and decodes the hex, giving 7 bytes; for
     * example "AA:BB:CC:DD:EE:FF" becomes the hex string "AABBCCDDEEFF03".
     */
    private static byte[] buildAdvertisePayload(ScannedDevice device) {
        byte[] uuid = HexCodec.hexToBytes(device.getDevice().getAddress().replaceAll(":", "") + "03");
        return uuid;
    }

    private void initLeScanCallback() {
        leScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> onLeScan(device, rssi, scanRecord);
    }

    /**
     * The callback used to scan for devices when using Android Lollipop and newer.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback() {
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // The settings below use a report delay of 0, which has results arrive one by one
                // through onScanResult, but batches go through the same match-and-add path.
                super.onBatchScanResults(results);
                for (ScanResult result : results) {
                    // Throws NullPointerException for a result without a scan record instead of
                    // reaching getBytes on null.
                    Objects.requireNonNull(result.getScanRecord());
                    if (isMatchingDevice(result.getScanRecord().getBytes(), false))
                        addOrUpdateDevice(result.getDevice(), result.getRssi(), deviceRole, legacyProxy);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.d("BluetoothMeScan", "Scan failed with error: " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                Objects.requireNonNull(result.getScanRecord());
                if (isMatchingDevice(result.getScanRecord().getBytes(), false))
                    addOrUpdateDevice(result.getDevice(), result.getRssi(), deviceRole, legacyProxy);
            }
        };
    }

    /**
     * Left empty, so startScan delivers every advertisement and isMatchingDevice does all the
     * filtering.
     */
    final List<ScanFilter> scanFilters = new ArrayList<>();

    private void refreshDeviceList() {
        deviceAdapter.notifyDataSetChanged();
    }

    private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (isMatchingDevice(scanRecord, false))
            addOrUpdateDevice(device, rssi, deviceRole, legacyProxy);
    }

    /**
     * Toggles role filtering, swaps the icon, empties the list so it refills under the new rule,
     * and restarts the scan if it had stopped.
     */
    private void onFilterClicked(View v) {
        filterEnabled = !filterEnabled;
        filterButton.setImageResource(filterEnabled ? R.drawable.ic_role_filter : R.drawable.ic_role_filter_off);
        suppressResults = true;
        clearDevices();
        if (!scanning)
            setScanning(true);
    }

    /**
     * While stopped, the button restarts: it ends any advertisement, clears the list and scans
     * again. While scanning, the button reads "exit" and ends the activity with an empty address
     * as the result.
     */
    private void onScanButtonClicked(View v) {
        if (!scanning) {
            cancelBroadcastTimeout();
            suppressResults = true;
            clearDevices();
            setScanning(true);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(BluetoothDevice.EXTRA_DEVICE, "");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void onProvisionClicked(View v) {
        returnSelectedDevice();
    }

    /**
     * Must run after ButterKnife.bind, because it uses the bound views. The list created here is
     * the same object the adapter displays and the scan callbacks add to.
     */
    private void setupViews() {
        devices = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(this, devices);
        devicesListView.setLayoutManager(new LinearLayoutManager(this));
        devicesListView.setHasFixedSize(true);
        deviceAdapter.setHasStableIds(true);
        devicesListView.setAdapter(deviceAdapter);
        deviceAdapter.setOnDeviceSelectedListener(this);
        requestedRole = getIntent().getIntExtra("ROLE", 3);

        if (requestedRole == -1)
            filterButton.setVisibility(View.INVISIBLE);
        setScanning(true);
    }

    /**
     * Returns early when already in the requested state, so repeated calls from onPause, onStop
     * and onDestroy do no harm. The platform-specific methods set the scanning flag.
     */
    private void setScanning(boolean enable) {
        if (enable == scanning)
            return;
        if (enable)
            refreshHandler.post(refreshRunnable);
        else
            refreshHandler.removeCallbacks(refreshRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setLollipopScanning(enable);
        else
            setLegacyScanning(enable);
    }

    /**
     * Scans for devices using Bluetooth LE scanner.
     *
     * @param enable true to start scanning, false to stop scanning
     */
    private void setLegacyScanning(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            // 1,200,000 ms is 20 minutes, after which scanTimeoutRunnable stops the scan.
            timeoutHandler.postDelayed(scanTimeoutRunnable, 1200000L);

            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
            cancelButton.setText(getString(R.string.action_exit));
        } else {
            if (!scanning) return;
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            cancelButton.setText(getString(R.string.action_continue));
        }
    }

    /**
     * The other method to scan for devices using Bluetooth LE scanner.
     * This version is targeted for devices running API 21 and above.
     *
     * @param enable true to start scanning, false to stop scanning
     */
    @TargetApi(21)
    private void setLollipopScanning(final boolean enable) {
        if (enable) {
            // On Android O and newer, setLegacy(false) and PHY_LE_ALL_SUPPORTED let the scan also
            // report extended advertisements; older versions get only the scan mode and report
            // delay.
            final ScanSettings settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                    .setLegacy(false)
                    .build()
                    : new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            // Stops scanning after a pre-defined scan period.
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            timeoutHandler.postDelayed(scanTimeoutRunnable, 1200000L);

            scanning = true;
            leScanner.startScan(scanFilters, settings, scanCallback);
            cancelButton.setText(getString(R.string.action_exit));
        } else {
            if (!scanning) return;
            // Flushes queued results to the callback before the scan stops, so none are lost.
            leScanner.flushPendingScanResults(scanCallback);
            scanning = false;
            leScanner.stopScan(scanCallback);
            cancelButton.setText(getString(R.string.action_continue));
        }
    }

    private AdvertiseCallback advertiseCallback;
    private final Handler broadcastHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Built once, so removeCallbacks can cancel the same instance that was posted.
     */
    private final Runnable stopBroadcastRunnable = this::stopBroadcasting;
    /**
     * Set as a side effect of isMatchingDevice, like deviceRole, and read right after it.
     */
    private boolean legacyProxy = false;

    /**
     * Advertises non-connectably at high power with the payload as manufacturer data under id 56.
     * Storing advertiseCallback marks the advertisement as running for stopBroadcasting and
     * cancelBroadcastTimeout.
     */
    private void startBroadcasting(ScannedDevice device) {
        final BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(false)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        byte[] payload = buildAdvertisePayload(device);

        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(56, payload)
                .build();

        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
            }
        };
        Log.v("BluetoothMeScan", "Advertise with payload = " + Arrays.toString(payload));
        advertiser.startAdvertising(settings, data, advertiseCallback);
    }

    /**
     * Does nothing unless an advertisement is running; otherwise it drops the pending 60-second
     * stop and, on Lollipop and newer, stops the advertisement at once.
     */
    private void cancelBroadcastTimeout() {
        if (advertiseCallback != null) {
            broadcastHandler.removeCallbacks(stopBroadcastRunnable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                stopBroadcasting();
        }
    }

    private void stopBroadcasting() {
        Log.v("BluetoothMeScan", "Stop broadcasting");
        if (advertiseCallback != null) {
            final BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            advertiser.stopAdvertising(advertiseCallback);
            // Clearing the callback makes later calls no-ops until startBroadcasting runs again.
            advertiseCallback = null;
        }
    }

    /**
     * Parses a copy of the raw scan record and walks its service-data records. Every caller here
     * passes false, so only the provisioned branch is used. A provisioned-service record with
     * fewer than 6 data bytes is skipped and the search goes on. Otherwise byte 4 equal to 0 sets
     * legacyProxy and byte 5 becomes deviceRole; it is a signed byte, so values from 0x80 upward
     * come out negative.
     */
    public boolean isMatchingDevice(byte[] scanRecord, boolean unprovisionedOnly) {
        for (AdvertisingRecord rec : AdvertisingParser.getInstance().parse(Arrays.copyOf(scanRecord, scanRecord.length))) {
            if (rec instanceof ServiceDataRecord) {
                ServiceDataRecord sdRec = (ServiceDataRecord) rec;
                UUID serviceUuid = sdRec.getServiceUuid();
                if (unprovisionedOnly) {
                    // Looking for unprovisioned device
                    if (serviceUuid.equals(MeshUuids.UNPROVISIONED_SERVICE_UUID)) {
                        return true;
                    }
                } else {
                    // Looking for provisioned device
                    if (serviceUuid.equals(MeshUuids.PROVISIONED_SERVICE_UUID)) {
                        byte[] serviceData = sdRec.getData();
                        if (serviceData == null || serviceData.length < 6)
                            continue;
                        legacyProxy = (serviceData[4] == 0);
                        deviceRole = serviceData[5];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ScannedDevice selectedDevice = null;

    @Override
    public void onDeviceSelected(final ScannedDevice device, final boolean connect) {
        // Stored before either branch, because returnSelectedDevice and the provision button both
        // read it.
        selectedDevice = device;
        // Connecting ends the advertisement and returns the device at once. A plain tap enables
        // the provision button and, on Lollipop and newer, restarts advertising for this device
        // and schedules a stop after 60,000 ms.
        if (connect) {
            if (advertiseCallback != null) {
                cancelBroadcastTimeout();
            }
            returnSelectedDevice();
        } else {
            btn_prov.setEnabled(true);
            btn_prov.setAlpha(1f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelBroadcastTimeout();
                startBroadcasting(device);
                deviceAdapter.notifyDataSetChanged();
                broadcastHandler.postDelayed(stopBroadcastRunnable, 60000L);
            } else {
                // Before Lollipop, the same not-supported text is shown as a toast and passed to
                // speech output.
                final String notSupported = getString(R.string.feature_no_support);
                ToastHelper.show(getString(R.string.feature_no_support), ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                MainActivity.speakIfEnabled(notSupported);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        ButterKnife.bind(this);

        // Pins the window to the top, 120 px down, at full width and wrapped height, and keeps
        // outside touches from closing it.
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.TOP;
        windowParams.y = 120;
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);

        // Created before the Bluetooth checks because both scanning paths post the timeout on it.
        timeoutHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Fetches the scanner and callback for one API path only; setScanning picks the same path
        // by SDK version, so the field it uses is always set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            initScanCallback();
        } else {
            initLeScanCallback();
        }
        setupViews();

        filterButton.setOnClickListener(this::onFilterClicked);
        cancelButton.setOnClickListener(this::onScanButtonClicked);
        // Labels the provision button for provisioning when MeshHomeController.pageIndex is 0 and
        // as continue otherwise.
        btn_prov.setText(MeshHomeController.pageIndex == 0 ? getString(R.string.action_provision) : getString(R.string.action_continue));
        // Disabled and dimmed to 30% until onDeviceSelected enables it.
        btn_prov.setEnabled(false);
        btn_prov.setAlpha(0.3f);
        btn_prov.setOnClickListener(this::onProvisionClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setScanning(false);
        cancelBroadcastTimeout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setScanning(false);
        cancelBroadcastTimeout();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Whenever the activity stops, the scan ends and the activity finishes with an empty
        // address, so leaving the screen counts as no selection.
        setScanning(false);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothDevice.EXTRA_DEVICE, "");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
        super.onStop();
    }

    @Override
    public void onConfirm(int resultCode) {

    }

    @Override
    public void onCancel(int resultCode) {

    }
}
