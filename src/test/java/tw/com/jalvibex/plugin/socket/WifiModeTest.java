package tw.com.jalvibex.plugin.socket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import gateway.GatewayServer;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class WifiModeTest {

    static String toastText() {
        StringBuilder text = new StringBuilder();
        ViewGroup toast = (ViewGroup) MainActivity.toastView;
        for (int i = 0; i < toast.getChildCount(); i++) {
            text.append(((TextView) toast.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void inWifiModeTappingALampSwitchesItThroughTheGatewayAndItsStatusUpdatesTheView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        // Wi-Fi mode, the gateway on this machine (for the network the app starts with too)
        app.getSharedPreferences("User", 0).edit().putInt("PannelNameIndex", 1)
                .putString(home.network.getNetworkId() + "_remote_server", "127.0.0.1")
                .putString(TestHome.startNetwork(app).getNetworkId() + "_remote_server", "127.0.0.1").commit();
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
}
