/*
 * Shows a colour-picker dialog with a swatch overlay and a hex label, and reports the chosen
 * colour and brightness to the target fragment when OK is pressed. newInstance puts the title and
 * message in the arguments but keeps the starting colour and brightness in static fields. Those
 * values are therefore shared by every instance, and the latest call wins. onCreateDialog inflates
 * the layout and wires the picker so that each change updates the overlay, the label and the
 * stored colour. It then attaches the OK handler.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.hdodenhof.colorpicker.ColorPickerView;

import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.codec.HexCodec;

public class RgbColorDialog extends BaseDialogFragment {

    private View dialogView;
    /**
     * Static, so it holds the latest colour across all instances; newInstance and the picker
     * callback both write it.
     */
    private static int selectedColor;
    /**
     * Set only by newInstance and passed back unchanged on OK.
     */
    private static int brightness;


    @SuppressLint("InflateParams")
    private void inflateView() {
        dialogView = requireActivity().getLayoutInflater().inflate(tw.com.jalvibex.homepanel.R.layout.dialog_color_selection_rgb, null);
    }

    private void onOkClicked(View v) {
        // With no target fragment, the choice is dropped but the dialog still closes. A target
        // that does not implement OnColorConfirmedListener makes the cast throw
        // ClassCastException.
        if (getTargetFragment() != null) {
            OnColorConfirmedListener li = (OnColorConfirmedListener)getTargetFragment();
            li.onColorConfirmed(selectedColor, brightness);
        }
        dismiss();
    }


    public static RgbColorDialog newInstance(String title, String msg, int selectedColor, int brightness) {
        Bundle args = new Bundle();
        RgbColorDialog fragment = new RgbColorDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        fragment.setArguments(args);
        RgbColorDialog.selectedColor = selectedColor;
        RgbColorDialog.brightness = brightness;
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
        dialogBuilder = new AlertDialog.Builder(requireActivity(), tw.com.jalvibex.homepanel.R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);

        View container = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.container_dimming_controls);
        // Once measured, size the container to 90% of its measured height on both sides
        HexCodec.runAfterLayout(container, () -> {
            // Both sides use the measured height, so the container becomes square: a 400px tall
            // container becomes 360 by 360.
            container.getLayoutParams().width = (int)(container.getMeasuredHeight()*0.9f);
            container.getLayoutParams().height = (int)(container.getMeasuredHeight()*0.9f);
        });

        ColorPickerView colorPickerView = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.ColorPickerView);
        ImageView overlay = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.pickedColor_overlay);
        TextView colorHex = dialogView.findViewById(tw.com.jalvibex.homepanel.R.id.colorHex);
        colorPickerView.subscribe((color, fromUser, fingerUp) -> {
            // OR-ing in 0xff000000 forces full alpha so the tint is opaque; for example,
            // 0x00336699 tints as 0xFF336699.
            overlay.setColorFilter(color | 0xff000000, PorterDuff.Mode.SRC_IN);
            // Masking to the low 24 bits drops alpha, so the label always shows six hex digits,
            // such as #336699.
            colorHex.setText(String.format("#%06X", (0xFFFFFF & color)));
            selectedColor = color;
        });

        colorPickerView.setInitialColor(selectedColor);
        // Tints the overlay from the stored colour, keeping only RGB and forcing opaque alpha, the
        // same way the picker callback does.
        overlay.setColorFilter(selectedColor & 0xffffff | 0xff000000, PorterDuff.Mode.SRC_IN);

        // Add an invisible TextView to the dialog builder
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
        // Must run after inflateView, because it looks up the OK button inside dialogView.
        setOkButtonListener();
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The target fragment implements this to receive the picker's colour, alpha bits included, and
     * the brightness given to newInstance.
     */
    public interface OnColorConfirmedListener {
        void onColorConfirmed(int color, int bright);
    }
}
