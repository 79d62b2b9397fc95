/*
 * Shows a non-cancelable busy dialog that holds a message and an image. It binds both views, puts
 * the shared static message in the text, and fills the image with a navy spinner that starts
 * animating as soon as the dialog is built. The inherited builder is fully configured before the
 * base class's onCreateDialog returns the dialog.
 */
package tw.com.jalvibex.plugin.utils.Dialog;

import androidx.core.content.ContextCompat;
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
public class DialogBusyWaiting extends BaseDialogFragment {

    @BindView(R.id.message)
    TextView message_view;

    @BindView(R.id.image_waiting_view)
    ImageView image_waiting_view;

    /**
     * Static, so one text is shared by every instance and is read each time a dialog is built.
     */
    private static String message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private loading.drawable.SpinnerDrawable progressDrawable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.busy_waiting_dialog, null);
        // Binding must come first, because both view fields stay null until this call.
        ButterKnife.bind(this, view);
        message_view.setText(message);
        dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.STXCustomDialogTheme);
        dialogBuilder.setView(view);
        setCancelable(false);
        TextView tv = new TextView(getContext());
        // An empty custom title that is gone keeps the dialog from showing a title area.
        tv.setVisibility(android.view.View.GONE);
        dialogBuilder.setCustomTitle(tv);
        // Must come before startProgress, which calls start on the drawable created here.
        initProgressDrawable();
        startProgress();
        return super.onCreateDialog(savedInstanceState);
    }

    public void initProgressDrawable() {
        progressDrawable = new loading.drawable.SpinnerDrawable();
        progressDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.navyblue));
        image_waiting_view.setImageDrawable(progressDrawable);
        image_waiting_view.setBackgroundColor(0);
    }

    public void startProgress(){
        image_waiting_view.setVisibility(View.VISIBLE);
        progressDrawable.start();
    }


}
