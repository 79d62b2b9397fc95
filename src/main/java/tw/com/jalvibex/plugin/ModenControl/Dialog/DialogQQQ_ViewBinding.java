package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.b.a_2;

import tw.com.jalvibex.homepanel.R;

public class DialogQQQ_ViewBinding implements Unbinder {
    public DialogQQQ_ViewBinding(DialogQQQ target, View view) {
        target.titleView = a_2.c(view, R.id.pwdTitle, "field 'titleView'", TextView.class);
        target.nodeTitle = a_2.c(view, R.id.nodeTitle, "field 'nodeTitle'", TextView.class);
        target.editTextone = a_2.c(view, R.id.editTextone, "field 'editTextone'", EditText.class);
        target.editTexttwo = a_2.c(view, R.id.editTexttwo, "field 'editTexttwo'", EditText.class);
        target.editTextthree = a_2.c(view, R.id.editTextthree, "field 'editTextthree'", EditText.class);
        target.editTextfour = a_2.c(view, R.id.editTextfour, "field 'editTextfour'", EditText.class);
        target.editTextfive = a_2.c(view, R.id.editTextfive, "field 'editTextfive'", EditText.class);
        target.editTextsix = a_2.c(view, R.id.editTextsix, "field 'editTextsix'", EditText.class);
        target.img_view = a_2.c(view, R.id.img, "field 'img_view'", ImageView.class);
        target.cancel_btn = a_2.c(view, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
        target.ok_btn = a_2.c(view, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    }
}
