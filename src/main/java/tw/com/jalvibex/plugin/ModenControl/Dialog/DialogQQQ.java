/*
 * Shows a six-box PIN dialog for a node and reports the entered code to the fragment or activity
 * that opened it through PasswordCallback. newInstance stores the mode, request id and node
 * display in static fields that onCreateDialog and checkPassword read later, so it must run before
 * the dialog is shown. Typing drives the flow: afterTextChanged moves focus between boxes and
 * calls checkPassword once the sixth box holds a character. In mode 1 the code must be typed twice
 * and match; any other mode accepts the first entry, and the only visible button exits with a
 * cancelled result.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;
import tw.com.jalvibex.plugin.node.NodeDisplayState;

@SuppressLint("NonConstantResourceId")
public class DialogQQQ extends BaseDialogFragment implements TextWatcher {
    /**
     * Static, so every instance shares it; the most recent newInstance call decides which node's
     * name and image are shown.
     */
    @SuppressLint("StaticFieldLeak")
    private static NodeDisplayState provider = null;
    /**
     * Mode 1 means a new password is being set and needs confirmation; it is also echoed back in
     * the callback.
     */
    private static int mode = 0;
    private static int requestId = 0;
    // Ok, Cancel
    @BindView(R.id.cancel_btn)
    TextView cancel_btn;
    @BindView(R.id.ok_btn)
    TextView ok_btn;
    @BindView(R.id.editTextone)
    EditText editTextone;
    @BindView(R.id.editTexttwo)
    EditText editTexttwo;
    @BindView(R.id.editTextthree)
    EditText editTextthree;
    @BindView(R.id.editTextfour)
    EditText editTextfour;
    @BindView(R.id.editTextfive)
    EditText editTextfive;
    @BindView(R.id.editTextsix)
    EditText editTextsix;
    @BindView(R.id.img)
    ImageView img_view;
    @BindView(R.id.pwdTitle)
    TextView titleView;
    @BindView(R.id.nodeTitle)
    TextView nodeTitle;

    // Failed confirmations of a new password; the dialog gives up after 3
    private int failCount;
    // Whether the new password was entered once and awaits confirmation
    private boolean awaitingConfirm = false;
    // The first entry of the new password
    private String firstEntry = "";

    /**
     * The opener must implement this; the result is delivered after the dialog is dismissed, with
     * mode -1 and an empty string when the exit button is used.
     */
    public interface PasswordCallback {
        void onPasswordResult(int requestId, int mode, boolean cancelled, String strPsw);
    }

    public static DialogQQQ newInstance(NodeDisplayState display, int mode, int requestId){
        DialogQQQ frag = new DialogQQQ();
        Bundle args = new Bundle();
        args.putString("TITLE", "PASSWORD");
        args.putBoolean("MATCH_PARENT", true);
        frag.setArguments(args);
        DialogQQQ.mode = mode;
        DialogQQQ.requestId = requestId;
        provider = display;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_lock_password, null);
        ButterKnife.bind(this, contentView);

        // Reset on every dialog creation, so three mismatches are counted per showing.
        failCount = 0;
        // For example, mode 1 shows the enter-new-password prompt, while mode 0 or any other value
        // shows the enter-password prompt.
        String mesgTitle =
                mode == 1 ?
                        getString(R.string.mesg_enter_your_new_passwd) :
                        getString(R.string.mesg_enter_your_passwd);
        nodeTitle.setText(provider.getName());
        titleView.setText(mesgTitle);
        img_view.setImageURI(provider.getImageUri(1));
        // One listener serves all six boxes, so afterTextChanged cannot tell which box changed and
        // checks every box instead.
        editTextone.addTextChangedListener(this);
        editTexttwo.addTextChangedListener(this);
        editTextthree.addTextChangedListener(this);
        editTextfour.addTextChangedListener(this);
        editTextfive.addTextChangedListener(this);
        editTextsix.addTextChangedListener(this);

        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(contentView);
        // With cancelling disabled, the dialog closes only through the exit button, a successful
        // entry or the third mismatch.
        setCancelable(false);

        // The OK button is relabelled as exit and the cancel button is hidden, so this button is
        // the single manual way out.
        ok_btn.setOnClickListener(this::onOkClicked);
        ok_btn.setText(getString(R.string.action_exit));
        cancel_btn.setVisibility(View.INVISIBLE);
        // A hidden empty view replaces the builder's default title area.
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
        showKeyboard();
        MainActivity.speakIfEnabled(mesgTitle);

        return super.onCreateDialog(savedInstanceState);
    }

    private void onOkClicked(View view) {
        hideKeyboard();
        dismiss();
        // The target fragment is preferred over the activity; if the chosen opener does not
        // implement PasswordCallback, the cast throws ClassCastException.
        Object opener = getTargetFragment() != null ? getTargetFragment() : requireActivity();
        PasswordCallback callback = (PasswordCallback)opener;
        callback.onPasswordResult(requestId, -1, true, "");
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view attached to the dialog's window supplies a usable token; the first box is
            // used.
            imm.hideSoftInputFromWindow(editTextone.getWindowToken(), 0);
        }
    }

    private void checkPassword() {
        String strPsw;
        int success = 0;
        // The code is the boxes joined in order, for example 1,2,3,4,5,6 gives "123456".
        strPsw = editTextone.getText().toString() +
                editTexttwo.getText().toString() +
                editTextthree.getText().toString() +
                editTextfour.getText().toString() +
                editTextfive.getText().toString() +
                editTextsix.getText().toString();

        String mesg = "";
        // Trace in mode 1: the first entry is stored and the prompt asks again; the second entry
        // is compared, and on a mismatch failCount rises and the next entry counts as a fresh
        // first entry.
        if (mode == 1) {
            if (!awaitingConfirm) {
                awaitingConfirm = true;
                firstEntry = strPsw;
                titleView.setText(getString(R.string.mesg_enter_your_new_passwd_again));
                mesg = getString(R.string.mesg_enter_your_new_passwd_again);
            } else {
                awaitingConfirm = false;
                if (firstEntry.equals(strPsw)) {
                    success = 1;
                } else {
                    titleView.setText(getString(R.string.mesg_enter_your_new_passwd));
                    mesg = getString(R.string.mesg_enter_your_new_passwd);
                    failCount += 1;
                }
            }
        } else {
            success = 1;
        }

        // A nonzero success means an accepted code: either any entry outside mode 1 or a matching
        // confirmation.
        if(success != 0) {
            hideKeyboard();
            dismiss();
            Object opener = getTargetFragment() != null ? getTargetFragment() : requireActivity();
            PasswordCallback callback = (PasswordCallback)opener;
            callback.onPasswordResult(requestId, mode,false, strPsw);
        } else {
            // Clearing each box fires afterTextChanged with length 0, which shifts focus backward;
            // the requestFocus below puts it back on the first box.
            editTextone.setText("");
            editTexttwo.setText("");
            editTextthree.setText("");
            editTextfour.setText("");
            editTextfive.setText("");
            editTextsix.setText("");
            editTextone.requestFocus();
            MainActivity.speakIfEnabled(mesg);
            // failCount rises by one per mismatch, so on the third mismatch the dialog closes with
            // a cancelled result carrying the last entry.
            if (failCount == 3) {
                hideKeyboard();
                dismiss();
                Object opener = getTargetFragment() != null ? getTargetFragment() : requireActivity();
                PasswordCallback callback = (PasswordCallback)opener;
                callback.onPasswordResult(requestId, mode, true, strPsw);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Checks run in order and the last requestFocus wins; with boxes one to three filled,
        // focus ends on box four. Text longer than one character matches neither branch.
        if (s.length() == 1) {
            if (editTextone.length() == 1) {
                editTexttwo.requestFocus();
            }
            if (editTexttwo.length() == 1) {
                editTextthree.requestFocus();
            }
            if (editTextthree.length() == 1) {
                editTextfour.requestFocus();
            }
            if (editTextfour.length() == 1) {
                editTextfive.requestFocus();
            }
            if (editTextfive.length() == 1) {
                editTextsix.requestFocus();
            }
            // Reaching here with the sixth box filled is the only trigger for checking the code.
            if (editTextsix.length() == 1) {
                checkPassword();
            }
        } else if (s.length() == 0) {
            if (editTextsix.length() == 0) {
                editTextfive.requestFocus();
            }
            if (editTextfive.length() == 0) {
                editTextfour.requestFocus();
            }
            if (editTextfour.length() == 0) {
                editTextthree.requestFocus();
            }
            if (editTextthree.length() == 0) {
                editTexttwo.requestFocus();
            }
            if (editTexttwo.length() == 0) {
                editTextone.requestFocus();
            }
        }

    }
}
