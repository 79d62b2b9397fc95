/*
 * Starts MainActivity under Robolectric and checks its first run end to end. The network tab shows
 * first, and choosing the settings item hides it and shows the settings tab. The permission
 * requests are then answered one by one. Finally the activity is recreated with activityDepth
 * raised. Each answer is fed back through answer, which builds the result intent the system's
 * permission dialog returns.
 */
package tw.com.jalvibex.meshhomepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tw.com.jalvibex.homepanel.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theAppStartsAndBothTabsOpen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs posted main-thread work, such as fragment transactions, before the visibility
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_virtual_network).isHidden());
        // Calls the navigation listener directly with the menu item instead of tapping the bar.
        activity.onNavigationItemSelected(((com.google.android.material.bottomnavigation.BottomNavigationView)
                activity.findViewById(R.id.bottom_navigation_view)).getMenu().findItem(R.id.action_settings));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_virtual_network).isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings).isHidden());

        // the permission chain: storage refused for good is passed, location and audio granted end it, so scanning may start
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // RECORD_AUDIO is answered without first asserting that it was requested, because answer
        // always takes the next pending activity-for-result.
        answer(activity, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertTrue(MainActivity.locationGranted);

        // recreated while another screen of the app is open (as the system does after it ended the process), one home screen is restored
        MainActivity.activityDepth++;
        // Rebuilds the activity from saved state, the way the system does after ending the
        // process.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Fragment network = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_virtual_network);
        // Exactly one child fragment means the restored one was reused rather than another being
        // added on top.
        assertEquals(1, network.getChildFragmentManager().getFragments().size());
    }

    /** The user's answer to the permission request on screen, as the system hands it back. */
    private static void answer(MainActivity activity, String permission, int result) {
        // The permission is granted on the application before the result arrives, so later
        // permission checks agree with the answer; a denial leaves it ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(permission);
        // Consumes the next pending request, so successive calls answer the requests in the order
        // they were made.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }
}
