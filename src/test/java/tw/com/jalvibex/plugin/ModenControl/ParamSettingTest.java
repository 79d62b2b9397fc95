/*
 * Drives the parameter-setting dialog end to end under Robolectric. It builds a test home with one
 * lamp on a simulated radio and lets the main activity connect. Choosing the param-setting menu
 * item and then tapping the lamp's tile opens DialogParamSetting. The setting button on the user
 * page must deliver three exact bytes to the device, and the no-response text must stay out of the
 * toast once the retry time has passed. The role page's query must carry the typed address to the
 * device, and its clear button and entry filter are checked.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.toastText;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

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
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogParamSetting;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class ParamSettingTest {

    @Test
    public void theParameterPagesSendTheirBytesAndTypedAddressToTheNodeAndItsAnswerEndsTheRetries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        MeshDevice lamp = home.addLamp(new DeviceHost());
        Robolectric.buildActivity(MainActivity.class).setup();
        // waitFor runs the main looper in 100 ms steps, at most 100 times, and then asserts, so
        // the test fails rather than hangs if the activity never connects.
        waitFor(() -> MainActivity.connected);
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;
        // The lamp's display state is found by its unicast address, and its place in the shared
        // node list then gives the tile position to tap.
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(home.lamp().getUnicastAddress());

        screen.getView().findViewById(R.id.action_option_icon).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The item is picked by calling the popup's click listener, fetched through its shadow,
        // with the param-setting item, as a selection on screen would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.action_param_setting));
        screen.onNodeTileClick(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogParamSetting));
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogParamSetting).findFirst().get();
        // The dialog is reached through the parent fragment manager, because the tile click adds
        // it there and not under the screen fragment.
        dialog.getDialog().findViewById(R.id.pageDown).performClick();    // the user settings page
        // Each send below first waits until MeshHomeController.delayGate reports ready.
        waitFor(MeshHomeController.delayGate::isReady);
        dialog.getDialog().findViewById(R.id.settingBtn).performClick();

        // 01 set (no delay), the second cooling method at values 50 and 90, both timers in the long unit at levels 1 and 3
        waitFor(() -> lamp.parameters[1] != 0);
        // The whole three-value array must match, not only the byte that was polled.
        assertArrayEquals(new int[]{0x01, 0x80, 0x9B}, lamp.parameters);
        // Advancing the looper 1.5 s lets any retry timer run out; if the device's answer had not
        // ended the retries, the no-response text would appear among the toast lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(toastText(), toastText().contains(app.getString(R.string.status_no_response)));

        // the role page queries the address typed in it
        dialog.getDialog().findViewById(R.id.pageUp).performClick();
        int[] fields = {R.id.role_address_1th, R.id.role_address_2th, R.id.role_address_3th, R.id.role_address_4th};
        String[] address = {"20", "00", "01", "04"};
        // The four address fields are filled in order with "20", "00", "01" and "04".
        for (int i = 0; i < fields.length; i++) ((TextView) dialog.getDialog().findViewById(fields[i])).setText(address[i]);
        waitFor(MeshHomeController.delayGate::isReady);
        dialog.getDialog().findViewById(R.id.query_btn).performClick();
        // The four typed pairs are read as hex bytes in field order: 20 00 01 04 gives 0x20000104.
        waitFor(() -> lamp.register == 0x20000104);

        // its clear button empties the address fields; a negative entry in the last field is refused as any out of range
        dialog.getDialog().findViewById(R.id.role_edtAddressCancel).performClick();
        // The clear button must leave every one of the four fields as an empty string.
        for (int field : fields) assertEquals("", ((TextView) dialog.getDialog().findViewById(field)).getText().toString());
        ((TextView) dialog.getDialog().findViewById(R.id.role_address_4th)).setText("-4");
        // Reading back "" and not "4" shows that the entry is dropped whole rather than trimmed of
        // its sign.
        assertEquals("", ((TextView) dialog.getDialog().findViewById(R.id.role_address_4th)).getText().toString());
    }
}
