package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;


import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class MenuModesTest {

    @Test
    public void inResetModeATappedLampIsResetAfterTheConfirmationAndLeavesTheHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        ProvisionedMeshNode node = home.lamp();
        MeshDevice lamp = home.addLamp(new DeviceHost());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(node.getUnicastAddress());
        screen.onItemClick2(MeshHomeController.nodes.indexOf(shown));     // the lamp answers: it is configured
        waitFor(shown::isForcedMode);

        screen.getView().findViewById(R.id.action_option_icon).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.action_reset_node));
        MainActivity.finishedFlag = false;
        screen.onItemClick2(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo));
        DialogFragment confirm = (DialogFragment) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragmentConfirmToDo).findFirst().get();
        waitFor(MeshHomeController.nodeStore::isReady);   // the app takes one command a second
        confirm.getDialog().findViewById(R.id.ok_btn).performClick();

        waitFor(() -> !lamp.isProvisioned() && !ModenControlCommands.nodesByAddress.containsKey(node.getUnicastAddress()));
        assertFalse(MainActivity.meshViewModel.getMeshRepository().getMeshController().getNodes().contains(node));
    }
}
