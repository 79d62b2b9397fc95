/*
 * Shows a help dialog whose title, message and icon come from static fields, with confirm and exit
 * buttons and a check box. Confirm calls onConfirm on the target fragment, or on the host activity
 * when there is no target fragment, and then closes the dialog. Exit only closes it. Each tap on
 * the check box writes the "key_mesh_config_help" flag in the "User" preferences. The dialog can't
 * be dismissed by back or an outside touch, so the buttons are the only way out.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

@SuppressLint("NonConstantResourceId")
public class DialogFragmentHelp extends BaseDialogFragment {
    @BindView(R.id.title_name)
    TextView title_name;
    @BindView(R.id.message)
    TextView message_view;
    @BindView(R.id.ok_btn)
    TextView ok_btn;
    @BindView(R.id.cancel_btn)
    TextView cancel_btn;
    @BindView(R.id.title_image)
    ImageView title_image;
    @BindView(R.id.help_checkbox)
    CheckBox help_checkbox;
    /**
     * These four fields are static, so every instance shows the same values, read when
     * onCreateDialog runs.
     */
    private static String messageText;
    private static String titleText;
    private static boolean hideCancel;
    private static int titleImageRes;

    private void onOkClick(View v) {
        // The cast throws ClassCastException if the chosen fragment or activity does not implement
        // OnHelpConfirmListener.
        OnHelpConfirmListener listener = (OnHelpConfirmListener) (getTargetFragment() == null ? requireActivity() : getTargetFragment());
        listener.onConfirm();
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onHelpCheckChanged(SharedPreferences sp, View v) {
        // Stores the opposite of the check box, so checking it saves false. commit writes
        // synchronously on the UI thread.
        sp.edit().putBoolean("key_mesh_config_help", !help_checkbox.isChecked()).commit();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.meshconfig_help_dialog, null);
        SharedPreferences sp = requireContext().getSharedPreferences("User", Context.MODE_PRIVATE);
        // Binding must come before the setText calls below, because they use the bound fields.
        ButterKnife.bind(this, view);
        title_name.setText(titleText);
        message_view.setText(messageText);
        title_image.setImageResource(titleImageRes);
        // dialogBuilder is filled in fully before super.onCreateDialog is called on the last line.
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(view);
        setCancelable(false);
        ok_btn.setOnClickListener(v -> onOkClick(v));
        cancel_btn.setOnClickListener(v -> onCancelClick(v));
        ok_btn.setText(getString(R.string.action_confirm));
        cancel_btn.setText(getString(R.string.action_exit));
        help_checkbox.setOnClickListener(v -> onHelpCheckChanged(sp, v));
        // INVISIBLE keeps the exit button's space, so the confirm button stays in the same place.
        if (hideCancel) cancel_btn.setVisibility(View.INVISIBLE);
        // hidden title view
        TextView target = new TextView(getContext());
        target.setVisibility(View.GONE);
        // The custom title is GONE, so the builder shows no title bar above the layout's own
        // title_name.
        dialogBuilder.setCustomTitle(target);
        return super.onCreateDialog(savedInstanceState);
    }

    public interface OnHelpConfirmListener {
        void onConfirm();
    }
}
