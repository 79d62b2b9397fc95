/*
 * Shows a dialog with two seek bars, one for brightness and one for color temperature, for one
 * channel, and reports the chosen values to the target fragment when OK is pressed. newInstance
 * stores the channel, brightness, temperature and palette flag in static fields, so they must be
 * set before onCreateDialog runs and are shared by every instance. When a seek bar is released,
 * its callback writes the new value into those fields and recolors the bar's bubble using
 * computeColor. computeColor either blends a three-stop gradient or reads the palette array that
 * inflateView loads.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rtugeek.android.colorseekbar.widget.KBubbleSeekBar;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

public class ColorTemperatureDialog extends BaseDialogFragment {

    private View dialogView;
    /**
     * Static, so every instance shares these values. newInstance sets them, the seek bar callbacks
     * overwrite brightness and temperature, and onOkClicked reports them as they are at that
     * moment.
     */
    private static int brightness, temperature, channel;
    private static boolean useCustomPalette;

    /**
     * Plain RGB stops with a zero alpha byte; computeColor ORs the alpha into the top byte.
     */
    private int[] gradientColors = new int[] {0xffcc33, 0xffe25f, 0xffffff};

    /**
     * For temperature 0 to 100 the blend fraction stays in 0..1. Up to 50 it blends from stop 0 to
     * stop 1, and above 50 from stop 1 to stop 2. For example, temperature 75 gives (75-50)/50 =
     * 0.5, halfway between the last two stops. Brightness 2 or less returns 0, a fully transparent
     * color. Otherwise brightness 40 gives alpha 40+155 = 195, shifted into the top byte.
     */
    @SuppressLint("RestrictedApi")
    private int computeColor() {
        if (useCustomPalette) return computeCustomColor();
        int color;
        if (temperature <=50) {
            float percentage = temperature/50f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(percentage, gradientColors[0], gradientColors[1]);
        }
        else {
            float percentage = (temperature-50)/50f;
            color = (Integer) MainActivity.argbEvaluator.evaluate(percentage, gradientColors[1], gradientColors[2]);
        }
        // Alpha goes from 155 to 255 with the brightness
        return brightness > 2 ? (((int) (100*(brightness/100f)) + 155)<<24) | color : 0;

    }

    /**
     * Uses temperature directly as an index into the shared colors array, so it must be a valid
     * index into the array loaded by inflateView. The brightness-to-alpha rule is the same as in
     * computeColor.
     */
    private int computeCustomColor() {
        int color = MainActivity.nodeController.colors[temperature];
        return brightness <=2 ? 0 : ((((int) (100*(brightness/100f)) + 155)<<24) | color);
    }

    @SuppressLint("InflateParams")
    private void inflateView() {
        dialogView = requireActivity().getLayoutInflater().inflate(tw.com.jalvibex.homepanel.R.layout.dialog_user_color_selection_ct, null);
        // Replaces the shared nodeController colors array every time the view is built.
        // computeCustomColor and the temperature bar read it, so this must run first.
        MainActivity.nodeController.colors = requireContext().getResources().getIntArray(tw.com.jalvibex.homepanel.R.array.cw_colors);
    }

    private void onOkClicked(View v) {
        if (getTargetFragment() != null) {
            // The target fragment must implement HueDialogListener, or this cast throws
            // ClassCastException.
            HueDialogListener li = (HueDialogListener)getTargetFragment();
            li.onSettingsConfirmed(channel, brightness, temperature);
        }
        dismiss();
    }


    /**
     * The arguments bundle carries only the title, the message and the MATCH_PARENT flag. The
     * numeric values and palette flag go into the static fields instead.
     */
    public static ColorTemperatureDialog newInstance(String title, String msg, int channel, int brightness, int temperature, boolean useCustom) {
        Bundle args = new Bundle();
        ColorTemperatureDialog fragment = new ColorTemperatureDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        fragment.setArguments(args);
        ColorTemperatureDialog.brightness = brightness;
        ColorTemperatureDialog.temperature = temperature;
        ColorTemperatureDialog.channel = channel;
        ColorTemperatureDialog.useCustomPalette = useCustom;
        return fragment;
    }

    private void setOkButtonListener() {
        ImageButton b = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.ok_btn);
        b.setOnClickListener(this::onOkClicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflateView();
        // dialogBuilder is a field inherited from BaseDialogFragment. It is configured here before
        // super.onCreateDialog is returned at the end.
        dialogBuilder = new AlertDialog.Builder(requireActivity(), tw.com.jalvibex.homepanel.R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        // With cancel disabled, the OK button is the only way out that this class provides.
        setCancelable(false);

        // Add an invisible TextView to the dialog builder
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);

        // Must follow inflateView, because it looks up ok_btn inside dialogView.
        setOkButtonListener();

        KBubbleSeekBar ctsb1 = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.ctsb1);
        ctsb1.setProgress(brightness);
        ctsb1.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only this final callback updates state; the other two are empty, so the bubble
                // color changes only when the user finishes moving the bar.
                brightness = progress;
                int computedColor = computeColor();
                ctsb1.setBubbleColor(computedColor);
            }
        });
        KBubbleSeekBar ctsb2 = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.ctsb2);
        // With the custom palette the temperature bar shows the palette colors; otherwise it keeps
        // the colors from its layout.
        if (useCustomPalette) ctsb2.setColors(MainActivity.nodeController.colors);
        ctsb2.setProgress(temperature);
        ctsb2.setOnProgressChangedListener(new KBubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void getProgressOnActionUp(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(KBubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                temperature = progress;
                int computedColor = computeColor();
                ctsb2.setBubbleColor(computedColor);
            }

        });
        return super.onCreateDialog(savedInstanceState);
    }


    /**
     * The target fragment implements this to receive the values that onOkClicked reads from the
     * static fields.
     */
    public interface HueDialogListener {
        void onSettingsConfirmed(int channel, int brightness, int temperature);
    }

}
