/*
 * Runs the app in a 360 by 780 dp xxhdpi configuration and checks with dispatched touch events
 * that a finger can reach the TV node's tile and the channel-up key of its panel. The home's
 * single node is named "TV" and has type 12. Tapping the picture on its tile must switch the
 * device on. A long click then opens ExtraFeaturedTV, and its channel-up key must bring the
 * device's settings to a set five-value array. The touch helper scrolls each view into sight and
 * asserts that its centre is visible inside the window before it sends down and up there, so a key
 * laid out off-screen makes the test fail.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse.ExtraFeaturedTV;
import tw.com.jalvibex.plugin.node.NodeDisplayState;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class PhoneSizeTest {

    @Test
    public void onAPhoneSizedScreenAFingerReachesTheTvsTileAndTheChannelKeyOfItsPanel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fourth argument sets the type of both the config node and the simulated device, so
        // the app sees type 12 rather than the default 4.
        TestHome home = new TestHome(app, "Test home", "TV", 12);
        MeshDevice tv = home.addLamp(new DeviceHost());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MainActivity.connected);
        NodeDisplayState shown = ModenControlCommands.nodesByAddress.get(home.lamp().getUnicastAddress());

        // the node grid has its room under the words: a touch on the tile's picture switches the TV on
        ViewGroup grid = activity.findViewById(R.id.recycler_view_nodes);
        // This precondition makes the later wait prove that the touch switched the TV on.
        assertFalse(tv.isOn());
        waitFor(MeshHomeController.delayGate::isReady);
        // Child 0 of the grid is taken as the TV's tile, since the home holds only this node.
        touch(grid.getChildAt(0).findViewById(R.id.img));
        waitFor(tv::isOn);

        // the panel sizes its keys from its frame and scrolls: the channel-up key sends its code (10) to the TV
        CoolMixedGFragment screen = VirtualNodeFragment.mixedFragment;
        waitFor(MeshHomeController.delayGate::isReady);
        // A long click on the tile opens the panel instead of toggling the device.
        screen.onNodeTileLongClick(MeshHomeController.nodes.indexOf(shown));
        waitFor(() -> screen.getParentFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExtraFeaturedTV));
        DialogFragment panel = (DialogFragment) screen.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExtraFeaturedTV).findFirst().get();
        // One idle pass lets the dialog lay out and size its keys before the key is measured and
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(MeshHomeController.delayGate::isReady);
        touch(panel.getDialog().findViewById(R.id.tv_ch_up1));
        // Arrays.equals compares the whole array, so the other four values must match too, not
        // only the code in third place.
        waitFor(() -> Arrays.equals(new int[]{0x12, 0x34, 10, 0, 0x80}, tv.settings));
    }

    /** A finger's tap: the view is scrolled into sight, then touched at its centre through its window. */
    private static void touch(View view) {
        // With immediate set to true, the parents are asked to scroll the view's full bounds into
        // sight at once; the idle that follows lets the scroll and relayout land.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when the view is fully clipped, and Rect.contains is
        // false for an empty rect, so this asserts that some part of the view is visible.
        assertTrue(view.getGlobalVisibleRect(shown) && shown.contains(shown.centerX(), shown.centerY()));
        View window = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: a 120 by 90 view at (40, 600) is touched at (100,
        // 645).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // The centre must lie in the visible part and above the window's bottom edge, so a key cut
        // off at its middle fails here.
        assertTrue(shown.contains((int) x, (int) y) && y < window.getHeight());
        long time = SystemClock.uptimeMillis();
        // Dispatching through the root view routes the event by hit-testing, as a finger would, so
        // a view lying over the target would receive it instead.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The same down time with an up 50 ms later makes a short tap, not a long press.
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
