/*
 * Connects the main activity to a proxy that holds one simulated lamp and checks that the lamp
 * appears by name. A group tile is tapped twice and must turn the lamp on and then off, and a node
 * tile tap must turn it on and mark it checked. Finally the toast text must hold exactly one "on"
 * report for the lamp and no no-response message.
 */
package tw.com.jalvibex.plugin.ModenControl;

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

import java.time.Duration;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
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
        // The stored node and the simulated device share the unicast address that is used to look
        // up the displayed state.
        ProvisionedMeshNode node = home.lamp();
        MeshDevice lamp = home.addLamp(new DeviceHost());

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(node.getUnicastAddress());
        assertEquals("Lamp", shown.getName());

        // a tapped group sends its colour to its members: on, then off
        VirtualNodeFragment.mixedFragment.onGroupTileClick(0);
        waitFor(() -> lamp.getLevel() != 0);
        // Moves the clock 1.5 seconds so the work delayed after each tap has run before the next
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        VirtualNodeFragment.mixedFragment.onGroupTileClick(0);
        waitFor(() -> lamp.getLevel() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // The tile index is the position of the displayed state in MeshHomeController.nodes.
        VirtualNodeFragment.mixedFragment.onNodeTileClick(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> lamp.getLevel() != 0 && shown.isChecked());
        // one send, one answer: the switch is reported once and the retry timer hears it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String toast = toastText();
        assertFalse(toast, toast.contains(app.getString(R.string.status_no_response)));
        // With limit -1, split keeps trailing empty strings, so the piece count minus one equals
        // the number of reports, even when a report ends the text. For example, one report at the
        // very end gives two pieces.
        assertEquals(toast, 1, toast.split("Lamp " + app.getString(R.string.status_on) + "\n", -1).length - 1);
    }
}
