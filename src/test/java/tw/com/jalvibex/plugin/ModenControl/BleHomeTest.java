package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertEquals;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.codec.HexCodec;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class BleHomeTest {

    @Test
    public void theAppConnectsToTheProxyAndATappedLampSwitchesAndReportsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        ProvisionedMeshNode node = home.network.getNodes().get(1);
        byte[] key = HexCodec.hexToBytes(home.network.toJson().getAsJsonArray("netKeys").get(0).getAsJsonObject().get("key").getAsString());
        MeshDevice lamp = new DeviceHost().add(new MeshDevice("AA:BB:CC:00:00:01", "Lamp", 4)
                .join(key, node.getUnicastAddress(), Collections.emptyList()));

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(node.getUnicastAddress());
        assertEquals("Lamp", shown.getName());

        VirtualNodeFragment.mixedFragment.onItemClick2(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> lamp.getLevel() != 0 && shown.isChecked());
    }
}
