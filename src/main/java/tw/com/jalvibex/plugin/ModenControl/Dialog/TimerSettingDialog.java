/*
 * Shows a dialog for setting a timer on a mesh scene group or a single node, and writes the result
 * into that object when the user confirms. newInstance stores the request code and both target
 * objects in static fields. onCreateDialog fills the pickers, weekday toggles, mode and switch
 * buttons, either from the current time or from the node's stored packed value, and the click
 * handlers keep the instance fields in step with the views. On confirm, the fields are encoded as
 * a countdown in minutes or as a packed weekly schedule, and the target fragment is told through
 * TimerSetListener.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;

public class TimerSettingDialog extends BaseDialogFragment {

    // 建立一個類別物件做與 Caller 溝通的介面
    public interface TimerSetListener {
        /**
         * Called on the target fragment after the target object has been written; enable passes
         * timerEnabled, which tells which encoding was used.
         */
        public void onTimerSet(int requestCode, boolean enable);
    }

    /**
     * These three fields are static, so each call to newInstance overwrites the request code and
     * targets seen by every instance of this dialog.
     */
    private static int requestCode;

    @SuppressLint("StaticFieldLeak")
    private static MeshGroup sceneDevice = null;
    @SuppressLint("StaticFieldLeak")
    private static NodeDisplayState timerDevice = null;

    private final TextView[] dayViews = new TextView[7];
    /**
     * Index i is both one weekday view and bit i of the weekly mask; onCreateDialog maps
     * Calendar.DAY_OF_WEEK 1 (Sunday) to index 0.
     */
    private final Boolean[] dayEnabled = {false, false, false, false, false, false, false};
    private int hour, minute;
    /**
     * Chooses the encoding in onConfirmClicked: true gives a minutes countdown, false a packed
     * weekly schedule; it is set from MainActivity.legacy220 in onCreateDialog.
     */
    private Boolean timerEnabled = false;
    /**
     * Holds only 0 or 1; onCreateDialog stores the opposite of the wanted value and then lets
     * performClick toggle it, so the field and the button icon agree.
     */
    private int timerMode = 0;
    private boolean switchOn = true;

    /**
     * Toggles day i and restyles its view; setDaysMask relies on this toggle to apply a whole
     * mask.
     */
    private void onDayClicked(int i, View v) {
        dayEnabled[i] = !dayEnabled[i];

        if (dayEnabled[i]) {
            dayViews[i].setBackground(getResources().getDrawable(R.drawable.textview_week_border_on));
            dayViews[i].setTextColor(getResources().getColor(R.color.nordicSun));
        } else {
            dayViews[i].setBackground(getResources().getDrawable(R.drawable.textview_week_border_off));
            dayViews[i].setTextColor(getResources().getColor(R.color.darkGray));
        }
    }

    private void onModeClicked(ImageButton btn,  View v) {
        timerMode = (timerMode + 1) % 2;

        btn.setImageResource((timerMode == 0) ? R.drawable.ic_ac_timer_off_to_on : R.drawable.ic_ac_timer_on_to_off);
    }

    private void onSwitchClicked(ImageButton btn,  View v) {
        switchOn = !switchOn;

        btn.setImageResource(switchOn ? R.drawable.switch_on : R.drawable.switch_off);
    }

    /**
     * h and m are the clock time captured when the dialog was built, not when OK is pressed, so
     * the countdown is measured from dialog creation.
     */
    private void onConfirmClicked(int h, int m, View v) {

        // With no target fragment nothing is written and no listener is called, but the dialog is
        // still dismissed.
        if (getTargetFragment() != null) {

            if (timerEnabled) {
                // Minutes from h:m to the picked time, wrapped into 0..1439 by adding a day when
                // negative; e.g. now 22:30 and picked 01:15 gives 75 - 1350 = -1275, plus 1440 =
                // 165. A picked time equal to now gives 0.
                int minExp = (hour * 60 + minute) - (h * 60 + m);

                if (minExp < 0)
                    minExp += 24 * 60;

                // The upper nibble of the second byte carries the mode, and the lower bits carry
                // the high part of minExp, which is at most 0x05 because minExp stays below 1440.
                int dayMask = (timerMode == 0) ? 0x00 : 0xF0;

                // timerDevice takes precedence here when both targets are set.
                if (timerDevice != null) {
                    timerDevice.setThirdByte(0xFE);
                    timerDevice.setSecondByte((dayMask | (0xFF & (minExp >> 8))) & 0xFF);
                    timerDevice.setLowByte(minExp);
                } else {
                    sceneDevice.setThirdByte(0xFE);
                    sceneDevice.setSecondByte((dayMask | (0xFF & (minExp >> 8))) & 0xFF);
                    sceneDevice.setLowByte(minExp);
                }
            } else {
                int value = 0, weekday = 0;

                // Builds a 7-bit mask with bit i set for each enabled day; e.g. days 1 and 3 give
                // 0b1010 = 0x0A.
                for (int i = dayEnabled.length - 1 ; i >= 0 ; i--)
                    weekday |= (dayEnabled[i] ? (1 << i) : 0);

                // Bit 1 is always set, and bit 0 is set for mode 0; onCreateDialog reads bit 0
                // back and maps it to mode 0.
                int option = 0x02 | ((timerMode == 0) ? 0x01 : 0x00);

                // Packs the hour into bits 24-31, the minute into 16-23, the days into 8-15 and
                // the option into 0-7; e.g. 07:30 with mask 0x0A in mode 0 gives 0x071E0A03. With
                // the switch off, only the option byte is kept.
                if (switchOn)
                    value = (option | (weekday << 8)) | ((hour << 24) | (minute << 16));
                else
                    value = option;

                if (timerDevice != null) {
                    timerDevice.setPackedValue(value);
                    timerDevice.address = 2;
                } else {
                    sceneDevice.setPackedValue(value);
                    sceneDevice.address = 2;
                }
            }

            // The cast throws ClassCastException if the target fragment does not implement
            // TimerSetListener.
            Object obj = getTargetFragment();
            TimerSetListener listener = (TimerSetListener)obj;
            listener.onTimerSet(requestCode, timerEnabled);
        }

        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onHourChanged(NumberPicker numberPicker, int i, int val) {
        hour = val;
    }

    private void onMinuteChanged(NumberPicker numberPicker, int i, int val) {
        minute = val;
    }

    /**
     * Title, message and the full-width flag go into the fragment arguments, but requestCode and
     * both targets go only into static fields, so they are not part of the saved arguments.
     */
    public static TimerSettingDialog newInstance(String title, String message, int requestCode, MeshGroup sceneDevice, NodeDisplayState timerDevice) {
        Bundle args = new Bundle();
        TimerSettingDialog fragment = new TimerSettingDialog();

        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);

        fragment.setArguments(args);

        TimerSettingDialog.requestCode = requestCode;
        TimerSettingDialog.sceneDevice = sceneDevice;
        TimerSettingDialog.timerDevice = timerDevice;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // 依 default time zone 取得現在的時間
        Calendar c = Calendar.getInstance();
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        hour = nowHour;
        minute = nowMinute;
        timerEnabled = MainActivity.legacy220;
        // 透過 LayoutInflater 將對話框要呈現的內容從 XML 轉成 View
        View dialogView = inflater.inflate(R.layout.dialog_timer_setting, null);

        // Only the OK and Cancel buttons close the dialog.
        setCancelable(false);

        ImageButton timerModeBtn = dialogView.findViewById(R.id.timer_mode_btn);
        ImageButton switchBtn = dialogView.findViewById(R.id.timer_onOff_btn);

        String[] weekdays = getResources().getStringArray(R.array.WeekDays);

        dayViews[0] = dialogView.findViewById(R.id.wday0);
        dayViews[1] = dialogView.findViewById(R.id.wday1);
        dayViews[2] = dialogView.findViewById(R.id.wday2);
        dayViews[3] = dialogView.findViewById(R.id.wday3);
        dayViews[4] = dialogView.findViewById(R.id.wday4);
        dayViews[5] = dialogView.findViewById(R.id.wday5);
        dayViews[6] = dialogView.findViewById(R.id.wday6);

        // Every day starts off; the click handlers toggle from this state.
        for (int i = 0 ; i < dayEnabled.length ; i++) {
            dayViews[i].setBackground(getResources().getDrawable(R.drawable.textview_week_border_off));
            dayViews[i].setTextColor(getResources().getColor(R.color.darkGray));
            dayViews[i].setText(weekdays[i]);

            int idx = i;

            dayViews[i].setOnClickListener(v -> {
                onDayClicked(idx, v);
            });
        }

        timerModeBtn.setImageResource((timerMode == 0) ? R.drawable.ic_ac_timer_off_to_on : R.drawable.ic_ac_timer_on_to_off);
        timerModeBtn.setOnClickListener(v -> {
            onModeClicked(timerModeBtn, v);
        });

        switchBtn.setImageResource(switchOn ? R.drawable.switch_on : R.drawable.switch_off);
        switchBtn.setOnClickListener(v -> {
            onSwitchClicked(switchBtn, v);
        });

        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);

        dialogBuilder.setView(dialogView);

        TextView okBtn = dialogView.findViewById(R.id.ok_btn);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);

        // 設定按鈕的 onClick 處理
        okBtn.setOnClickListener(v -> {
            onConfirmClicked(nowHour, nowMinute, v);
        });

        cancelBtn.setOnClickListener(v -> {
            onCancelClicked(v);
        });

        okBtn.setText(getString(R.string.action_confirm));
        cancelBtn.setText(getString(R.string.action_cancel));

        NumberPicker hourPicker = dialogView.findViewById(R.id.number_picker1);
        NumberPicker minutePicker = dialogView.findViewById(R.id.number_picker2);

        hourPicker.setOnValueChangedListener((numberPicker, i, val) -> {
            onHourChanged(numberPicker, i, val);
        });

        minutePicker.setOnValueChangedListener((numberPicker, i, val) -> {
            onMinuteChanged(numberPicker, i, val);
        });

        ImageView imageView = dialogView.findViewById(R.id.title_image);
        TextView textView = dialogView.findViewById(R.id.title_name);

        // sceneDevice is checked first here. A scene always starts from the current time, in mode
        // 0, with today selected.
        if (sceneDevice != null) {
            timerMode = 1;
            // timerMode is set to 1 so that the click toggles it to 0 and shows the matching icon.
            timerModeBtn.performClick();

            hourPicker.setValue(nowHour);
            minutePicker.setValue(nowMinute);

            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this selects index 0..6.
            dayViews[weekday - 1].performClick();

            imageView.setImageURI(sceneDevice.getIconUri(1));
            textView.setText(sceneDevice.getName());
        } else {
            int value = timerDevice.getPackedValue();

            // A packed value of 0 is treated as no stored schedule, so the node starts like a new
            // scene timer.
            if (value == 0) {
                timerMode = 1;
                timerModeBtn.performClick();

                hourPicker.setValue(nowHour);
                minutePicker.setValue(nowMinute);

                dayViews[weekday - 1].performClick();
            } else {
                // Decodes the layout written by onConfirmClicked: option bit 0 set means mode 0,
                // so 1 is stored here and the click flips it to 0.
                timerMode = ((value & 1) == 1) ? 1 : 0;
                timerModeBtn.performClick();

                hourPicker.setValue(value >> 24);
                minutePicker.setValue((value >> 16)  & 0xFF);
                hour = hourPicker.getValue();   // setValue does not call the pickers' listeners
                minute = minutePicker.getValue();

                // Restores the weekday flags and their view styles from bits 8-15 of the packed
                // value.
                setDaysMask((value >> 8) & 0xFF);
            }

            imageView.setImageURI(timerDevice.getImageUri(1));
            textView.setText(timerDevice.getName());
        }


        // 置入一個隱藏的 TextView
        TextView dummy = new TextView(getContext());

        dummy.setVisibility(View.GONE);

        dialogBuilder.setCustomTitle(dummy); // 把這個 TextView 放到對話框裡
        textView.setSelected(true);

        // dialogBuilder is an inherited field; it is fully set up before the base class is asked
        // for the dialog.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Must run after onCreateDialog has filled dayViews. Each flag is first set to the inverse of
     * bit i, then performClick toggles it back, so the flag ends equal to the bit and the view
     * gets the matching style. Bit 7 is ignored.
     */
    public void setDaysMask(int dayMask) {
        for (int i = 0 ; i < dayEnabled.length ; i++) {
            dayEnabled[i] = (((dayMask >> i) & 1) != 0) ? false : true;
            dayViews[i].performClick();
        }
    }
}
