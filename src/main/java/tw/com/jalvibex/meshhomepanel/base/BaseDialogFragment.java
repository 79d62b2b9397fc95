package tw.com.jalvibex.meshhomepanel.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * The base of the app's dialogs: a subclass fills {@link #dialogBuilder} in onCreateDialog and
 * returns super.onCreateDialog, which builds it as a bottom sheet. newInstance arguments:
 * "TITLE", "MESSAGE" and "MATCH_PARENT" (full width).
 */
public class BaseDialogFragment extends DialogFragment {

    protected AlertDialog.Builder dialogBuilder;
    protected String dialogTitle;
    protected String message;
    protected boolean matchParent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments the title and message stay null and matchParent stays false.
        if (args != null) {
            dialogTitle = args.getString("TITLE");
            message = args.getString("MESSAGE");
            matchParent = args.getBoolean("MATCH_PARENT", false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A subclass that set no builder gets DialogFragment's own plain dialog.
        if (dialogBuilder == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            if (matchParent) {
                // The width is applied once the dialog is shown, after the dialog has been
                // created. The height stays wrap-content, so the sheet keeps to the bottom.
                dialog.setOnShowListener(d -> window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return dialog;
    }

    /**
     * Closes this dialog instead of showing it when the system restored it in a new process, where
     * what its opener handed to newInstance (kept in static fields) is gone.
     */
    protected void closeWhenLost(boolean lost) {
        if (!lost) return;
        // With showsDialog off, the fragment gives up its dialog before it is dismissed, so no
        // dialog is shown for it.
        setShowsDialog(false);
        dismiss();
    }

    /** Shows this dialog beside its opener, which receives the answers as the target fragment. */
    public void showFor(Fragment opener) {
        // Request code 0. A target fragment must share its fragment manager, hence the opener's
        // parent manager.
        setTargetFragment(opener, 0);
        show(opener.getParentFragmentManager(), null);
    }
}
