package tw.com.jalvibex.plugin.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.JsonParser;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gateway.GatewayServer;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.viewmodels.MeshRepository;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.node.MeshConfig;
import tw.com.jalvibex.plugin.node.NodeDisplayState;

@RunWith(RobolectricTestRunner.class)
public class WifiModeTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(60);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A home with one lamp, saved where the app keeps its homes, and the settings of Wi-Fi mode. */
    private static void saveHome(Application app) throws Exception {
        ModenConfigActivity.activeInstance = Robolectric.buildActivity(ModenConfigActivity.class).get();
        MeshConfig config = new MeshConfig();
        config.initialize(true, true);
        config.setMeshName("Test home");
        config.addGroup("Main switch");
        MeshConfig.Node lamp = config.newNode();
        lamp.setName("Lamp");
        lamp.setType(4);
        config.addNode(lamp, 0);
        File json = new File(app.getCacheDir(), "mesh.json");
        try (FileOutputStream out = new FileOutputStream(json)) {
            config.exportTo(out);
        }
        String networkId = new MeshController(JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(json.toPath()))).getAsJsonObject(), "mesh").getNetworkId();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "STX_MeshPanel");
        dir.mkdirs();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        new ZipFile(new File(dir, "Test home.stx"), MeshRepository.ZIP_PASSWORD.toCharArray()).addFile(json, parameters);
        // the network the app starts with, before it loads the saved home, uses this machine too
        File started = new File(app.getExternalFilesDir(null), "mesh.json");
        String startId = new MeshController(JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(started.toPath()))).getAsJsonObject(), "mesh").getNetworkId();
        SharedPreferences prefs = app.getSharedPreferences("User", 0);
        prefs.edit().putInt("PannelNameIndex", 1).putString("key_configuration_name", "Test home")
                .putString(networkId + "_remote_server", "127.0.0.1").putString(startId + "_remote_server", "127.0.0.1")
                .putBoolean("key_mesh_about", false).putBoolean("key_operation_hints", false).commit();
    }

    @Test
    public void inWifiModeTappingALampSwitchesItThroughTheGatewayAndItsStatusUpdatesTheView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        saveHome(app);
        try (GatewayServer gateway = new GatewayServer(GatewayServer.PORT)) {
            ServiceController<WifiService> wifi = Robolectric.buildService(WifiService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiService.class), wifi.get().onBind(null));
            Robolectric.buildActivity(MainActivity.class).setup();
            wifi.create();
            waitFor(() -> MainActivity.connected);
            waitFor(() -> ModenControlCommands.nodesByAddress.get(0x0001) != null);
            NodeDisplayState lamp = ModenControlCommands.nodesByAddress.get(0x0001);
            assertEquals("Lamp", lamp.getName());

            VirtualNodeFragment.mixedFragment.onItemClick2(MeshHomeController.nodes.indexOf(lamp));
            waitFor(() -> gateway.getLevel(0x0001) != 0 && lamp.isChecked());
            waitFor(() -> toastText().contains("Lamp on"));
            wifi.destroy();
        }
    }

    private static String toastText() {
        StringBuilder text = new StringBuilder();
        android.view.ViewGroup toast = (android.view.ViewGroup) MainActivity.toastView;
        for (int i = 0; i < toast.getChildCount(); i++) {
            text.append(((android.widget.TextView) toast.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }
}
