package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.node.MeshGroup;
import tw.com.jalvibex.plugin.node.NodeDisplayState;

/**
 * Bottom-sheet dialog for choosing the picture options (which picture and
 * which source) of a device or group.
 */
public class PicSelectionDialog extends BaseDialogFragment {

    private static int requestCode;

    @SuppressLint("StaticFieldLeak")
    private static MeshGroup group;
    @SuppressLint("StaticFieldLeak")
    private static NodeDisplayState device;
    private View dialogView;
    private int picOption = 1;
    private int srcOption = 1;

    @SuppressLint("InflateParams")
    private void initView() {
        picOption = 1;
        srcOption = 1;
        dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pic_selection, null);
    }

    /**
     * Callback interface for picture selection dialog events.
     */
    public interface PicSelectionCallback {
        /** Called when the picture options are confirmed. */
        void onPicSelectionConfirmed(int requestCode, boolean usePic, int picOption, int srcOption);
        /** Called when the dialog is cancelled. */
        void onPicSelectionCanceled();
    }

    @SuppressWarnings({"unused", "NonConstantResourceId"})
    private void onPicOptionChanged(RadioGroup radioGroup, int i) {
        picOption = i == R.id.radioOnPic ? 1 : 0;
    }

    @SuppressWarnings({"unused", "NonConstantResourceId"})
    private void onSrcOptionChanged(RadioGroup radioGroup, int i) {
        srcOption = i == R.id.select_filePic ? 1 : 0;
    }

    private void onOkClick(View v) {
        if (getTargetFragment() != null) {
            ((PicSelectionCallback)getTargetFragment()).onPicSelectionConfirmed(requestCode, true, picOption, srcOption);
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        if (getTargetFragment() != null) {
            ((PicSelectionCallback)getTargetFragment()).onPicSelectionCanceled();
        }
        dismiss();
    }

    /**
     * Factory method creating a new {@link PicSelectionDialog}.
     *
     * @param title       dialog title
     * @param message     dialog message
     * @param requestCode callback request code
     * @param group       target group (null if single-device)
     * @param device      target device (used when group is null)
     * @return a new configured instance
     */
    @SuppressWarnings("SameParameterValue")
    public static PicSelectionDialog newInstance(String title, String message, int requestCode, MeshGroup group, NodeDisplayState device) {
        Bundle args = new Bundle();
        PicSelectionDialog fragment = new PicSelectionDialog();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        fragment.setArguments(args);
        PicSelectionDialog.requestCode = requestCode;
        PicSelectionDialog.group = group;
        PicSelectionDialog.device = device;
        return fragment;
    }

    /**
     * Sets up the checkbox and radio groups for picture options.
     * The selection panel is always visible.
     */
    @SuppressLint({"NonConstantResourceId"})
    private void setupCheckboxes() {
        CheckBox checkboxSoundAtStartup = dialogView.findViewById(R.id.pic_selection_checkbox);
        View cl = dialogView.findViewById(R.id.pic_selction_options);

        checkboxSoundAtStartup.setOnCheckedChangeListener((compoundButton, b) -> {});
        RadioGroup radioGroup = dialogView.findViewById(R.id.pic_selection);
        RadioGroup radioGroup2 = dialogView.findViewById(R.id.src_selection);
        radioGroup.setOnCheckedChangeListener((radioButton, i) -> onPicOptionChanged(radioButton, i));
        radioGroup2.setOnCheckedChangeListener((radioButton, i) -> onSrcOptionChanged(radioButton, i));

        cl.setVisibility(View.VISIBLE);
    }

    /**
     * Binds the OK/Cancel buttons.
     */
    private void setupButtons() {
        TextView okButton = dialogView.findViewById(R.id.ok_btn);
        TextView cancelButton = dialogView.findViewById(R.id.cancel_btn);
        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        okButton.setText(getString(R.string.action_confirm));
        cancelButton.setText(getString(R.string.action_cancel));
    }

    /**
     * Sets the dialog title from the device or group name and image.
     */
    private void setupTitle() {
        ImageView titleImage = dialogView.findViewById(R.id.title_image);
        TextView titleName = dialogView.findViewById(R.id.title_name);
        titleImage.setImageURI(group != null ? group.getIconUri(1) : device.getImageUri(1));
        titleName.setText(group != null ? group.getName() : device.getName());
        View tmpb1 = new TextView(getContext());
        tmpb1.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tmpb1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initView();
        dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.CustomBottomSheetDialog);
        dialogBuilder.setView(dialogView);
        setupTitle();
        setupButtons();
        setupCheckboxes();
        return super.onCreateDialog(savedInstanceState);
    }
}
