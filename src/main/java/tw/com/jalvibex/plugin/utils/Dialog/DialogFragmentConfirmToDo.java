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

    private static String title;
    private static String message;
    private static int iconRes;
    private static boolean hideCancel;
    private static int resultCode;

    private void onOkClicked(View v) {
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
        args.putBoolean("MATCH_PARENT", true);
        frag.setArguments(args);
        DialogFragmentConfirmToDo.title = title;
        DialogFragmentConfirmToDo.message = message;
        DialogFragmentConfirmToDo.iconRes = iconRes;
        DialogFragmentConfirmToDo.hideCancel = hideCancel;
        DialogFragmentConfirmToDo.resultCode = resultCode;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setCancelable(false);
        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);
        ok_btn.setText(getString(R.string.action_confirm));
        cancel_btn.setText(getString(R.string.action_cancel));
        if (hideCancel) {
            cancel_btn.setVisibility(View.INVISIBLE);
        }
        TextView tv = new TextView(getContext());
        tv.setVisibility(android.view.View.GONE);
        dialogBuilder.setCustomTitle(tv);
        return super.onCreateDialog(savedInstanceState);
    }

    public interface ConfirmListener {
        void onConfirm(int resultCode);
        void onCancel(int resultCode);
    }

}
