/*
 * Shows a dialog where the user sets two picker values, switches a timer mode between two images
 * and turns a timer on or off, then reports these choices to the target fragment. newInstance
 * stores the starting values in the arguments, onCreate copies them into the fields, and
 * onCreateDialog shows them in the views. Listeners then write each user change back into the same
 * fields. The OK button sends the fields to the target's TimerListener and closes the dialog,
 * while cancel closes it without reporting anything.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

public class ACTimerDialog extends BaseDialogFragment {

    private int firstPickerValue, secondPickerValue, timerMode;
    private boolean timerOn;

    private void onOkClicked(View view){
        // With no target fragment the choices are dropped and the dialog only closes; a target
        // that does not implement TimerListener makes the cast throw ClassCastException.
        // enableTimer is passed as true on every OK.
        if (getTargetFragment() != null){
            ((TimerListener)getTargetFragment()).onTimerSet(firstPickerValue,
                    secondPickerValue,
                    timerOn,
                    timerMode,
                    true);
        }
        dismiss();
    }

    private void onCancelClicked(View view){
        dismiss();
    }

    public static ACTimerDialog newInstance(String title, String msg, int firstPickerValue, int secondPickerValue, boolean timerOn, int timerMode) {
        Bundle args = new Bundle();
        ACTimerDialog fragment = new ACTimerDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        args.putInt("FIRST", firstPickerValue);
        args.putInt("SECOND", secondPickerValue);
        args.putInt("TIMER_MODE", timerMode);
        args.putBoolean("TIMER_ON", timerOn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstPickerValue  = requireArguments().getInt("FIRST");   // the given values, also when the system restores the dialog
        secondPickerValue = requireArguments().getInt("SECOND");
        timerMode         = requireArguments().getInt("TIMER_MODE");
        timerOn           = requireArguments().getBoolean("TIMER_ON");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.view_ac_timer, null);
        // Back presses and outside touches no longer close the dialog, so it closes only through
        // the OK or cancel button.
        setCancelable(false);
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(view);

        ImageButton okBtn = view.findViewById(R.id.ok_btn);
        ImageButton cancelBtn = view.findViewById(R.id.cancel_btn);
        // This local timerMode button hides the int field of the same name, so the field has to be
        // written as this.timerMode below.
        ImageButton timerMode = view.findViewById(R.id.timer_mode);
        ImageButton timerOnOff = view.findViewById(R.id.timer_onoff_btn);



        okBtn.setOnClickListener(this::onOkClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);

        NumberPicker firstPicker = view.findViewById(R.id.number_picker1);
        // The field changes only when the picker reports a new value, so if the user never touches
        // this picker, the value from the arguments is what OK sends.
        firstPicker.setOnValueChangedListener((picker, oldVal, newVal) -> firstPickerValue = newVal);
        firstPicker.setValue(firstPickerValue);
        NumberPicker secondPicker = view.findViewById(R.id.number_picker2);
        secondPicker.setOnValueChangedListener((picker, oldVal, newVal) -> secondPickerValue = newVal);
        secondPicker.setValue(secondPickerValue);

        // Mode 0 shows the off-to-on icon, and any other mode shows the on-to-off icon.
        timerMode.setImageResource(this.timerMode == 0
                ? R.drawable.ic_ac_timer_off_to_on :
                R.drawable.ic_ac_timer_on_to_off);
        timerMode.setOnClickListener(v -> {
            // Each click moves the mode 0 to 1 or 1 to 0, and the icon is redrawn to match.
            this.timerMode = (this.timerMode + 1) % 2;
            timerMode.setImageResource(this.timerMode == 0
                    ? R.drawable.ic_ac_timer_off_to_on :
                    R.drawable.ic_ac_timer_on_to_off);
        });

        timerOnOff.setImageResource(timerOn ? R.drawable.switch_on : R.drawable.switch_off);
        timerOnOff.setOnClickListener(v -> {
            timerOn = !timerOn;
            timerOnOff.setImageResource(timerOn ? R.drawable.switch_on : R.drawable.switch_off);
        });

        // An invisible TextView becomes the custom title, so the builder draws no visible title.
        TextView msg_view = new TextView(getContext());
        msg_view.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(msg_view);


        // The superclass creates the dialog, so every setting on dialogBuilder must be in place
        // before this call.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * A target fragment implements this to receive the values chosen when OK is pressed.
     */
    public interface TimerListener{
        public void onTimerSet(int firstPickerValue, int secondPickerValue, boolean timerOn, int timerMode, boolean enableTimer);
    }
}
