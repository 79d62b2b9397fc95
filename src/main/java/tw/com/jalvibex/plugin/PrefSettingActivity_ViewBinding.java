/*
 * Binds the preference screen's switches, text fields and containers to the activity's fields by
 * resource id, all in the constructor. Each lookup requires the view to exist and, where a class
 * is given, to match it. Otherwise binding stops with an exception that names the field. unbind
 * does nothing, so the references stay set.
 */
package tw.com.jalvibex.plugin;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class PrefSettingActivity_ViewBinding implements Unbinder {
    public PrefSettingActivity_ViewBinding(PrefSettingActivity activity, View view) {
        // Some field names differ from their ids. For example, sw_autonotify is bound from
        // R.id.autonotify, and the voice and health switches drop the sw_ prefix in their ids.
        activity.sw_autonotify = Utils.findRequiredViewAsType(view, R.id.autonotify, "field 'sw_autonotify'", SwitchCompat.class);
        activity.sw_operation_hint = Utils.findRequiredViewAsType(view, R.id.sw_operation_hint, "field 'sw_operation_hint'", SwitchCompat.class);
        activity.sw_legacy220 = Utils.findRequiredViewAsType(view, R.id.sw_legacy220, "field 'sw_legacy220'", SwitchCompat.class);
        activity.sw_safe_protection = Utils.findRequiredViewAsType(view, R.id.sw_safe_protection, "field 'sw_safe_protection'", SwitchCompat.class);
        activity.sw_voiceInEnable = Utils.findRequiredViewAsType(view, R.id.voiceInEnable, "field 'sw_voiceInEnable'", SwitchCompat.class);
        activity.sw_voiceOutEnable = Utils.findRequiredViewAsType(view, R.id.voiceOutEnable, "field 'sw_voiceOutEnable'", SwitchCompat.class);
        activity.sw_healthReportEnable = Utils.findRequiredViewAsType(view, R.id.healthReportEnable, "field 'sw_healthReportEnable'", SwitchCompat.class);
        activity.sw_reset_method1 = Utils.findRequiredViewAsType(view, R.id.sw_reset_method1, "field 'sw_reset_method1'", SwitchCompat.class);
        activity.sw_reset_method2 = Utils.findRequiredViewAsType(view, R.id.sw_reset_method2, "field 'sw_reset_method2'", SwitchCompat.class);
        // Despite its prefix, et_ip_address is bound as a TextView, while ed_default_ttl below
        // must be an EditText. Changing either widget's type in the layout breaks its cast.
        activity.et_ip_address = Utils.findRequiredViewAsType(view, R.id.ip_address, "field 'et_ip_address'", TextView.class);
        activity.ed_default_ttl = Utils.findRequiredViewAsType(view, R.id.default_ttl, "field 'ed_default_ttl'", EditText.class);
        // hidden_view and parameters_view are taken as plain Views, so any container type
        // satisfies them.
        activity.hidden_view = Utils.findRequiredView(view, R.id.hidden_view, "field 'hidden_view'");
        activity.parameters_view = Utils.findRequiredView(view, R.id.parameters_view, "field 'parameters_view'");
        // refresh_method is the only switch bound after the plain views. Its id matches its field
        // name, with no sw_ prefix.
        activity.refresh_method = Utils.findRequiredViewAsType(view, R.id.refresh_method, "field 'refresh_method'", SwitchCompat.class);
    }

  @Override
  public void unbind() {
  }
}
