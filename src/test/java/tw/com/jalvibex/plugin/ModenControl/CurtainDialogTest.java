/*
 * Sets up a home with one node of type 13 named Blind and long-presses its tile to open the
 * curtain dialog. The down button must set the device's direction setting to 2 and show "Down" in
 * a toast. The max-speed button pressed after that must leave the direction at 2.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertEquals;
import static tw.com.jalvibex.testing.TestHome.toastText;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedCurtain;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class CurtainDialogTest {

    @Test
    public void aCurtainSentDownKeepsGoingDownWhenItsSpeedIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This overload takes the home name, the node name and the node type, so the single node
        // is a type 13 blind.
        TestHome home = new TestHome(app, "Test home", "Blind", 13);
        MeshDevice curtain = home.addLamp(new DeviceHost());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState blind = ModenControlCommands.nodesByAddress.get(home.lamp().getUnicastAddress());
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;
        // The dialog opens asynchronously, so the fragment manager is polled until the curtain
        // dialog is there.
        screen.onNodeTileLongClick(MeshHomeController.nodes.indexOf(blind));
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExtraFeaturedCurtain));
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExtraFeaturedCurtain).findFirst().get();

        // the curtain reports it goes down (its direction bit 2); the speed set after that keeps the direction
        waitFor(MeshHomeController.delayGate::isReady);
        dialog.getDialog().findViewById(R.id.curtain_down_btn).performClick();
        // Both the device state and the toast must show the down move before the speed is sent.
        waitFor(() -> curtain.settings[1] == 2 && toastText().contains("Down"));
        waitFor(MeshHomeController.delayGate::isReady);
        dialog.getDialog().findViewById(R.id.curtain_max_setting).performClick();
        waitFor(() -> toastText().contains("Max speed"));
        // Read only after the toast confirms the speed command, so the value checked is the state
        // after that command.
        assertEquals(2, curtain.settings[1]);
    }
}
