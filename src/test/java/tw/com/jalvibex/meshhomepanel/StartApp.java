/*
 * Starts the app's launcher activity inside Robolectric, writes the text of every shown view to
 * standard output and renders the whole window into a PNG file. The activity class is looked up
 * through the package manager rather than named in the code. The main looper is drained before
 * anything is read, and the decor view is then measured, laid out and drawn at a fixed 1080 by
 * 1920 size.
 */
package tw.com.jalvibex.meshhomepanel;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command (not part of the test suite): starts the manifest's launcher
 * activity under Robolectric, prints the texts on the screen and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this app's own package, so only its own launcher activities are
        // returned.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // If the manifest declares no launcher activity the list is empty and get(0) throws; if it
        // declares several, the first one returned is used.
        Class<?> activityClass = Class.forName(found.get(0).activityInfo.name);
        // asSubclass throws ClassCastException when the launcher is not an AppCompatActivity;
        // setup() takes the activity through create, start and resume.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(activityClass.asSubclass(AppCompatActivity.class)).setup().get();
        // Runs the tasks posted to the main looper during startup, so the printed texts and the
        // picture include their effects.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activityClass.getName() + " shows:");
        printTexts(root);
        // EXACTLY specs force the decor view to exactly 1080 by 1920, and the layout call below
        // uses the same bounds, so the window fills the bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if no target directory exists
        // there, FileOutputStream throws.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is hidden, so the whole hidden subtree
        // is skipped.
        if (!view.isShown()) return;
        // Views with empty text are skipped, so only non-empty strings are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
