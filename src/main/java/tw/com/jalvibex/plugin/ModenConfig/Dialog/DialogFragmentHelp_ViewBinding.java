/*
 * Binds the help dialog's title image, title text, message text, two button texts and the check
 * box from its inflated layout to the fragment's fields. Each lookup throws if the id is missing
 * or the view has another type, so meshconfig_help_dialog must contain all six. DialogFragmentHelp
 * calls ButterKnife.bind to do this before setting any text.
 */
package tw.com.jalvibex.plugin.ModenConfig.Dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogFragmentHelp_ViewBinding implements Unbinder {
  public DialogFragmentHelp_ViewBinding(DialogFragmentHelp target, View source) {
    target.title_image = Utils.findRequiredViewAsType(source, R.id.title_image, "field 'title_image'", ImageView.class);
    target.title_name = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'title_name'", TextView.class);
    // The message_view field is bound to the view with id R.id.message.
    target.message_view = Utils.findRequiredViewAsType(source, R.id.message, "field 'message_view'", TextView.class);
    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    target.cancel_btn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancel_btn'", TextView.class);
    target.help_checkbox = Utils.findRequiredViewAsType(source, R.id.help_checkbox, "field 'help_checkbox'", CheckBox.class);
  }

  /**
   * Does nothing, so the fragment's fields keep their views after unbinding.
   */
  @Override
  public void unbind() {
  }
}
