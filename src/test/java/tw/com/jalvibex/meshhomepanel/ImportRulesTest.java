/*
 * Checks that a network file is refused when its archive entry names a path outside the app's
 * folder. The test builds an encrypted zip holding one entry, "../escaped/mesh.json". It then
 * drives the settings tab's import through the confirmation dialog and the document picker,
 * expects an "Import Error" dialog, and checks that no file was written one level above the app's
 * external files folder.
 */
package tw.com.jalvibex.meshhomepanel;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.viewmodels.MeshRepository;
import tw.com.jalvibex.plugin.utils.Dialog.DialogFragmentConfirmToDo;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {

    @Test
    public void aNetworkFileWhoseEntryPointsOutsideTheAppFolderIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TestHome(app);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        // The zip is encrypted with MeshRepository.ZIP_PASSWORD, the same password the export test
        // uses to open an exported file.
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The leading "../" names a file one folder above the folder the entry would be extracted
        // into.
        parameters.setFileNameInZip("../escaped/mesh.json");
        File evil = new File(app.getCacheDir(), "evil.stx");
        new ZipFile(evil, MeshRepository.ZIP_PASSWORD.toCharArray()).addStream(new ByteArrayInputStream("{}".getBytes()), parameters);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment_settings);

        settings.getView().findViewById(R.id.action_import_network).performClick();
        // Import asks for confirmation first; pressing OK opens the document picker.
        waitFor(() -> settings.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo));
        ((DialogFragment) settings.getParentFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragmentConfirmToDo)
                .findFirst().get()).getDialog().findViewById(R.id.ok_btn).performClick();
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The picker request is answered as if the user had chosen the crafted zip.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(evil)));

        // The refusal is recognised by the dialog's title text alone.
        waitFor(() -> settings.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragmentConfirmToDo
                && "Import Error".equals(((TextView) ((DialogFragment) f).getDialog().findViewById(R.id.title_name)).getText().toString())));
        // The file must not exist where the entry's path would point if it were followed.
        assertFalse(new File(app.getExternalFilesDir(null).getParentFile(), "escaped/mesh.json").exists());
    }
}
