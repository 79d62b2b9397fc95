/*
 * Connects to one simulated lamp and taps its tile until the lamp shows as configured. In OTA
 * mode, tapping the tile opens an update dialog: the first run must end with success, and the same
 * version sent again must end with a version mismatch. Each run is closed through its confirmation
 * and cancel buttons. In reset mode, a tap and a confirmation must unprovision the device and
 * remove the node from the display map and from the mesh controller's node list.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogOTA;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class MenuModesTest {

    @Test
    public void aLampIsUpdatedInOtaModeRefusesTheSameVersionAgainAndIsResetInResetMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        ProvisionedMeshNode node = home.lamp();
        MeshDevice lamp = home.addLamp(new DeviceHost());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(node.getUnicastAddress());
        screen.onNodeTileClick(MeshHomeController.nodes.indexOf(shown));     // the lamp answers: it is configured
        // Forced mode is the signal the test waits for before it opens any menu mode.
        waitFor(shown::isForcedMode);

        // OTA mode: the lamp takes its firmware, then refuses the same version again; the refusal ends the update
        menu(screen, R.id.action_ota_node);
        // The first run must log success and the second, with the same firmware, must log a
        // version mismatch.
        for (String result : new String[]{"Lamp: success", "Lamp: version mismatch"}) {
            screen.onNodeTileClick(MeshHomeController.nodes.indexOf(shown));
            DialogOTA ota = (DialogOTA) dialog(screen, DialogOTA.class);
            // okBtn starts the update; the log view's text must then begin with the expected
            // result.
            ota.okBtn.performClick();
            waitFor(() -> ota.logView.getText().toString().startsWith(result));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // no chunk goes out after the end
            // The confirmation shown after the run is accepted, and then cancel closes the OTA
            // dialog before the next run.
            dialog(screen, DialogFragmentConfirmToDo.class).getDialog().findViewById(R.id.ok_btn).performClick();
            ota.getDialog().findViewById(R.id.cancelBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        menu(screen, R.id.action_ota_node);

        menu(screen, R.id.action_reset_node);
        // The flag is cleared by hand before the reset tap.
        MainActivity.featureActive = false;
        screen.onNodeTileClick(MeshHomeController.nodes.indexOf(shown));
        DialogFragment confirm = dialog(screen, DialogFragmentConfirmToDo.class);
        waitFor(MeshHomeController.delayGate::isReady);   // the app takes one command a second
        confirm.getDialog().findViewById(R.id.ok_btn).performClick();

        // Both conditions are polled together: the device must no longer be provisioned and the
        // display map must have dropped the lamp's address.
        waitFor(() -> !lamp.isProvisioned() && !ModenControlCommands.nodesByAddress.containsKey(node.getUnicastAddress()));
        // The reset must also remove the node from the mesh controller's own node list.
        assertFalse(MainActivity.meshViewModel.getMeshRepository().getMeshController().getNodes().contains(node));
    }

    /**
     * Opens the popup through the options icon and calls its click listener directly with the item
     * found by id, without showing the menu; it uses the most recent popup Robolectric recorded.
     */
    private static void menu(CoolMixedGFragment screen, int item) {
        screen.getView().findViewById(R.id.action_option_icon).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
    }

    private static DialogFragment dialog(CoolMixedGFragment screen, Class<?> type) throws InterruptedException {
        // Dialogs are added asynchronously, so the manager is polled until one of the given type
        // exists, and the first match is returned.
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return (DialogFragment) screen.getParentFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }
}
