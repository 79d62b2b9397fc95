/*
 * Saves two homes, "Beach house" and "Test home", each with one node, and starts the main
 * activity, which must show Test home's Lamp. Clicking a home in the menu must switch to Beach
 * house and its Porch light. A group reset is then asked for and cancelled at its confirmation.
 * Long-pressing Test home and confirming must remove it from the list and delete its file, while
 * Beach house stays the active home.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class HomesTest {

    @Test
    public void theHomeMenuSwitchesToAnotherSavedHomeAndDeletesOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each TestHome constructor saves a home with one node; the assertions below show that
        // "Test home", saved last, is the one loaded at startup.
        new TestHome(app, "Beach house", "Porch light");
        new TestHome(app, "Test home", "Lamp");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MeshHomeController.nodes.size() == 1);
        assertEquals("Lamp", MeshHomeController.nodes.get(0).getName());
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;

        // The menu position is the home's index in networkNames.
        screen.onItemClick(MeshHomeController.networkNames.indexOf("Beach house"));
        waitFor(() -> MeshHomeController.nodes.size() == 1 && "Porch light".equals(MeshHomeController.nodes.get(0).getName()));

        // a group reset cancelled at its confirmation is forgotten: the next confirmation deletes the home it asks about
        screen.confirmResetNode(0, true);
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo));
        ((DialogFragment) screen.getParentFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragmentConfirmToDo)
                .findFirst().get()).getDialog().findViewById(R.id.cancel_btn).performClick();
        // Runs the tasks posted by the cancel, so the dialog is gone before the next confirmation
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        screen.onItemLongClick(MeshHomeController.networkNames.indexOf("Test home"));
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo));
        DialogFragment confirm = (DialogFragment) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragmentConfirmToDo).findFirst().get();
        confirm.getDialog().findViewById(R.id.ok_btn).performClick();
        waitFor(() -> !MeshHomeController.networkNames.contains("Test home"));
        // Homes are saved in the public Documents folder under STX_MeshPanel, as the home name
        // plus ".stx".
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "STX_MeshPanel/Test home.stx");
        assertFalse(saved.exists());
        // Deleting a home that is not the active one leaves configName on Beach house.
        assertEquals("Beach house", MeshHomeController.configName);
    }
}
