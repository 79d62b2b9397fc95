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

    private static int firstPickerValue, secondPickerValue, timerMode;
    private static boolean timerOn;

    private void onOkClicked(View view){
        if (f0() != null){
            ((TimerListener)f0()).onTimerSet(firstPickerValue,
                    secondPickerValue,
                    timerOn,
                    timerMode,
                    true);
        }
        b2();
    }

    private void onCancelClicked(View view){
        b2();
    }

    public static ACTimerDialog newInstance(String title, String msg, int firstPickerValue, int secondPickerValue, boolean timerOn, int timerMode) {
        Bundle args = new Bundle();
        ACTimerDialog fragment = new ACTimerDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        fragment.O1(args);
        ACTimerDialog.firstPickerValue  = firstPickerValue;
        ACTimerDialog.secondPickerValue = secondPickerValue;
        ACTimerDialog.timerMode         = timerMode;
        ACTimerDialog.timerOn           = timerOn;
        return fragment;
    }

    @Override
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);
    }

    @Override
    public Dialog f2(Bundle savedInstanceState) {
        View view = H1().getLayoutInflater().inflate(R.layout.view_ac_timer, null);
        h2(false);
        dialogBuilder = new AlertDialog.Builder(H1(), R.style.CustomBottomSheetDialog);
        dialogBuilder.j(view);

        ImageButton okBtn = view.findViewById(R.id.ok_btn);
        ImageButton cancelBtn = view.findViewById(R.id.cancel_btn);
        ImageButton timerMode = view.findViewById(R.id.timer_mode);
        ImageButton timerOnOff = view.findViewById(R.id.timer_onoff_btn);



        okBtn.setOnClickListener(this::onOkClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);

        NumberPicker nsp1 = view.findViewById(R.id.number_picker1);
        nsp1.setOnValueChangedListener((picker, oldVal, newVal) -> firstPickerValue = newVal);
        nsp1.setValue(firstPickerValue);
        NumberPicker nsp2 = view.findViewById(R.id.number_picker2);
        nsp2.setOnValueChangedListener((picker, oldVal, newVal) -> secondPickerValue = newVal);
        nsp2.setValue(secondPickerValue);

        timerMode.setImageResource(ACTimerDialog.timerMode == 0
                ? R.drawable.ic_ac_timer_off_to_on :
                R.drawable.ic_ac_timer_on_to_off);
        timerMode.setOnClickListener(v -> {
            ACTimerDialog.timerMode = (ACTimerDialog.timerMode + 1) % 2;
            timerMode.setImageResource(ACTimerDialog.timerMode == 0
                    ? R.drawable.ic_ac_timer_off_to_on :
                    R.drawable.ic_ac_timer_on_to_off);
        });

        timerOnOff.setImageResource(ACTimerDialog.timerOn ? R.drawable.switch_on : R.drawable.switch_off);
        timerOnOff.setOnClickListener(v -> {
            timerOn = !timerOn;
            timerOnOff.setImageResource(timerOn ? R.drawable.switch_on : R.drawable.switch_off);
        });

        TextView msg_view = new TextView(W());
        msg_view.setVisibility(View.GONE);
        dialogBuilder.d(msg_view);


        return super.f2(savedInstanceState);
    }

    public interface TimerListener{
        public void onTimerSet(int firstPickerValue, int secondPickerValue, boolean timerOn, int timerMode, boolean enableTimer);
    }
}
