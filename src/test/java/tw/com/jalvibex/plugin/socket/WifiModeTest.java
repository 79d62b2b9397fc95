/*
 * Runs the app in Wi-Fi mode against a gateway server on this machine instead of the simulated
 * radio. The home's lamp device is added to the gateway, the activity is set up, and WifiService
 * is created after that, as TestHome.wifiMode expects. Once the node at 0x0001 appears named
 * "Lamp", tapping its tile must switch the device on, mark the tile checked and show "Lamp on".
 * After 1.5 s the toast must hold no no-response text.
 */
package tw.com.jalvibex.plugin.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.toastText;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import devices.MeshDevice;
import gateway.GatewayServer;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class WifiModeTest {

    @Test
    public void inWifiModeTappingALampSwitchesItThroughTheGatewayAndItsStatusUpdatesTheView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        // wifiMode stores the local server address for both the home's network and the start
        // network, and it binds the returned service into the application.
        ServiceController<WifiService> wifi = home.wifiMode(app);
        // try-with-resources closes the gateway even when an assertion fails, which frees its
        // port.
        try (GatewayServer gateway = new GatewayServer(GatewayServer.PORT)) {
            MeshDevice device = gateway.add(home.lampDevice());
            Robolectric.buildActivity(MainActivity.class).setup();
            // The service is created only after the activity has started, as wifiMode's contract
            // requires.
            wifi.create();
            waitFor(() -> MainActivity.connected);
            // The node list fills in over time, so it is polled before the entry is read.
            waitFor(() -> ModenControlCommands.nodesByAddress.get(0x0001) != null);
            NodeDisplayState lamp = ModenControlCommands.nodesByAddress.get(0x0001);
            assertEquals("Lamp", lamp.getName());

            VirtualNodeFragment.mixedFragment.onNodeTileClick(MeshHomeController.nodes.indexOf(lamp));
            // Both parts of the condition must hold together: the device switched on, and the view
            // took the status that came back through the gateway.
            waitFor(() -> device.getLevel() != 0 && lamp.isChecked());
            waitFor(() -> toastText().contains("Lamp on"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // the retry timer heard the answer
            assertFalse(toastText(), toastText().contains(app.getString(R.string.status_no_response)));
            // The service is destroyed inside the block, before the gateway closes.
            wifi.destroy();
        }
    }
}
