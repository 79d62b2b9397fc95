/*
 * Finds each widget of a DialogQQQ by resource ID in the given view and stores it in the matching
 * field, all inside the constructor. It needs a title, a node title, six EditTexts, an image and
 * two TextView buttons.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogQQQ_ViewBinding implements Unbinder {
    /**
     * A missing ID, or a widget of the wrong class, makes ButterKnife throw IllegalStateException
     * before later fields are set.
     */
    public DialogQQQ_ViewBinding(DialogQQQ target, View view) {
        // As in DialogPPP, titleView reads pwdTitle; the image field reads img, but here it is
        // named img_view.
        target.titleView = Utils.findRequiredViewAsType(view, R.id.pwdTitle, "field 'titleView'", TextView.class);
        target.nodeTitle = Utils.findRequiredViewAsType(view, R.id.nodeTitle, "field 'nodeTitle'", TextView.class);
        target.editTextone = Utils.findRequiredViewAsType(view, R.id.editTextone, "field 'editTextone'", EditText.class);
        target.editTexttwo = Utils.findRequiredViewAsType(view, R.id.editTexttwo, "field 'editTexttwo'", EditText.class);
        target.editTextthree = Utils.findRequiredViewAsType(view, R.id.editTextthree, "field 'editTextthree'", EditText.class);
        target.editTextfour = Utils.findRequiredViewAsType(view, R.id.editTextfour, "field 'editTextfour'", EditText.class);
        // editTextfive and editTextsix take the four-input set from DialogPPP up to six.
        target.editTextfive = Utils.findRequiredViewAsType(view, R.id.editTextfive, "field 'editTextfive'", EditText.class);
        target.editTextsix = Utils.findRequiredViewAsType(view, R.id.editTextsix, "field 'editTextsix'", EditText.class);
        target.img_view = Utils.findRequiredViewAsType(view, R.id.img, "field 'img_view'", ImageView.class);
        target.cancel_btn = Utils.findRequiredViewAsType(view, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
        target.ok_btn = Utils.findRequiredViewAsType(view, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    }

  @Override
  public void unbind() {
  }
}
