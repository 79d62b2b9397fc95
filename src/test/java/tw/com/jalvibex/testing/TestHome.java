package tw.com.jalvibex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.viewmodels.MeshRepository;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.socket.WifiService;

/** A home made with the config editor (one lamp in the main group), saved where the app keeps its homes. */
public class TestHome {

    public final MeshController network;
    private final int type;

    public TestHome(Application app) throws Exception {
        this(app, "Test home", "Lamp");
    }

    /** A home of this name with one lamp of this name; the app starts with the home made last. */
    public TestHome(Application app, String name, String lampName) throws Exception {
        this(app, name, lampName, 4);
    }

    /** A home of this name with one node of this name and type (4 a lamp, 13 a curtain). */
    public TestHome(Application app, String name, String lampName, int type) throws Exception {
        this.type = type;
        // get() only creates the activity and runs no lifecycle method; it is set before the
        // config is built.
        ModenConfigActivity.activeInstance = Robolectric.buildActivity(ModenConfigActivity.class).get();
        MeshConfig config = new MeshConfig();
        config.initialize(true, true);
        config.setMeshName(name);
        config.addGroup("Main switch");
        MeshConfig.Node lamp = config.newNode();
        lamp.setName(lampName);
        lamp.setType(type);
        config.addNode(lamp, 0);
        // Every TestHome writes this same cache file. The network and the zip are both made from
        // it here, before another TestHome can overwrite it.
        File json = new File(app.getCacheDir(), "mesh.json");
        try (FileOutputStream out = new FileOutputStream(json)) {
            config.exportTo(out);
        }
        network = new MeshController(read(json), "mesh");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "STX_MeshPanel");
        dir.mkdirs();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The archive is encrypted with the repository's password and named after the home;
        // HomesTest looks for this file by that name.
        new ZipFile(new File(dir, name + ".stx"), MeshRepository.ZIP_PASSWORD.toCharArray()).addFile(json, parameters);
        // commit writes synchronously, so the values are there when a later activity reads them.
        // The last home made sets key_configuration_name.
        app.getSharedPreferences("User", 0).edit().putString("key_configuration_name", name)
                .putBoolean("key_mesh_about", false).putBoolean("key_operation_hints", false).commit();
        // Granted before any activity is built, so the app finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** The home's lamp as a device on the radio, in the network at its address: the proxy the app connects to. */
    public MeshDevice addLamp(DeviceHost radio) {
        return radio.add(lampDevice());
    }

    /** The home's lamp as a device in the network at its address. */
    public MeshDevice lampDevice() {
        // The first network key, stored as hex in the network's JSON, decoded to bytes for the
        // device.
        byte[] key = HexCodec.hexToBytes(network.toJson().getAsJsonArray("netKeys").get(0).getAsJsonObject().get("key").getAsString());
        return new MeshDevice("AA:BB:CC:00:00:01", "Lamp", type).join(key, lamp().getUnicastAddress(), Collections.emptyList());
    }

    /** The lamp's node in the network (node 0 is the provisioner). */
    public ProvisionedMeshNode lamp() {
        return network.getNodes().get(1);
    }

    /** Wi-Fi mode with the gateway on this machine; the app binds the returned service, which the test creates after the start. */
    public ServiceController<WifiService> wifiMode(Application app) throws Exception {
        app.getSharedPreferences("User", 0).edit().putInt("PannelNameIndex", 1)
                .putString(network.getNetworkId() + "_remote_server", "127.0.0.1")
                .putString(startNetwork(app).getNetworkId() + "_remote_server", "127.0.0.1").commit();
        ServiceController<WifiService> wifi = Robolectric.buildService(WifiService.class);
        // From here on, bindService for WifiService returns this instance's binder; wifi.get()
        // builds the service without calling onCreate.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiService.class), wifi.get().onBind(null));
        return wifi;
    }

    /** The network the app starts with before it loads the saved home. */
    public static MeshController startNetwork(Application app) throws Exception {
        return new MeshController(read(new File(app.getExternalFilesDir(null), "mesh.json")), "mesh");
    }

    private static JsonObject read(File json) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(json.toPath()))).getAsJsonObject();
    }

    /** Runs the main looper (and waits for other threads) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of a 60 ms sleep plus 100 ms of looper time: about 6 s of real time
        // and 10 s of looper time before the final assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The lines MainActivity's toast shows. */
    public static String toastText() {
        StringBuilder text = new StringBuilder();
        ViewGroup toast = (ViewGroup) MainActivity.toastView;
        // Every child must be a TextView. Each line ends in '\n', so a toast with no children
        // gives "".
        for (int i = 0; i < toast.getChildCount(); i++) {
            text.append(((TextView) toast.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }
}
