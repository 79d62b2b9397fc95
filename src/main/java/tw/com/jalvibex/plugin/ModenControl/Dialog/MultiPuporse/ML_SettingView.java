/*
 * Shows a node's name with a single switch for whether the node is visible, and on OK applies a
 * change and tells the target fragment. The node is kept in a static field that newInstance sets
 * and that every instance shares; it is not stored in the arguments. onCreate passes closeWhenLost
 * whether that node is missing. onCreateDialog binds the views, starts the switch from the node's
 * visibility and keeps switchOn in step with the switch.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog.MultiPuporse;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.node.NodeWrapper;

public class ML_SettingView extends BaseDialogFragment {

    @BindView(R.id.ok_btn)
    ImageButton okBtn;
    @BindView(R.id.cancel_btn)
    ImageButton cancelBtn;
    @BindView(R.id.title_name)
    TextView title_name;
    @BindView(R.id.sw_onOff_support)
    SwitchCompat sw_onOff_support;

    /**
     * A static field lasts only as long as the process, so a dialog the system recreates in a new
     * process finds null here, the case onCreate hands to closeWhenLost.
     */
    private static NodeWrapper settingsController;
    private boolean switchOn;

    public interface SwitchListener{
        void onSwitchChanged(boolean on);
    }

    private void onOkClicked(View view){
        // A bind key is written only when the switch differs from the node's current visibility:
        // "01" when turning on, "00" when turning off.
        if (switchOn != settingsController.isVisible()){
            String bindKeyIndex = switchOn ? "01" : "00";
            settingsController.setBindKey(bindKeyIndex, switchOn);
        }
        // The target fragment must implement SwitchListener, or the cast throws
        // ClassCastException.
        if (getTargetFragment() != null)
            ((SwitchListener)getTargetFragment()).onSwitchChanged(switchOn);
        dismiss();
    }

    private void onCancelClicked(View view){
        dismiss();
    }

    public static ML_SettingView newInstance(String title, String msg, NodeWrapper settingsController) {
        Bundle args = new Bundle();
        ML_SettingView fragment  = new ML_SettingView();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", msg);
        fragment.setArguments(args);
        ML_SettingView.settingsController = settingsController;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeWhenLost(settingsController == null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.view_ml_settingr, null);
        // This fills the @BindView fields from the inflated view, and it has to run before any of
        // those fields are used below.
        ButterKnife.bind(this, view);
        setCancelable(false);
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(view);

        okBtn.setOnClickListener(this::onOkClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);
        sw_onOff_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles itself before calling click listeners, so isChecked here
                // is the new state.
                switchOn = sw_onOff_support.isChecked();
            }
        });

        switchOn = settingsController.isVisible();

        // set the opposite state, then click so the listener syncs switchOn
        sw_onOff_support.setChecked(!switchOn);
        // Example: the node is visible, so switchOn is true; the switch is set unchecked, the
        // click toggles it to checked, and the listener stores true again.
        sw_onOff_support.performClick();

        title_name.setText(settingsController.getName());

        TextView msg_view = new TextView(getContext());
        msg_view.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(msg_view);


        return super.onCreateDialog(savedInstanceState);
    }
}
