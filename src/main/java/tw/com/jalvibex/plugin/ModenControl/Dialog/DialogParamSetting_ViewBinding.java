/*
 * Finds each widget of a DialogParamSetting by resource ID and stores it in the matching field,
 * all inside the constructor. The layout must hold five section containers (user, sys,
 * role-setting, ttl, temperature), several sliders, timer controls, a history list, and two
 * matching blocks of four address and four data inputs, one plain and one prefixed role_. Lookups
 * run in order, and the first missing or mistyped widget ends the constructor.
 */
package tw.com.jalvibex.plugin.ModenControl.Dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.slider.RangeSlider;

import tw.com.jalvibex.homepanel.R;

public class DialogParamSetting_ViewBinding implements Unbinder {
    /**
     * Fields of target are assigned directly, so they must be visible within this package; view is
     * the root searched for every ID.
     */
    public DialogParamSetting_ViewBinding(DialogParamSetting target, View view) {
        // The five containers use the untyped lookup, so each only has to exist, and its field
        // only needs to be declared as View.
        target.userContainer = Utils.findRequiredView(view, R.id.userContainer, "field 'userContainer'");
        target.sysContainer = Utils.findRequiredView(view, R.id.sysContainer, "field 'sysContainer'");
        target.roleSettingContainer = Utils.findRequiredView(view, R.id.roleSettingContainer, "field 'roleSettingContainer'");
        // title_name fills titleName; every other field here uses its ID name unchanged.
        target.titleName = Utils.findRequiredViewAsType(view, R.id.title_name, "field 'titleName'", TextView.class);
        target.ttlContainer = Utils.findRequiredView(view, R.id.ttlContainer, "field 'ttlContainer'");
        target.temperatureContainer = Utils.findRequiredView(view, R.id.temperatureContainer, "field 'temperatureContainer'");
        // Here ok_btn and cancel_btn must be ImageButtons, while DialogPPP and DialogQQQ check
        // them as TextView.
        target.ok_btn = Utils.findRequiredViewAsType(view, R.id.ok_btn, "field 'ok_btn'", ImageButton.class);
        target.cancel_btn = Utils.findRequiredViewAsType(view, R.id.cancel_btn, "field 'cancel_btn'", ImageButton.class);
        // The lo and hi text views after the slider are separate widgets; nothing here links them
        // to its values.
        target.temperature_rangeBar = Utils.findRequiredViewAsType(view, R.id.temperature_rangeBar, "field 'temperature_rangeBar'", RangeSlider.class);
        target.temperature_textRange_lo = Utils.findRequiredViewAsType(view, R.id.temperature_textRange_lo, "field 'temperature_textRange_lo'", TextView.class);
        target.temperature_textRange_hi = Utils.findRequiredViewAsType(view, R.id.temperature_textRange_hi, "field 'temperature_textRange_hi'", TextView.class);
        // Each cooling button is found from the root view by its own ID, not through
        // method_selection.
        target.method_selection = Utils.findRequiredViewAsType(view, R.id.method_selection, "field 'method_selection'", RadioGroup.class);
        target.cooling_method1 = Utils.findRequiredViewAsType(view, R.id.cooling_method1, "field 'cooling_method1'", RadioButton.class);
        target.cooling_method2 = Utils.findRequiredViewAsType(view, R.id.cooling_method2, "field 'cooling_method2'", RadioButton.class);
        // The ttl slider and both timer sliders must also be RangeSlider, so a plain Slider in the
        // layout fails the type check.
        target.ttl_value_slider = Utils.findRequiredViewAsType(view, R.id.ttl_value_slider, "field 'ttl_value_slider'", RangeSlider.class);
        target.timer1RangeSlider = Utils.findRequiredViewAsType(view, R.id.timer1RangeSlider, "field 'timer1RangeSlider'", RangeSlider.class);
        target.timer2RangeSlider = Utils.findRequiredViewAsType(view, R.id.timer2RangeSlider, "field 'timer2RangeSlider'", RangeSlider.class);
        // The timer buttons are TextViews, while timer1Image and timer2Image below are
        // ImageButtons.
        target.timer1_btn = Utils.findRequiredViewAsType(view, R.id.timer1_btn, "field 'timer1_btn'", TextView.class);
        target.timer2_btn = Utils.findRequiredViewAsType(view, R.id.timer2_btn, "field 'timer2_btn'", TextView.class);
        target.query_btn = Utils.findRequiredViewAsType(view, R.id.query_btn, "field 'query_btn'", ImageButton.class);
        target.settingBtn = Utils.findRequiredViewAsType(view, R.id.settingBtn, "field 'settingBtn'", ImageButton.class);
        target.timer1Image = Utils.findRequiredViewAsType(view, R.id.timer1Image, "field 'timer1Image'", ImageButton.class);
        target.timer2Image = Utils.findRequiredViewAsType(view, R.id.timer2Image, "field 'timer2Image'", ImageButton.class);
        // Only the RecyclerView itself is bound; no adapter or layout manager is set here.
        target.historyView = Utils.findRequiredViewAsType(view, R.id.historyView, "field 'historyView'", RecyclerView.class);
        // The four address and four data inputs are bound as separate EditTexts; nothing here
        // combines them.
        target.address_1th = Utils.findRequiredViewAsType(view, R.id.address_1th, "field 'address_1th'", EditText.class);
        target.address_2th = Utils.findRequiredViewAsType(view, R.id.address_2th, "field 'address_2th'", EditText.class);
        target.address_3th = Utils.findRequiredViewAsType(view, R.id.address_3th, "field 'address_3th'", EditText.class);
        target.address_4th = Utils.findRequiredViewAsType(view, R.id.address_4th, "field 'address_4th'", EditText.class);
        target.data_1th = Utils.findRequiredViewAsType(view, R.id.data_1th, "field 'data_1th'", EditText.class);
        target.data_2th = Utils.findRequiredViewAsType(view, R.id.data_2th, "field 'data_2th'", EditText.class);
        target.data_3th = Utils.findRequiredViewAsType(view, R.id.data_3th, "field 'data_3th'", EditText.class);
        target.data_4th = Utils.findRequiredViewAsType(view, R.id.data_4th, "field 'data_4th'", EditText.class);
        // Each block has its own pair of cancel ImageButtons, one for the address inputs and one
        // for the data inputs.
        target.edtAddressCancel = Utils.findRequiredViewAsType(view, R.id.edtAddressCancel, "field 'edtAddressCancel'", ImageButton.class);
        target.edtDataCancel = Utils.findRequiredViewAsType(view, R.id.edtDataCancel, "field 'edtDataCancel'", ImageButton.class);
        target.pageDown = Utils.findRequiredViewAsType(view, R.id.pageDown, "field 'pageDown'", ImageButton.class);
        target.pageUp = Utils.findRequiredViewAsType(view, R.id.pageUp, "field 'pageUp'", ImageButton.class);
        // The role_ block mirrors the plain block field for field with distinct IDs, so both can
        // exist in one layout.
        target.role_address_1th = Utils.findRequiredViewAsType(view, R.id.role_address_1th, "field 'role_address_1th'", EditText.class);
        target.role_address_2th = Utils.findRequiredViewAsType(view, R.id.role_address_2th, "field 'role_address_2th'", EditText.class);
        target.role_address_3th = Utils.findRequiredViewAsType(view, R.id.role_address_3th, "field 'role_address_3th'", EditText.class);
        target.role_address_4th = Utils.findRequiredViewAsType(view, R.id.role_address_4th, "field 'role_address_4th'", EditText.class);
        target.role_data_1th = Utils.findRequiredViewAsType(view, R.id.role_data_1th, "field 'role_data_1th'", EditText.class);
        target.role_data_2th = Utils.findRequiredViewAsType(view, R.id.role_data_2th, "field 'role_data_2th'", EditText.class);
        target.role_data_3th = Utils.findRequiredViewAsType(view, R.id.role_data_3th, "field 'role_data_3th'", EditText.class);
        target.role_data_4th = Utils.findRequiredViewAsType(view, R.id.role_data_4th, "field 'role_data_4th'", EditText.class);
        target.role_edtAddressCancel = Utils.findRequiredViewAsType(view, R.id.role_edtAddressCancel, "field 'role_edtAddressCancel'", ImageButton.class);
        target.role_edtDataCancel = Utils.findRequiredViewAsType(view, R.id.role_edtDataCancel, "field 'role_edtDataCancel'", ImageButton.class);
    }

  @Override
  public void unbind() {
  }
}
