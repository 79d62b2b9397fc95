/*
 * Joins four entry fields and compares the result with the stored key chosen by the key code, then
 * dismisses itself and reports through PasswordCallback. A check starts either from the confirm
 * button or from the TextWatcher once all four fields hold text; the exit button reports failure
 * without a check. The answer goes to the target fragment when one is set, and to the hosting
 * activity otherwise.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

/**
 * The 4-digit admin password asked before the network is reset (key code 1, "AdminKey") or a
 * device is provisioned (key code 2, "ProvKey"); both are "0000" until changed. The opener is told
 * whether the password was right, and passes it on to MeshHomeController.applyPasswordResult.
 */
@SuppressLint("NonConstantResourceId")
public class DialogPPP extends BaseDialogFragment implements TextWatcher {

    @BindView(R.id.pwdTitle)
    TextView titleView;

    @BindView(R.id.img)
    ImageView img;

    @BindView(R.id.editTextone)
    EditText editTextone;

    @BindView(R.id.editTexttwo)
    EditText editTexttwo;

    @BindView(R.id.editTextthree)
    EditText editTextthree;

    @BindView(R.id.editTextfour)
    EditText editTextfour;

    @BindView(R.id.mesg)
    TextView mesgView;

    @BindView(R.id.cancel_btn)
    TextView cancel_btn;

    @BindView(R.id.ok_btn)
    TextView ok_btn;

    /**
     * answer casts the opener to this interface, so a target fragment or activity that does not
     * implement it throws ClassCastException.
     */
    public interface PasswordCallback {
        /** failed: the password was wrong, or the dialog was left. */
        void onPasswordChecked(int keyCode, boolean failed);
    }

    /**
     * Settings go into the arguments Bundle, which the fragment keeps across recreation;
     * onCreateDialog reads ICON and checkPassword reads KEY_CODE back from it.
     */
    public static DialogPPP newInstance(@DrawableRes int icon, int keyCode) {
        DialogPPP frag = new DialogPPP();
        Bundle args = new Bundle();
        args.putString("TITLE", "PASSWORD");
        args.putBoolean("MATCH_PARENT", true);
        args.putInt("ICON", icon);
        args.putInt("KEY_CODE", keyCode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Dismisses first, then calls the opener back.
     */
    private void answer(int keyCode, boolean failed) {
        dismiss();
        // A target fragment takes precedence over the activity.
        Object opener = getTargetFragment() != null ? getTargetFragment() : requireActivity();
        ((PasswordCallback) opener).onPasswordChecked(keyCode, failed);
    }

    private void checkPassword() {
        int keyCode = requireArguments().getInt("KEY_CODE");
        SharedPreferences prefs = requireContext().getSharedPreferences("User", 0);
        // Key code 2 selects ProvKey; any other value, 1 included, selects AdminKey.
        String expected = prefs.getString(keyCode == 2 ? "ProvKey" : "AdminKey", "0000");
        // Fields are joined in order; an empty field makes the string shorter, so it cannot equal
        // a four-character key.
        String entered = editTextone.getText().toString() + editTexttwo.getText() + editTextthree.getText() + editTextfour.getText();
        if (!entered.equals(expected)) {
            MainActivity.speakIfEnabled(getString(R.string.status_password_wrong));
        }
        // failed is true whenever the strings differ; a wrong entry has already been spoken by
        // this point.
        answer(keyCode, !entered.equals(expected));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_admin_password, null);
        ButterKnife.bind(this, contentView);
        String mesgTitle = getString(R.string.mesg_enter_your_passwd);
        titleView.setText(mesgTitle);
        mesgView.setText("");
        img.setImageResource(requireArguments().getInt("ICON"));
        for (EditText digit : new EditText[]{editTextone, editTexttwo, editTextthree, editTextfour}) {
            digit.addTextChangedListener(this);
        }
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(contentView);
        // Not cancelable, so the dialog closes only through the two buttons or a full entry, and
        // each of these answers the opener.
        setCancelable(false);
        ok_btn.setText(getString(R.string.action_confirm));
        ok_btn.setOnClickListener(v -> checkPassword());
        cancel_btn.setText(getString(R.string.action_exit));
        // Exit reports key code 0 rather than the dialog's own key code, with failed set.
        cancel_btn.setOnClickListener(v -> answer(0, true));
        // A hidden, empty custom title takes the place of the builder's default title area.
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
        MainActivity.speakIfEnabled(mesgTitle);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Focus moves to the first empty field and nothing is checked; e.g. filling the fourth
        // field while the second is empty sends focus back to the second, and only when all four
        // hold text does the check run.
        EditText[] digits = {editTextone, editTexttwo, editTextthree, editTextfour};
        for (EditText digit : digits) {
            if (digit.length() == 0) {
                digit.requestFocus();
                return;
            }
        }
        checkPassword();
    }
}
