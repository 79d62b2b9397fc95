/*
 * Runs the whole editor flow with simulated radio devices. The main activity connects to a home
 * that holds one lamp, opens the config editor, and adds two nodes through the role and group
 * dialogs. Each node is provisioned through the scan activity, and when the editor returns the
 * home must list all three nodes with the right names and types. Robolectric records started
 * activities instead of running them, so every start is rebuilt from its recorded intent and its
 * result is handed back through the shadows.
 */
package tw.com.jalvibex.plugin.ModenConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.utils.MyScanner.DeviceListActivity;
import tw.com.jalvibex.testing.TestHome;

/** The editor shows the node pictures, which Robolectric decodes only with native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigEditorTest {

    /**
     * Moves the main looper clock forward 3 seconds and runs every task due within that time; each
     * UI step below is followed by this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Returns the last DialogFragment in the manager's list, which is the one added most recently;
     * get() throws if there is none.
     */
    private static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).reduce((a, b) -> b).get();
    }

    /**
     * Measuring with 0 specs and laying out at 1000 by 1000 makes the RecyclerView create its
     * child views. position counts the children laid out, and viewId 0 clicks the row itself
     * instead of a view inside it.
     */
    private static void tapItem(RecyclerView list, int position, int viewId) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        (viewId == 0 ? list.getChildAt(position) : list.getChildAt(position).findViewById(viewId)).performClick();
        idle();
    }

    /** Adds a node of this role (its index in the role list) in the editor, scans for the device and provisions it. */
    private static void addNode(ModenConfigActivity editor, int role, MeshDevice device) throws InterruptedException {
        editor.findViewById(R.id.node_add_btn).performClick();
        idle();
        DialogFragment nodeConfig = dialog(editor);
        // role is the position of the wanted row in the role list, and tapping that row's title
        // selects it.
        tapItem(nodeConfig.getDialog().findViewById(R.id.recycler_view_roles), role, R.id.title);
        nodeConfig.getDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        dialog(editor).getDialog().findViewById(R.id.ok_btn).performClick();                           // its groups
        idle();

        // The editor's recorded start of the scan activity; its intent builds the scan activity
        // and later identifies the result.
        IntentForResult scanStart = shadowOf(editor).getNextStartedActivityForResult();
        DeviceListActivity scan = Robolectric.buildActivity(DeviceListActivity.class, scanStart.intent).setup().get();
        idle();
        tapItem(scan.findViewById(R.id.devicesListView), 0, 0);
        scan.findViewById(R.id.btn_prov).performClick();
        // The scan's result code and intent are delivered to the editor by hand. waitFor then
        // blocks until the simulated device reports that it is provisioned.
        shadowOf(editor).receiveResult(scanStart.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        waitFor(device::isProvisioned);
    }

    @Test
    public void twoNodesAddedInTheEditorAreProvisionedAndTheHomeShowsThemBesideItsLamp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        DeviceHost radio = new DeviceHost();
        home.addLamp(radio);
        // The third argument, 6, equals both the role index passed to addNode and the type
        // asserted at the end.
        MeshDevice strip = radio.add(new MeshDevice("AA:BB:CC:00:00:02", "STX device", 6));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.connected);

        VirtualNodeFragment.mixedFragment.getView().findViewById(R.id.action_new_device_icon).performClick();
        IntentForResult editorStart = shadowOf(main).getNextStartedActivityForResult();
        ModenConfigActivity editor = Robolectric.buildActivity(ModenConfigActivity.class, editorStart.intent).setup().get();
        addNode(editor, 6, strip);                                                                       // socket strip
        MeshDevice fan = radio.add(new MeshDevice("AA:BB:CC:00:00:03", "STX device", 10));
        addNode(editor, 10, fan);                                                                        // fan, in the same session

        // Back finishes the editor with RESULT_OK, and that result is forwarded to the main
        // activity the same way the scan result was.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main).receiveResult(editorStart.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Three nodes means the lamp the home started with plus the strip and the fan.
        waitFor(() -> MeshHomeController.nodes.size() == 3);
        assertEquals("Lamp", ModenControlCommands.nodesByAddress.get(home.lamp().getUnicastAddress()).getName());
        assertEquals(6, ModenControlCommands.nodesByAddress.get(strip.address).getType());
        assertEquals(10, ModenControlCommands.nodesByAddress.get(fan.address).getType());
    }
}
