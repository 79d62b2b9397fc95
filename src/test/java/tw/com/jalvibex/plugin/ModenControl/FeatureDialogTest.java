package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertFalse;
import static tw.com.jalvibex.testing.TestHome.toastText;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import gateway.GatewayServer;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogExtraFeaturedRGB;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.socket.WifiService;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class FeatureDialogTest {

    @Test
    public void longPressingALampOpensItsRgbDialogWhosePowerButtonSwitchesItAndOkReportsToTheHomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WifiService> wifi = new TestHome(app).wifiMode(app);
        try (GatewayServer gateway = new GatewayServer(GatewayServer.PORT)) {
            Robolectric.buildActivity(MainActivity.class).setup();
            wifi.create();
            waitFor(() -> MainActivity.connected && ModenControlCommands.nodesByAddress.get(0x0001) != null);
            NodeDisplayState lamp = ModenControlCommands.nodesByAddress.get(0x0001);
            CoolMixedGFragment home = VirtualNodeFragment.mixedFragment;

            home.onItemLongClick2(MeshHomeController.nodes.indexOf(lamp));
            waitFor(() -> home.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogExtraFeaturedRGB));
            DialogExtraFeaturedRGB dialog = (DialogExtraFeaturedRGB) home.getParentFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof DialogExtraFeaturedRGB).findFirst().get();
            waitFor(() -> gateway.getLevel(0x0001) != 0);   // the dialog opens with the lamp on

            dialog.getDialog().findViewById(R.id.title_image).performClick();
            waitFor(() -> gateway.getLevel(0x0001) == 0);
            dialog.getDialog().findViewById(R.id.ok_btn).performClick();
            waitFor(() -> toastText().contains("Lamp " + app.getString(R.string.status_off)));
            assertFalse(lamp.isChecked());
            assertFalse(MainActivity.finishedFlag);
            waitFor(() -> home.getParentFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogExtraFeaturedRGB));
            wifi.destroy();
        }
    }
}
