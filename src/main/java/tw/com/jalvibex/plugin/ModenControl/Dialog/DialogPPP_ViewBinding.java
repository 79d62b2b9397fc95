package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.a_2;

import tw.com.jalvibex.homepanel.R;

public class DialogPPP_ViewBinding implements Unbinder {
    public DialogPPP_ViewBinding(DialogPPP target, View view) {
        target.titleView = a_2.c(view, R.id.pwdTitle, "field 'titleView'", TextView.class);
        target.img = a_2.c(view, R.id.img, "field 'img'", ImageView.class);
        target.editTextone = a_2.c(view, R.id.editTextone, "field 'editTextone'", EditText.class);
        target.editTexttwo = a_2.c(view, R.id.editTexttwo, "field 'editTexttwo'", EditText.class);
        target.editTextthree = a_2.c(view, R.id.editTextthree, "field 'editTextthree'", EditText.class);
        target.editTextfour = a_2.c(view, R.id.editTextfour, "field 'editTextfour'", EditText.class);
        target.mesgView = a_2.c(view, R.id.mesg, "field 'mesgView'", TextView.class);
        target.cancel_btn = a_2.c(view, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
        target.ok_btn = a_2.c(view, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    }
}
