/*
 * Drives the settings tab through export, import and rename with two stored homes. The export goes
 * to a file chosen through ACTION_CREATE_DOCUMENT, and the test opens that file as a password zip
 * and looks for the active home's node in mesh.json. The import opens "Beach house.stx" from the
 * public Documents folder and waits for its node to replace the current one in
 * MeshHomeController.nodes. The rename types a new name into the name dialog and waits for it in
 * the "User" preferences. confirm dismisses each confirmation dialog between the steps.
 */
package tw.com.jalvibex.meshhomepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.viewmodels.MeshRepository;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentName;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    /**
     * Waits for a confirmation dialog, presses OK, then waits until the dialog is gone.
     */
    private static void confirm(Fragment opener) throws InterruptedException {
        waitFor(() -> opener.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo));
        DialogFragment dialog = (DialogFragment) opener.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragmentConfirmToDo).findFirst().get();
        dialog.getDialog().findViewById(R.id.ok_btn).performClick();
        // Without this wait, the next confirm could find this same dialog still attached and press
        // it again.
        waitFor(() -> opener.getParentFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragmentConfirmToDo));
    }

    @Test
    public void theSettingsTabExportsTheHomeAsAPasswordZipAndImportsAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TestHome(app, "Beach house", "Porch light");
        // The export below is expected to contain "Lamp", so the home created last is the one in
        // use at start.
        new TestHome(app, "Test home", "Lamp");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup loads the nodes asynchronously, so the test waits for the single "Lamp" node
        // before using the tab.
        waitFor(() -> MeshHomeController.nodes.size() == 1);
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);

        settings.getView().findViewById(R.id.action_export_network).performClick();
        IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        File exported = new File(app.getCacheDir(), "exported.stx");
        // Answering with a Uri for a file in the cache folder makes the export write there.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        ZipFile zip = new ZipFile(exported, MeshRepository.ZIP_PASSWORD.toCharArray());
        // Extraction with MeshRepository.ZIP_PASSWORD confirms that the file opens with that
        // password.
        zip.extractAll(new File(app.getCacheDir(), "unzipped").getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), "unzipped/mesh.json").toPath())).contains("Lamp"));

        confirm(settings);   // the export's summary

        settings.getView().findViewById(R.id.action_import_network).performClick();
        confirm(settings);   // the import's rationale
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // A file at this path under the public Documents folder is handed to the import as the
        // user's choice.
        File other = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "STX_MeshPanel/Beach house.stx");
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        // Both conditions are required, because the old home also has exactly one node.
        waitFor(() -> MeshHomeController.nodes.size() == 1 && "Porch light".equals(MeshHomeController.nodes.get(0).getName()));

        // renamed, it is the home the next start reads
        settings.getView().findViewById(R.id.container_network_name).performClick();
        waitFor(() -> settings.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentName));
        DialogFragment name = (DialogFragment) settings.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragmentName).findFirst().get();
        ((TextView) name.getDialog().findViewById(R.id.edtName)).setText("Harbour loft");
        name.getDialog().findViewById(R.id.ok_btn).performClick();
        // The new name is read back from the "User" preferences (mode 0 is MODE_PRIVATE) under
        // key_configuration_name.
        waitFor(() -> "Harbour loft".equals(app.getSharedPreferences("User", 0).getString("key_configuration_name", null)));
    }
}
