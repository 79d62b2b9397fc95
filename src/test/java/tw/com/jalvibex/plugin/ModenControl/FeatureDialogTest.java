/*
 * Long-presses a lamp's tile, which must switch the lamp on and open its RGB dialog without a
 * no-response message. A touch on the colour wheel must set the lamp's colour, the dialog's title
 * image must switch the lamp off, and its OK button must report the lamp off. Afterwards the tile
 * must be unchecked, featureActive must be cleared and the dialog must be gone.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertFalse;
import static tw.com.jalvibex.testing.TestHome.toastText;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.Dialog.DialogExtraFeaturedRGB;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class FeatureDialogTest {

    @Test
    public void longPressingALampOpensItsRgbDialogWhoseWheelColoursTheLampAndWhosePowerButtonSwitchesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        MeshDevice device = home.addLamp(new DeviceHost());
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState lamp = ModenControlCommands.nodesByAddress.get(home.lamp().getUnicastAddress());
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;

        // over BLE the long-press switches the lamp on and opens the dialog once the lamp has answered
        screen.onNodeTileLongClick(MeshHomeController.nodes.indexOf(lamp));
        // The dialog is added asynchronously, so the test polls for it before reading it.
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogExtraFeaturedRGB));
        DialogExtraFeaturedRGB dialog = (DialogExtraFeaturedRGB) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogExtraFeaturedRGB).findFirst().get();
        waitFor(() -> device.getLevel() != 0);
        assertFalse(toastText().contains(app.getString(R.string.status_no_response)));

        // red on the wheel (hue 0, right of the centre) is the colour the lamp shows
        View wheel = dialog.getDialog().findViewById(R.id.ColorPickerView);
        // A single ACTION_UP event (down time, event time and meta state all 0), 10 pixels right
        // of the wheel's centre and level with it, picks hue 0. The lamp must then report
        // 0xFF0101.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, wheel.getWidth() / 2f + 10, wheel.getHeight() / 2f, 0));
        waitFor(() -> device.getColor() == 0xFF0101);

        // The title image acts as the power button: tapping it must bring the lamp's level to 0.
        dialog.getDialog().findViewById(R.id.title_image).performClick();
        waitFor(() -> device.getLevel() == 0);
        // OK ends the dialog: the toast reports the lamp off, its tile is unchecked, featureActive
        // is cleared and the dialog fragment is removed.
        dialog.getDialog().findViewById(R.id.ok_btn).performClick();
        waitFor(() -> toastText().contains("Lamp " + app.getString(R.string.status_off)));
        assertFalse(lamp.isChecked());
        assertFalse(MainActivity.featureActive);
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogExtraFeaturedRGB));
    }
}
