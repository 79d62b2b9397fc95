/*
 * Runs the home panel's single screen. On creation it sets up shared static state (preferences,
 * view model, controller and scanners), walks a chain of runtime permission steps, copies bundled
 * group and node assets to external storage, and switches between two fragments with bottom
 * navigation. MeshHomeController.panelNameIndex picks the transport. When it is 1, the activity
 * binds a Wi-Fi gateway service and listens for that service's local broadcasts. Otherwise
 * ScanLoop and AutoScan scan for Bluetooth devices and connect to the strongest eligible one. Most
 * state is exposed through public static fields, so onCreate must run before static helpers such
 * as sendToGateway, selectNetworkTab or speakIfEnabled are used, and the final onStop saves,
 * resets and ends the process.
 */
package tw.com.jalvibex.meshhomepanel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import javax.inject.Inject;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.di.HasInjector;
import tw.com.jalvibex.meshhomepanel.di.OutsideTouchListener;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.meshhomepanel.viewmodels.ConnectViewModel;
import tw.com.jalvibex.meshhomepanel.viewmodels.MainViewModel;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.MeshNetwork;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogAbout;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogOTA;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.data.DataStore;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.socket.IWifiService;
import tw.com.jalvibex.plugin.socket.WifiService;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.MyScanner.DeviceScanner;
import tw.com.jalvibex.plugin.utils.MyScanner.ScannedDevice;
import tw.com.jalvibex.plugin.utils.Widget.ToastHelper;

