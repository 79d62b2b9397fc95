/*
 * Shows a confirmation dialog that can't be dismissed by other means, with an icon, title, message
 * and confirm/cancel buttons, and reports which button was chosen to a listener. newInstance packs
 * the icon, texts, hide-cancel flag and result code into the fragment arguments. onCreate copies
 * them into fields, and onCreateDialog inflates the layout, binds the views and wires the buttons.
 * Either button finds the target fragment, or the host activity when no target is set, calls
 * ConfirmListener on it and then dismisses.
 */
package tw.com.jalvibex.plugin.utils.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

@SuppressLint("NonConstantResourceId")
public class DialogFragmentConfirmToDo extends BaseDialogFragment {

    @BindView(R.id.title_image)
    ImageView title_image;

    @BindView(R.id.title_name)
    TextView title_name;

    @BindView(R.id.message)
    TextView message_view;

    @BindView(R.id.ok_btn)
    TextView ok_btn;

    @BindView(R.id.cancel_btn)
    TextView cancel_btn;

    private String title;
    private int iconRes;
    private boolean hideCancel;
    /**
     * Passed back unchanged to onConfirm; the cancel path reports -1 instead.
     */
    private int resultCode;

    private void onOkClicked(View v) {
        // Whichever object is picked must implement ConfirmListener, otherwise this cast throws
        // ClassCastException before dismiss runs.
        ConfirmListener ack = (ConfirmListener) ((getTargetFragment() == null) ? requireActivity() : getTargetFragment());
        ack.onConfirm(resultCode);
        dismiss();
    }

    private void onCancelClicked(View v) {
        ConfirmListener ack = (ConfirmListener) ((getTargetFragment() == null) ? requireActivity() : getTargetFragment());
        ack.onCancel(-1);
        dismiss();
    }

    public static DialogFragmentConfirmToDo newInstance(int iconRes, String title, String message,  boolean hideCancel, int resultCode) {
        DialogFragmentConfirmToDo frag = new DialogFragmentConfirmToDo();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        // Always stored as true, whatever the caller passes.
        args.putBoolean("MATCH_PARENT", true);
        args.putString("MESSAGE", message);
        args.putInt("ICON", iconRes);
        args.putBoolean("HIDE_CANCEL", hideCancel);
        args.putInt("RESULT_CODE", resultCode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = dialogTitle;   // each dialog keeps its own text and result in its arguments
        iconRes = requireArguments().getInt("ICON");
        hideCancel = requireArguments().getBoolean("HIDE_CANCEL");
        resultCode = requireArguments().getInt("RESULT_CODE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.confirm_to_do_dialog, null);
        ButterKnife.bind(this, view);
        title_name.setText(title);
        message_view.setText(message);
        title_image.setImageResource(iconRes);
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(view);
        // With cancel turned off, the back key and outside touches don't close the dialog, so the
        // two buttons are the only way out.
        setCancelable(false);
        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);
        ok_btn.setText(getString(R.string.action_confirm));
        cancel_btn.setText(getString(R.string.action_cancel));
        if (hideCancel) {
            // INVISIBLE rather than GONE, so the hidden button still takes its space and the
            // confirm button keeps its position.
            cancel_btn.setVisibility(View.INVISIBLE);
        }
        // An empty title view that is GONE takes the place of the builder's default title area, so
        // only the inflated layout shows.
        TextView tv = new TextView(getContext());
        tv.setVisibility(android.view.View.GONE);
        dialogBuilder.setCustomTitle(tv);
        // The builder is fully configured before the base implementation is called and its dialog
        // returned.
        return super.onCreateDialog(savedInstanceState);
    }

    public interface ConfirmListener {
        void onConfirm(int resultCode);
        void onCancel(int resultCode);
    }

}
