/*
 * Finds each widget of a DialogPPP by its resource ID in the given view and stores it in the
 * matching field. All work runs in the constructor, top to bottom, so a failed lookup leaves
 * earlier fields set and later ones untouched.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogPPP_ViewBinding implements Unbinder {
    /**
     * The view must contain every ID below; ButterKnife throws IllegalStateException naming the
     * quoted field if an ID is absent or the widget has the wrong class.
     */
    public DialogPPP_ViewBinding(DialogPPP target, View view) {
        // Field and ID differ here: titleView comes from pwdTitle, and mesgView below from mesg.
        target.titleView = Utils.findRequiredViewAsType(view, R.id.pwdTitle, "field 'titleView'", TextView.class);
        target.img = Utils.findRequiredViewAsType(view, R.id.img, "field 'img'", ImageView.class);
        target.editTextone = Utils.findRequiredViewAsType(view, R.id.editTextone, "field 'editTextone'", EditText.class);
        target.editTexttwo = Utils.findRequiredViewAsType(view, R.id.editTexttwo, "field 'editTexttwo'", EditText.class);
        target.editTextthree = Utils.findRequiredViewAsType(view, R.id.editTextthree, "field 'editTextthree'", EditText.class);
        target.editTextfour = Utils.findRequiredViewAsType(view, R.id.editTextfour, "field 'editTextfour'", EditText.class);
        target.mesgView = Utils.findRequiredViewAsType(view, R.id.mesg, "field 'mesgView'", TextView.class);
        // Both buttons are checked only as TextView.
        target.cancel_btn = Utils.findRequiredViewAsType(view, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
        target.ok_btn = Utils.findRequiredViewAsType(view, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    }

  @Override
  public void unbind() {
  }
}
