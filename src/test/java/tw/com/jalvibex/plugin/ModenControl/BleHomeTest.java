package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertEquals;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class BleHomeTest {

    @Test
    public void theAppConnectsToTheProxyAndATappedLampSwitchesAndReportsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        ProvisionedMeshNode node = home.lamp();
        MeshDevice lamp = home.addLamp(new DeviceHost());

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(node.getUnicastAddress());
        assertEquals("Lamp", shown.getName());

        VirtualNodeFragment.mixedFragment.onItemClick2(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> lamp.getLevel() != 0 && shown.isChecked());
    }
}