public class MainActivity extends AppCompatActivity implements HasInjector,
        HasAndroidInjector, BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener,
        tw.com.jalvibex.plugin.ModenControl.Dialog.DialogAbout.DismissListener,
        DialogFragmentConfirmToDo.ConfirmListener, TextToSpeech.OnInitListener {

    /**
     * resetState sets this back to false, together with the connection flags.
     */
    public static boolean provKeyAccepted = false;

    @SuppressLint("RestrictedApi")
    public static androidx.vectordrawable.graphics.drawable.ArgbEvaluator argbEvaluator = new androidx.vectordrawable.graphics.drawable.ArgbEvaluator();

    public static MutableLiveData<String> serverAddress = new MutableLiveData<>();
    public static Boolean debugMode = false;
    public static Boolean musicMode = false;
    /**
     * When awaitingTargetProxy is true and this list is not empty, pickBestNode only considers
     * scanned devices whose address is in the list. An empty list lets every device through.
     */
    public static List<Integer> targetProxyAddresses = new ArrayList<>();
    public static Boolean awaitingTargetProxy = false;
    public static Boolean codeSequenceSent = false;
    public static Boolean legacy220 = false;
    public static Boolean awaitingDisconnect = false;

    @SuppressLint("StaticFieldLeak")
    public static View toastView;

    @SuppressLint("StaticFieldLeak")
    public static DialogOTA otaDialog;
    public static DataStore dataStore = new DataStore();
    /**
     * Counts child activities started for a result that have not yet returned. onConfirm and the
     * location-settings retry raise it, and onActivityResult lowers it for codes 888 and 260.
     * onStop only tears down when it is zero or below, so a stop caused by opening settings does
     * not end the app.
     */
    public static int activityDepth = 0;
    /**
     * One-shot bypass: onStop clears it and returns without any teardown, so setting it skips
     * exactly one stop.
     */
    public static boolean skipStop = false;

    /**
     * Cleared when the activity started with code 888 returns.
     */
    public static boolean waitingForBackup = false;
    public static float clickEffectVolume = 0.5f;
    public static int clickEffectType = 0;

    public static boolean healthReport = false;
    public static boolean reloadNeeded = true;
    /**
     * Connection flag shared by both modes. sendToGateway overwrites it with each send's outcome,
     * and ServiceEventReceiver sets it from heartbeats and failures. AutoScan.start refuses to
     * begin a scan while it is true.
     */
    public static boolean connected = false;

    public static boolean wasConnected = false;
    public static boolean refreshMethod = true;

    /**
     * Set when the permission chain finishes, or after step 3 when location is not required.
     * AutoScan.start does nothing until it is true, and onCreate shows the about dialog only if it
     * is already true by then.
     */
    public static boolean locationGranted = false;
    public static boolean fourColumns = false;

    public static boolean pendingRestart = false;
    public static boolean pendingSync = false;
    public static boolean pinDialogShown = false;

    public static int selectedIndex = -1;
    /**
     * connectToNode fills this from the known node's name or from the advertised device name.
     */
    public static String connectedName = "";

    /**
     * connectToNode looks this up in nodesByAddress. It stays null when the chosen device's
     * address is not a known node.
     */
    @SuppressLint("StaticFieldLeak")
    public static NodeDisplayState proxyNode = null;
    /**
     * Starts at -200 so the first eligible device beats it in pickBestNode. Afterwards it holds
     * the RSSI of the chosen device.
     */
    public static int bestRssi = -200;

    public static String networkId = "";
    public static boolean firstRun = true;

    /**
     * The value returned by getScanCooldown. In scanTask a positive value halts scanning and is
     * handed to the node view's timer.
     */
    public static long scanCooldown = 0;
    public static boolean featureActive = false;

    @SuppressLint("StaticFieldLeak")
    public static NodeDisplayState featureNode = null;

    @SuppressLint("StaticFieldLeak")
    public static MeshGroup featureGroup = null;
    public static boolean resyncPending = false;
    public static boolean restoreFlag = false;
    public static boolean resumeFlag = false;

    /**
     * Set to this in onCreate. ScanLoop uses it as the ViewModelProvider owner and as the
     * lifecycle owner for its LiveData observers.
     */
    public static AppCompatActivity activity;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    @SuppressLint("StaticFieldLeak")
    public static DeviceScanner scanner;
    public static ScanLoop scanLoop;
    public static AutoScan autoScan;
    public static MainViewModel meshViewModel;
    @SuppressLint("StaticFieldLeak")
    public static MeshHomeController nodeController;
    @SuppressLint("StaticFieldLeak")
    public static TextView statusText;
    @SuppressLint("StaticFieldLeak")
    public static ImageView wifiIcon;

    /**
     * Both are loaded by loadPreferences and default to true. voiceOut gates speakIfEnabled.
     */
    public static boolean voiceIn, voiceOut;
    public static boolean autoNotify, operationHints, safetyReset1, safetyReset2;
    public static boolean safePassword;
    /**
     * Defaults to 5. It is pushed to the mesh network in loadPreferences and again whenever
     * assignUnicastAddress runs.
     */
    public static int defaultTtl;
    public static int proxyInterval;
    public static int proxyIntervalSetting;
    public static String[] systemErrors;
    public static String systemOkMessage;

    public static int featurePosition = 0;
    public static Boolean cachedFlag = null;
    public static int timerPosition = 0;
    public static boolean gpsEnabled = false;
    public static int resyncCountdown = 0;

    /**
     * The private "User" preferences file. onCreate opens it before loadPreferences reads from it.
     */
    public static SharedPreferences prefs;

    DispatchingAndroidInjector<Object> injector;
    /**
     * Must be injected before onCreate builds MainViewModel. ScanLoop also uses it to obtain
     * ConnectViewModel.
     */
    @Inject
    ViewModelProvider.Factory viewModelFactory;
    /**
     * Created in onCreate with this activity as the init listener. speakIfEnabled speaks through
     * it.
     */
    public static TextToSpeech tts;
    /**
     * Taken from the system display metrics in pixels, not from this window's size.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set by initBluetooth. stateReceiver reads its current state on every broadcast.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * Bound service proxy: non-null between onServiceConnected and onServiceDisconnected.
     * sendToGateway checks it before every send.
     */
    private static IWifiService wifiService;
    /**
     * eventReceiver, wifiIntent and eventFilter are only built by initWifiService in gateway mode.
     * onStart and onStop use them in that mode.
     */
    private ServiceEventReceiver eventReceiver;
    private Intent wifiIntent;
    private IntentFilter eventFilter;
    private LocalBroadcastManager localBroadcastManager;

    @SuppressLint("StaticFieldLeak")
    public static View contentView;
    private Fragment settingsFragment;
    private static VirtualNodeFragment virtualNetworkFragment;
    @SuppressLint("StaticFieldLeak")
    private static View touchTarget;
    private static OutsideTouchListener outsideTouchListener;
    private static BottomNavigationView bottomNavigation;

    /**
     * Registered in onStart in Bluetooth mode only, on the application context. onStop therefore
     * unregisters it through the same context.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Checks the adapter's live state instead of the intent's extras. Intermediate
                // states such as turning on or turning off match neither branch and are ignored.
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    scanner.setBluetoothEnabled(false);
                    // With the radio off, automatic scanning is stopped. It is not restarted here
                    // when the radio comes back on.
                    autoScan.stop();
                } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    scanner.setBluetoothEnabled(true);
                    // Rebuilds the options menu so it reflects Bluetooth being available again.
                    invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * Logs three sizes under tag DDD: maximum heap, used heap (total minus free) and headroom (max
     * minus used). For example, a 256 MB max with 40 MB used logs 216 MB of headroom. It formats
     * through appContext, so onCreate must have run first.
     */
    public static void logMemory() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        Log.d("DDD", String.format("%s\n%s\n%s", Formatter.formatShortFileSize(appContext, max), Formatter.formatShortFileSize(appContext, used), Formatter.formatShortFileSize(appContext, (max - used))));
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the binder in the AIDL proxy that sendToGateway calls.
            wifiService = IWifiService.Stub.asInterface(iBinder);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // From here on sendToGateway returns false until the service is bound again.
            wifiService = null;
        }
    };

    /**
     * Sends the bytes as a US-ASCII string through the bound service. It returns false without
     * sending when no service is bound, and returns false when a RemoteException occurs. The
     * outcome always overwrites connected, so a failed send marks the link as down. Bytes above
     * 0x7F decode to the replacement character.
     */
    public static boolean sendToGateway(byte[] message) {
        boolean result = false;
        if (wifiService != null) {
            try {
                result = wifiService.sendMessage(new String(message, java.nio.charset.StandardCharsets.US_ASCII));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        connected = result;
        return result;
    }

    /**
     * Holds one view at a time, so a later call replaces the earlier pair. Passing null for either
     * argument turns the outside-touch check off.
     */
    public static void setTouchTarget(View v, OutsideTouchListener l) {
        touchTarget = v;
        outsideTouchListener = l;
    }

    /**
     * If the network tab is already selected, BottomNavigationView calls the reselect listener,
     * which does nothing. onHiddenChanged(false) is therefore called directly so the fragment
     * behaves as if it had just been shown. Both statics must already be set by onCreate.
     */
    public static void selectNetworkTab() {
        bottomNavigation.setSelectedItemId(R.id.action_network);
        virtualNetworkFragment.onHiddenChanged(false);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns 1 only for Chinese system locales whose country is not TW, such as zh-CN. It returns
     * 0 for zh-TW and for every other language. It reads the system configuration, not the app's
     * own.
     */
    public static int localeVariant() {
        Locale lo = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        if (lo.getLanguage().equalsIgnoreCase("zh")) {
            return lo.getCountry().equalsIgnoreCase("tw") ? 0 : 1;
        }
        return 0;
    }

    /**
     * QUEUE_ADD plays messages after any that are already queued instead of cutting them off. tts
     * must already be created.
     */
    public static void speakIfEnabled(String message) {
        if (voiceOut) {
            tts.speak(message, TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Runs on the final onStop and before a file import. It clears the connection flags, the
     * network id and the address-to-node cache so the next connection starts fresh.
     */
    public static void resetState() {
        reloadNeeded = true;
        connected = false;
        provKeyAccepted = false;

        networkId = "";
        MeshHomeController.pendingReset = false;
        ModenControlCommands.nodesByAddress.clear();
    }

    /**
     * Copies in 4 KB chunks until read returns -1, then closes both streams. Any exception is
     * printed and not rethrown.
     */
    private static void copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the group and node asset folders into Group and Node under the external files
     * directory, and makes sure a Pictures folder exists. A file is copied when it is missing or
     * when its length differs from the asset's. Equal lengths count as up to date: a 2048-byte
     * asset over a 1024-byte copy is rewritten, while two 2048-byte files are skipped.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] groupFiles = null;
        try {
            // If listing fails, groupFiles stays null and the copy loop is skipped, but the folder
            // is still created.
            groupFiles = assetManager.list("group");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String targetFolder = getApplicationContext().getExternalFilesDir(null) + File.separator +
                "Group";
        File folderObj = new File(targetFolder);
        if (!folderObj.exists()) {
            folderObj.mkdirs();
        }
        if (groupFiles != null) {
            for (String filename : groupFiles) {
                InputStream in = null;
                try {
                    in = assetManager.open("group" + File.separator + filename);
                    File outFile = new File(targetFolder, filename);
                    if (!outFile.exists()) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        copyStream(in, out);
                    } else {
                        long existingFileSize = outFile.length();
                        // openFd only works for assets stored uncompressed. For a compressed asset
                        // it throws, the catch below logs the name, and the existing copy stays as
                        // it is.
                        long assetFileSize = assetManager.openFd("group" + File.separator + filename).getLength();
                        if (existingFileSize != assetFileSize) {
                            FileOutputStream out = new FileOutputStream(outFile);
                            copyStream(in, out);
                        } else {
                            // No copy happens on this branch, so the stream opened above is closed
                            // here.
                            in.close();
                            Log.d("STX", "File " + targetFolder + File.separator + filename + " existed, skip copy it.");
                        }
                    }
                } catch (Exception e) {
                    // A failure affects only this file; the loop moves on to the next one.
                    Log.e("STX", "filename = " + filename);
                    e.printStackTrace();
                }
            }
        }

        String[] nodeFiles = null;
        try {
            // Same procedure as the group folder, applied to the node assets.
            nodeFiles = assetManager.list("node");
        } catch (Exception e) {
            e.printStackTrace();
        }
        targetFolder = getApplicationContext().getExternalFilesDir(null) + File.separator +
                "Node";
        folderObj = new File(targetFolder);
        if (!folderObj.exists()) {
            folderObj.mkdirs();
        }
        if (nodeFiles != null) {
            for (String filename : nodeFiles) {
                InputStream in = null;
                try {
                    in = assetManager.open("node" + File.separator + filename);
                    File outFile = new File(targetFolder, filename);
                    if (!outFile.exists()) {
                        FileOutputStream out = new FileOutputStream(outFile);
                        copyStream(in, out);
                    } else {
                        long existingFileSize = outFile.length();
                        long assetFileSize = assetManager.openFd("node" + File.separator + filename).getLength();
                        if (existingFileSize != assetFileSize) {
                            FileOutputStream out = new FileOutputStream(outFile);
                            copyStream(in, out);
                        } else {
                            in.close();
                            Log.d("STX", "File " + targetFolder + File.separator + filename + " existed, skip copy it.");
                        }
                    }
                } catch (Exception e) {
                    Log.e("STX", "filename = " + filename);
                    e.printStackTrace();
                }
            }
        }

        // Only the empty Pictures folder is created; no assets are copied into it.
        targetFolder = getApplicationContext().getExternalFilesDir(null) + File.separator +
                "Pictures";
        folderObj = new File(targetFolder);
        if (!folderObj.exists()) {
            folderObj.mkdirs();
        }
    }

    /**
     * Without a Bluetooth adapter the activity shows an error and finishes. Otherwise it starts
     * the permission chain at step 0.
     */
    public void initBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            ToastHelper.show("Bluetooth is not available", ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_ERROR, false);
            finish();
        } else {
            requestPermissionStep(0);
        }
    }

    public void readScreenSize() {
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Permission chain: step 0 turns Bluetooth on, 1 asks for storage, 2 for fine location, 3 for
     * audio, and 4 checks that GPS is on. A step that must ask the system uses request code 100
     * plus the step and stops there; onRequestPermissionsResult resumes the chain. An already
     * granted step recurses straight into the next one. The chain ends by setting locationGranted.
     */
    public void requestPermissionStep(int step) {
        switch (step) {
            case 0:
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                // enable() returns without waiting for the radio. The chain carries on, and
                // stateReceiver tells the scanner once the state reaches ON.
                if (!bt.isEnabled()) {
                    bt.enable();
                }
                requestPermissionStep(1);
                break;
            case 1:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The code 101 is 100 plus step 1. onRequestPermissionsResult subtracts 100 to
                    // get the step back.
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 101);
                } else {
                    requestPermissionStep(2);
                }
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                } else {
                    requestPermissionStep(3);
                }
                break;
            case 3:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.RECORD_AUDIO}, 103);
                } else if (FileUtils.isLocationRequired()) {
                    requestPermissionStep(4);
                } else {
                    locationGranted = true;
                }
                break;
            case 4:
                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Confirming this dialog reaches onConfirm, which opens the location settings.
                    DialogFragmentConfirmToDo.newInstance(R.drawable.info, getString(R.string.system_info),
                            getString(R.string.unprovisioned_node_guide_location_info),  true, -1).show(getSupportFragmentManager(), null);
                } else {
                    locationGranted = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        // Do nothing
    }

    /**
     * Ignores the action id, so any confirmation opens location settings. activityDepth is raised
     * so the stop caused by leaving the app does not tear it down, and the result for code 260
     * lowers it again.
     */
    @Override
    public void onConfirm(int action) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activityDepth++;
        startActivityForResult(intent, 260);
    }

    /**
     * Starts a new task at the launcher activity, then ends the process so all static state starts
     * over.
     */
    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Objects.requireNonNull(intent);
        startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        Runtime.getRuntime().exit(0);
    }

    /**
     * Reads settings with their defaults and must run after prefs is assigned. The default TTL is
     * also applied at once to the current mesh network, if one exists.
     */
    public void loadPreferences() {
        autoNotify = prefs.getBoolean("key_autoNotify", true);
        operationHints = prefs.getBoolean("key_operation_hints", true);
        prefs.getBoolean("key_safety_reset1", false);
        prefs.getBoolean("key_safety_reset2", false);
        legacy220 = prefs.getBoolean("key_legacy220", false);
        safePassword = prefs.getBoolean("key_safe_password", false);
        healthReport = prefs.getBoolean("key_health_report", true);
        refreshMethod = prefs.getBoolean("key_refresh_method", true);

        voiceIn = prefs.getBoolean("key_voice_in", true);
        voiceOut = prefs.getBoolean("key_voice_out", true);
        defaultTtl = prefs.getInt("key_default_ttl", 5);
        MeshNetwork network = ModenControlCommands.meshNetwork;
        if (network != null) {
            network.setDefaultTtl(defaultTtl);
        }
        prefs.getInt("key_proxy_interval", 3_000);
    }

    /**
     * Registers the listener for the active mode: the gateway broadcast receiver plus the service
     * binding, or the Bluetooth state receiver. onStop undoes the same pair for that mode.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (MeshHomeController.panelNameIndex == 1) {
            localBroadcastManager.registerReceiver(eventReceiver, eventFilter);
            bindService(wifiIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(stateReceiver, filter);
        }
    }

    /**
     * Returns early for a one-shot skipStop or while a child activity is open. Otherwise it saves
     * node configs, resets state, unregisters what onStart registered and exits the process, so
     * this branch never returns to a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("DDD", "onStop = " + activityDepth);
        if (skipStop) {
            skipStop = false;
            return;
        }
        if (activityDepth <= 0) {
            ModenControlCommands.saveNodeConfigs(appContext);
            resetState();

            if (MeshHomeController.panelNameIndex != 1) {
                autoScan.stop();
                appContext.unregisterReceiver(stateReceiver);
            } else {
                unbindService(serviceConnection);
                localBroadcastManager.unregisterReceiver(eventReceiver);
            }
            System.exit(0);
        }
    }

    /**
     * Order matters here. The toast view is attached before anything can show a toast, prefs and
     * appContext are set before loadPreferences and the controller use them, and the fragments are
     * looked up before the first navigation selection shows one.
     */
    @Override
    @SuppressLint("ApplySharedPref")
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        toastView = contentView.findViewById(R.id.toastView);
        ToastHelper.attach(toastView);

        readScreenSize();

        // viewModelFactory must already be injected at this point.
        meshViewModel = new ViewModelProvider(this, viewModelFactory).get(MainViewModel.class);
        activity = this;
        prefs = getSharedPreferences("User", MODE_PRIVATE);

        appContext = getApplicationContext();
        nodeController = new MeshHomeController(appContext, this, meshViewModel);

        systemErrors = getResources().getStringArray(R.array.SystemErrors);
        systemOkMessage = getResources().getString(R.string.mesg_system_ok);
        loadPreferences();

        // Bluetooth mode only. In gateway mode scanner, scanLoop and autoScan stay null.
        if (MeshHomeController.panelNameIndex != 1) {
            scanner = new DeviceScanner(appContext);
            scanLoop = new ScanLoop();
            autoScan = new AutoScan();
        }

        initBluetooth();
        copyAssets();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (MeshHomeController.panelNameIndex == 1) {
            // Gateway mode gets its starting address, and the service intent and broadcast filter
            // that onStart needs.
            serverAddress.setValue("0.0.0.0");
            initWifiService();
        }

        // Speech setup finishes asynchronously; onInit ignores the result.
        tts = new TextToSpeech(getApplicationContext(), this);

        /* Initialize Fragments */
        virtualNetworkFragment = (VirtualNodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_virtual_network);
        settingsFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_settings);

        /* Initialize Bottom Navigation */

        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);
        // On a fresh start the handler is called directly, because selecting the item that is
        // already selected would not fire it. On a restore, the id stored under CURRENT_FRAGMENT
        // is selected.
        if (savedBundle == null) {
            onNavigationItemSelected(bottomNavigation.getMenu().findItem(R.id.action_network));
            bottomNavigation.setSelectedItemId(R.id.action_network);
        } else {
            bottomNavigation.setSelectedItemId(savedBundle.getInt("CURRENT_FRAGMENT"));
        }

        // The about dialog only appears when the permission chain already completed inside
        // onCreate and the preference has not been switched off.
        if (locationGranted && prefs.getBoolean("key_mesh_about", true)) {
          tw.com.jalvibex.plugin.ModenControl.Dialog.DialogAbout.newInstance(getString(R.string.mesg_title_operation_hint), "").show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Handles three request codes. 888 imports a returned JSON file, or restarts the app on result
     * 2. 257 continues or retries the permission chain. 260 keeps reopening location settings
     * until location is on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 888) {
            // Reattaches the toast view after coming back from the child activity.
            ToastHelper.attach(toastView);
            activityDepth--;

            waitingForBackup = false;
            ModenControlCommands.connectedOnce = false;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String filename = data.getStringExtra("JSON");

                    // The view model, the repository network and the static state are all cleared
                    // before the import, so the imported network replaces the current one instead
                    // of merging with it.
                    meshViewModel.reset();
                    meshViewModel.getMeshRepository().resetMeshNetwork();
                    resetState();

                    MeshHomeController.backupRequested = true;
                    Uri savedBackup = Uri.parse("file://" + filename);
                    meshViewModel.getMeshRepository().importFromUri(getExternalFilesDir(null).toString(), savedBackup);
                    File tmpBackup = null;
                    if (filename != null) {
                        tmpBackup = new File(filename);
                    }
                    // The file is deleted once importFromUri has been called with its URI.
                    if (tmpBackup != null && tmpBackup.isFile() && tmpBackup.exists()) {
                        tmpBackup.delete();
                    }

                    selectNetworkTab();
                }
            } else if (resultCode == 2) {
                restartApp();
            }
        } else if (requestCode == 257) {
            // On OK the chain resumes at step 1 and the scanner is told Bluetooth is on. Any other
            // result restarts at step 0, which tries to enable Bluetooth again.
            if (resultCode == Activity.RESULT_OK) {
                requestPermissionStep(1);
                if (MeshHomeController.panelNameIndex != 1) {
                    scanner.setBluetoothEnabled(true);
                }
            } else {
                requestPermissionStep(0);
            }
        } else if (requestCode == 260) {
            // Each return from settings lowers the depth. A reopen raises it again, so the counter
            // stays balanced while location is still off.
            activityDepth--;
            if (FileUtils.isLocationEnabled(appContext)) {
                locationGranted = true;
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activityDepth++;
                startActivityForResult(intent, 260);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps codes 101 to 103 back to steps 1 to 3. A granted or permanently denied permission moves
     * the chain forward; a denial the user may still reconsider asks for the same step again.
     * Examples: code 102 denied with rationale repeats step 2. Code 103 granted moves to step 4
     * when location is required, and otherwise sets locationGranted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode < 101 || requestCode > 103) return;
        int step = requestCode - 100;
        if (grantResults.length == 0) return;   // an interrupted request is a cancellation
        // A permission denied for good (or one the system no longer grants) is passed, as is a granted one
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            // The last step is 4 when location is required and 3 otherwise. Going past it ends the
            // chain instead of requesting again.
            if (step < (FileUtils.isLocationRequired() ? 4 : 3)) {
                step++;
            } else {
                locationGranted = true;
                return;
            }
        }
        requestPermissionStep(step);
    }

    /**
     * The engine's init status is not checked here.
     */
    @Override
    public void onInit(int i) {
    }

    /**
     * Stops Bluetooth scanning before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (MeshHomeController.panelNameIndex != 1) {
            autoScan.stop();
        }
        super.onBackPressed();
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return injector;
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
        // Do nothing
    }

    /**
     * Shows one fragment and hides the other through a single transaction. Returning true marks
     * the item as selected, and the menu is rebuilt for the new tab.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onNavigationItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_network:
                getSupportFragmentManager().beginTransaction().show(virtualNetworkFragment).hide(settingsFragment).commit();
                break;
            case R.id.action_settings:
                getSupportFragmentManager().beginTransaction().hide(virtualNetworkFragment).show(settingsFragment).commit();
                break;
            default:
                break;
        }
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onCancel(int menuId) {
        // Do nothing
    }

    /**
     * Returning false leaves every menu item unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * On ACTION_DOWN only, and only when a visible target and a listener are registered, the raw
     * screen position is tested against the target's on-screen rectangle. For example, with a
     * rectangle of (100,200)-(500,600), a touch at (50,300) calls the listener. The event is then
     * dispatched as usual either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if ((outsideTouchListener != null) && (touchTarget != null) && (touchTarget.getVisibility() == View.VISIBLE)) {
                Rect outRect = new Rect();
                touchTarget.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    outsideTouchListener.onTouchOutside(touchTarget, event);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Receives the gateway service's local broadcasts. A heartbeat marks the link up and a
     * connection failure marks it down; any other registered action counts as up and carries a
     * message for the controller. statusText and wifiIcon must be set before the first broadcast
     * arrives.
     */
    class ServiceEventReceiver extends BroadcastReceiver {

        public ServiceEventReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action != null) {
                if (action.equals("heart_beat_ACTION")) {
                    // Announcements and the activation send only happen on the change from
                    // disconnected to connected, not on every heartbeat.
                    if (!connected) {
                        if (!legacy220) {
                            ModenControlCommands.sendActivation(false);
                        }
                        statusText.setText(Html.fromHtml(ModenControlCommands.appendLog(systemOkMessage, true)));
                        speakIfEnabled(MainActivity.this.getString(R.string.status_connected));
                        ToastHelper.show(MainActivity.this.getString(R.string.status_connected),
                                ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                    }
                    connected = true;
                } else if (action.equals("conn_fail_ACTION")) {
                    if (connected) {
                        statusText.setText("");
                        speakIfEnabled(MainActivity.this.getString(R.string.status_disconnected));
                        ToastHelper.show(MainActivity.this.getString(R.string.status_disconnected),
                                ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                    }
                    connected = false;
                    // Shown on every failure broadcast, even when the link was already down.
                    ToastHelper.show(MainActivity.this.getString(R.string.status_auto_connecting),
                            ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
                } else {
                    // A message from the gateway shows the link is alive, so connected is set
                    // before the message is handed on.
                    connected = true;
                    String message = intent.getStringExtra("message");
                    nodeController.onStatusMessage(message);
                }
            }
            if (connected) {
                wifiIcon.setImageResource(R.drawable.ic_wifi_24_on);
            } else {
                wifiIcon.setImageResource(R.drawable.ic_wifi_24_off);
            }
        }
    }

    /**
     * Polls the scanner every 500 ms on the handler of the thread that built it, which is the main
     * thread when it is built in onCreate. After a device has been found it connects to the
     * strongest eligible one.
     */
    class ScanLoop {

        Handler handler;
        private int scanTicks;
        private List<ScannedDevice> nodes;
        private ScannedDevice bestNode;
        private ConnectViewModel viewModel;

        ScanLoop() {
            // myLooper returns the constructing thread's looper. requireNonNull throws if that
            // thread has none.
            Looper looper = Looper.myLooper();
            Objects.requireNonNull(looper);
            handler = new Handler(looper);
            scanTicks = 0;
            nodes = null;
        }

        /**
         * Uses the known node's name when its address is in nodesByAddress, otherwise the
         * advertised name. It then connects and watches connection state and status updates, with
         * the activity as lifecycle owner.
         */
        private void connectToNode(ScannedDevice node) {
            proxyNode = ModenControlCommands.nodesByAddress.get(node.getAddress());
            if (proxyNode != null) {
                connectedName = proxyNode.getName();
            } else {
                connectedName = node.getName();
            }
            ToastHelper.show(getString(R.string.mesg_connect_to) + connectedName,
                    ToastHelper.DISPLAY_DURATION, ToastHelper.TYPE_INFO, false);
            // For the same activity, ViewModelProvider hands back the same ConnectViewModel on
            // every call.
            viewModel = new ViewModelProvider(activity, viewModelFactory).get(ConnectViewModel.class);
            viewModel.connect(getAppContext(), node, true);
            viewModel.getConnectionState().observe(activity, this::onConnectResult);
            viewModel.getStatusUpdates().observe(activity, this::onStatusChanged);
        }

        /**
         * Picks the eligible device with the highest RSSI. For readings of -70, -55 and -55, the
         * first -55 wins because the comparison is strict. When nothing is eligible, no connection
         * is attempted.
         */
        private void pickBestNode() {
            bestRssi = -200;
            bestNode = null;
            for (ScannedDevice n : nodes) {
                if (awaitingTargetProxy && !targetProxyAddresses.isEmpty() && !targetProxyAddresses.contains(n.getAddress())) continue;   // the node a dialog waits for
                if (nodeController.updating && n.getRole() != 12) continue;   // a file goes to a TV
                if (n.getRssi() > bestRssi) {
                    bestRssi = n.getRssi();
                    bestNode = n;
                }
            }
            if (bestNode != null) {
                connectToNode(bestNode);
            }
        }

        /**
         * A failed connect clears enabled so AutoScan.start can run again, and stops observing the
         * connection state.
         */
        private void onConnectResult(Boolean result) {
            if (!result) {
                autoScan.enabled = false;
                viewModel.getConnectionState().removeObservers(activity);
            }
        }

        /**
         * Once the connection is ready, enabled is cleared and status observation stops.
         */
        private void onStatusChanged(Void status) {
            if (viewModel.getConnection().isReady()) {
                autoScan.enabled = false;
                viewModel.getStatusUpdates().removeObservers(activity);
            }
        }

        /**
         * Each tick: if devices were found, scanning stops, a fresh unicast address is assigned,
         * the best node is picked and the loop ends. If only other networks' nodes are seen, every
         * 20 ticks (about 10 s) a 10 s timer restarts. After an earlier connection, a positive
         * cooldown stops scanning. Otherwise, every 10 ticks (about 5 s) scanning is restarted
         * with a 5 s timer.
         */
        private final Runnable scanTask = new Runnable() {
            @Override
            public void run() {
                if (scanner.hasFoundDevices()) {
                    scanner.setScanning(false, true);
                    ModenControlCommands.meshNodeView.setFound(true);
                    nodes = scanner.getFoundDevices();
                    assignUnicastAddress();
                    pickBestNode();
                    return;
                } else if (scanner.countOtherNetworkNodes() != 0) {
                    scanTicks++;
                    if (scanTicks >= 20) {
                        ModenControlCommands.meshNodeView.startTimer(10_000, true);
                        scanTicks = 0;
                    }
                } else if (ModenControlCommands.connectedOnce) {
                    scanCooldown = ModenControlCommands.getScanCooldown(appContext);
                    ModenControlCommands.coolingDown = scanCooldown > 0;
                    if (ModenControlCommands.coolingDown) {
                        scanner.setScanning(false, false);
                        // Clears any other pending copy of the task. This tick also returns
                        // without posting itself again.
                        handler.removeCallbacks(scanTask);
                        ModenControlCommands.meshNodeView.startTimer(scanCooldown, false);
                        return;
                    }
                } else {
                    scanTicks++;
                    if (scanTicks >= 10) {
                        scanner.setScanning(false, false);
                        // Stopping and then starting restarts the scan from a clean state.
                        scanner.setScanning(true, false);
                        ModenControlCommands.meshNodeView.startTimer(5_000, true);
                        scanTicks = 0;
                    }
                }
                handler.postDelayed(this, 500);
            }
        };

        /**
         * Drops the previous results before scanning starts again.
         */
        public void restartScan() {
            nodes = null;
            scanner.setScanning(true, false);
            startScan();
        }

        /**
         * Resets the tick counter; the first tick runs 500 ms later.
         */
        public void startScan() {
            scanTicks = 0;
            handler.postDelayed(scanTask, 500);
        }

        public void stopScan() {
            handler.removeCallbacks(scanTask);
        }
    }

    /**
     * Gates automatic scanning. start does nothing until location is granted, and does nothing
     * while a scan is already enabled, a link is up or a cooldown is running.
     */
    public static class AutoScan {

        public boolean enabled = false;

        AutoScan() {
        }

        public void start() {
            if (! locationGranted) {
                return;
            }
            if (enabled || connected) {
                return;
            }
            if (ModenControlCommands.coolingDown) {
                return;
            }
            // Set before scanning starts. onConnectResult, onStatusChanged or stop clear it later.
            enabled = true;
            scanLoop.restartScan();
        }

        /**
         * Clears the flag, removes pending ticks and turns the scanner off.
         */
        public void stop() {
            enabled = false;
            scanLoop.stopScan();
            scanner.setScanning(false, false);
        }
    }

    /**
     * Gives this provisioner a new random unicast address before each connection. The address is
     * set on the network and on the node whose UUID matches the network's UUID, every node's
     * sequence number is reset to -1, and the address is assigned, the default TTL reapplied and
     * the address recorded in ownAddress. Any exception is printed and not rethrown.
     */
    private void assignUnicastAddress() {
        MeshController meshController = meshViewModel.getMeshRepository().getMeshController();
        if (meshController == null) return;

        try {
            Random rand = new Random();
            int addr = 0x7777;
            // Pick a random address in 0x1000..0x7FFE that is not 0x7777
            while (addr == 0x7777) {
                // For example, a draw of 0 gives 0x1000, and a draw of 0x6777 gives 0x7777, so the
                // loop draws again.
                addr = rand.nextInt(0x6FFF) + 0x1000;
            }
            String curSrc = ModenControlCommands.meshNetwork.getUuid();
            ModenControlCommands.meshNetwork.setUnicastAddress(addr);
            for (ProvisionedMeshNode p : meshController.getNodes()) {
                p.setSequenceNumber(-1);
                if (p.getUuid().equals(curSrc)) {
                    p.setUnicastAddress(addr);
                }
            }
            ModenControlCommands.meshNetwork.assignUnicastAddress(addr);
            ModenControlCommands.meshNetwork.setDefaultTtl(defaultTtl);
            ModenControlCommands.ownAddress = addr;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("DDD", "Why here?");
        }
    }

    /**
     * Builds the gateway receiver, the service intent and the filter for the three actions.
     * Registration and binding happen in onStart.
     */
    private void initWifiService() {
        eventReceiver = new ServiceEventReceiver();
        wifiIntent = new Intent(this, WifiService.class);
        eventFilter = new IntentFilter();
        eventFilter.addAction("heart_beat_ACTION");
        eventFilter.addAction("message_ACTION");
        eventFilter.addAction("conn_fail_ACTION");
    }

}
