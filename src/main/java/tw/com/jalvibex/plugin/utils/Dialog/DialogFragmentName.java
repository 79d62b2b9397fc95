/*
 * Shows a name-entry dialog built from its arguments and reports the outcome to a NameListener:
 * the target fragment when one is set, otherwise the hosting activity. newInstance packs the texts
 * and icon into the arguments. onCreateDialog inflates the layout, binds it and wires the buttons,
 * then calls the superclass last to return the dialog.
 */
package tw.com.jalvibex.plugin.utils.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.base.BaseDialogFragment;

/** Asks for a name (of a home, group or node); the answer goes to the target fragment or the activity. */
@SuppressLint("NonConstantResourceId")
public class DialogFragmentName extends BaseDialogFragment {

    @BindView(R.id.title_image)
    ImageView title_image;

    @BindView(R.id.title_name)
    TextView title_name;

    @BindView(R.id.edtName)
    EditText etNameInput;

    @BindView(R.id.ok_btn)
    TextView ok_btn;

    @BindView(R.id.cancel_btn)
    TextView cancel_btn;

    @BindView(R.id.message_view)
    TextView message_view;

    /**
     * Whichever host is chosen must implement NameListener, or the cast throws when a button is
     * pressed.
     */
    private NameListener listener() {
        return (NameListener) ((getTargetFragment() == null) ? requireActivity() : getTargetFragment());
    }

    private void onOkClicked(View v) {
        String name = etNameInput.getText().toString().trim();
        // A blank or whitespace-only entry leaves the dialog open and notifies no one.
        if (name.isEmpty()) {
            return;
        }
        listener().onNameEntered(name);
        dismiss();
    }

    private void onCancelClicked(View v) {
        listener().onNameCancel();
        dismiss();
    }

    /**
     * @param requestCode  unused, always 0
     * @param iconRes      the title icon
     * @param title        the title (what is asked for)
     * @param currentName  the name shown for editing
     * @param okText       the OK button's text
     * @param cancelText   the cancel button's text
     * @param matchParent  a full-width dialog
     */
    public static DialogFragmentName newInstance(int requestCode, int iconRes, String title, String currentName,
                                                 String okText, String cancelText, boolean matchParent) {
        DialogFragmentName frag = new DialogFragmentName();
        Bundle args = new Bundle();
        // onCreateDialog does not read TITLE, MESSAGE or MATCH_PARENT itself. It takes the title
        // and name from the inherited dialogTitle and message fields instead.
        args.putString("TITLE", title);
        args.putString("MESSAGE", currentName);
        args.putBoolean("MATCH_PARENT", matchParent);
        args.putInt("ICON", iconRes);
        args.putString("OK", okText);
        args.putString("CANCEL", cancelText);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because the AlertDialog supplies the container.
        // ButterKnife then fills the bound fields from this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_name, null);
        ButterKnife.bind(this, view);
        Bundle args = requireArguments();
        title_image.setImageResource(args.getInt("ICON"));
        title_name.setText(dialogTitle);
        message_view.setText(dialogTitle);
        etNameInput.setText(message);
        ok_btn.setText(args.getString("OK"));
        cancel_btn.setText(args.getString("CANCEL"));
        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);
        // dialogBuilder is a field this class does not declare. It is prepared here before
        // super.onCreateDialog, which is called last to return the dialog.
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(view);
        // An empty, hidden custom title replaces the builder's default title area, so the layout's
        // own title_name header is the only title shown.
        TextView tv = new TextView(getContext());
        tv.setVisibility(View.GONE);
        dialogBuilder.setCustomTitle(tv);
        return super.onCreateDialog(savedInstanceState);
    }

    public interface NameListener {
        void onNameEntered(String name);

        void onNameCancel();
    }
}
