/*
 * Binds the dialog's widgets by looking up each id under a source view and storing the result in a
 * field of the target dialog. The constructor does all the work, so every listed field is set once
 * it returns.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogExtraFeaturedSwitch_ViewBinding implements Unbinder {
    /**
     * Each lookup is required: ButterKnife's Utils raises an exception naming the field when the
     * id is missing from source. The AsType calls also cast, so a view of the wrong type fails
     * here, at bind time.
     */
    public DialogExtraFeaturedSwitch_ViewBinding(DialogExtraFeaturedSwitch target, View source) {
        target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", ImageButton.class);
        target.cancel_btn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancel_btn'", ImageButton.class);
        target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'title_image'", ImageView.class);
        // These three fields take a plain View, so any widget class with these ids binds without a
        // cast.
        target.toastView = Utils.findRequiredView(source, R.id.toastView, "field 'toastView'");
        target.systemOverload = Utils.findRequiredView(source, R.id.systemOverload, "field 'systemOverload'");
        target.switchContainer = Utils.findRequiredView(source, R.id.switchContainer, "field 'switchContainer'");
        target.timer_active_btn = Utils.findRequiredViewAsType(source, R.id.timer_active_btn, "field 'timer_active_btn'", ImageView.class);
        target.titleName = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'titleName'", TextView.class);
        target.remaining_time_text = Utils.findRequiredViewAsType(source, R.id.remaining_time_text, "field 'remaining_time_text'", TextView.class);
    }

  @Override
  public void unbind() {
  }
}
