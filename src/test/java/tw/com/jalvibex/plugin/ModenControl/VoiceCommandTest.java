/*
 * Checks the voice path. A speech-recognition activity is registered with the shadow package
 * manager, and the voice button is tapped. The recognition request that MainActivity started for a
 * result is answered with one phrase naming the lamp and the app's own "on" word. The lamp's level
 * must then leave zero.
 */
package tw.com.jalvibex.plugin.ModenControl;

import static org.robolectric.Shadows.shadowOf;
import static tw.com.jalvibex.testing.TestHome.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Collections;

import devices.DeviceHost;
import devices.MeshDevice;
import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.testing.TestHome;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    @Test
    public void aRecognisedPhraseNamingALampSwitchesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHome home = new TestHome(app);
        MeshDevice lamp = home.addLamp(new DeviceHost());
        // the system's speech recogniser
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.activityInfo = new ActivityInfo();
        recogniser.activityInfo.packageName = "com.google.android.googlequicksearchbox";
        recogniser.activityInfo.name = "VoiceSearchActivity";
        // The activity is registered as the resolver for ACTION_RECOGNIZE_SPEECH, so the app's
        // query for a recogniser finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.connected);

        View voice = VirtualNodeFragment.mixedFragment.getView().findViewById(R.id.fab_voice_group);
        long now = SystemClock.uptimeMillis();
        // The down and up events go straight to the voice view at (10, 10) in its own coordinates,
        // 50 ms apart, which makes a tap.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The shadow records activities started for a result, and the next one is taken as the
        // recognition request.
        IntentForResult asked = shadowOf(MainActivity.activity).getNextStartedActivityForResult();
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("Lamp " + app.getString(R.string.action_generic_on) + ".")));
        // Passing the recorded intent routes the result back with the request code the activity
        // used.
        shadowOf(MainActivity.activity).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        // A non-zero level is taken as the sign that the lamp switched on.
        waitFor(() -> lamp.getLevel() != 0);
    }
}
