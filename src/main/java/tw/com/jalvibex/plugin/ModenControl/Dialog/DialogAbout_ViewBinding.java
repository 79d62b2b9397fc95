/*
 * Stores the view found under help_checkbox in source into the target's help_checkbox field as a
 * CheckBox, throwing if it is absent, and unbind does nothing.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class DialogAbout_ViewBinding implements Unbinder {
  public DialogAbout_ViewBinding(DialogAbout target, View source) {

    target.help_checkbox = Utils.findRequiredViewAsType(source, R.id.help_checkbox, "field 'help_checkbox'", CheckBox.class);

  }


  @Override
  public void unbind() {

  }
}
