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

    @BindView
    ImageView title_image;

    @BindView
    TextView title_name;

    @BindView
    TextView message_view;

    @BindView
    TextView ok_btn;

    @BindView
    TextView cancel_btn;

    private static String title;
    private static String message;
    private static int iconRes;
    private static boolean hideCancel;
    private static int resultCode;

    private void onOkClicked(View v) {
        ConfirmListener ack = (ConfirmListener) ((f0() == null) ? H1() : f0());
        ack.onConfirm(resultCode);
        b2();
    }

    private void onCancelClicked(View v) {
        ConfirmListener ack = (ConfirmListener) ((f0() == null) ? H1() : f0());
        ack.onCancel(-1);
        b2();
    }

    public static DialogFragmentConfirmToDo newInstance(int iconRes, String title, String message,  boolean hideCancel, int resultCode) {
        DialogFragmentConfirmToDo frag = new DialogFragmentConfirmToDo();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putBoolean("MATCH_PARENT", true);
        frag.O1(args);
        DialogFragmentConfirmToDo.title = title;
        DialogFragmentConfirmToDo.message = message;
        DialogFragmentConfirmToDo.iconRes = iconRes;
        DialogFragmentConfirmToDo.hideCancel = hideCancel;
        DialogFragmentConfirmToDo.resultCode = resultCode;
        return frag;
    }

    @Override
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(W()).inflate(R.layout.confirm_to_do_dialog, null);
        ButterKnife.bind(this, view);
        title_name.setText(title);
        message_view.setText(message);
        title_image.setImageResource(iconRes);
        dialogBuilder = new AlertDialog.Builder(I1(), R.style.STXCustomDialogTheme);
        dialogBuilder.j(view);
        h2(false);
        ok_btn.setOnClickListener(this::onOkClicked);
        cancel_btn.setOnClickListener(this::onCancelClicked);
        ok_btn.setText(o0(R.string.action_confirm));
        cancel_btn.setText(o0(R.string.action_cancel));
        if (hideCancel) {
            cancel_btn.setVisibility(View.INVISIBLE);
        }
        TextView tv = new TextView(W());
        tv.setVisibility(android.view.View.GONE);
        dialogBuilder.d(tv);
        return super.onCreateDialog(savedInstanceState);
    }

    public interface ConfirmListener {
        void onConfirm(int resultCode);
        void onCancel(int resultCode);
    }

}
