/*
 * Fills the settings screen from the User preferences in onCreate, each control falling back to a
 * default when its key is absent, and writes every value back in a single edit when back is
 * pressed. The server address is stored under a key that includes MainActivity.networkId, so each
 * network keeps its own value, and the saved TTL is read back as an int.
 */
package tw.com.jalvibex.plugin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.ButterKnife;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;

/**
 * The detailed settings: each switch and field is held in the "User" preferences under the key
 * that SettingsFragment.applySettings and MainActivity.loadPreferences read back. Leaving saves
 * them and answers RESULT_OK.
 */
public class PrefSettingActivity extends AppCompatActivity {

    SwitchCompat sw_autonotify, sw_operation_hint, sw_legacy220, sw_safe_protection, sw_voiceInEnable,
            sw_voiceOutEnable, sw_healthReportEnable, sw_reset_method1, sw_reset_method2, refresh_method;
    TextView et_ip_address;
    EditText ed_default_ttl;
    View hidden_view, parameters_view;

    private SharedPreferences prefs;

    /**
     * Builds the key from the current network id, e.g. network id AB12 gives AB12_remote_server;
     * loading and saving must see the same id, or the value lands under another network's key.
     */
    private String serverKey() {
        return String.format("%s_remote_server", MainActivity.networkId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_setting);
        // Binding runs after setContentView, because it looks the views up in the inflated layout.
        ButterKnife.bind(this);
        setTitle(R.string.title_detailed_setting);
        prefs = getSharedPreferences("User", MODE_PRIVATE);
        sw_autonotify.setChecked(prefs.getBoolean("key_autoNotify", true));
        sw_operation_hint.setChecked(prefs.getBoolean("key_operation_hints", true));
        sw_legacy220.setChecked(prefs.getBoolean("key_legacy220", false));
        sw_safe_protection.setChecked(prefs.getBoolean("key_safe_password", false));
        sw_voiceInEnable.setChecked(prefs.getBoolean("key_voice_in", true));
        sw_voiceOutEnable.setChecked(prefs.getBoolean("key_voice_out", true));
        sw_healthReportEnable.setChecked(prefs.getBoolean("key_health_report", true));
        sw_reset_method1.setChecked(prefs.getBoolean("key_safety_reset1", false));
        sw_reset_method2.setChecked(prefs.getBoolean("key_safety_reset2", false));
        refresh_method.setChecked(prefs.getBoolean("key_refresh_method", true));
        // The TTL is stored as an int and shown as text; its default of 5 matches MeshNetwork's
        // default TTL.
        ed_default_ttl.setText(String.valueOf(prefs.getInt("key_default_ttl", 5)));
        et_ip_address.setText(prefs.getString(serverKey(), "192.168.1.1"));
        // hidden_view starts gone every time the screen opens.
        hidden_view.setVisibility(View.GONE);
    }

    /**
     * Saves every control's current state and marks the activity's result as RESULT_OK.
     */
    private void save() {
        int ttl;
        try {
            // A blank or non-numeric entry keeps the stored TTL instead; e.g. entering "abc" with
            // nothing saved yet stores 5.
            ttl = Integer.parseInt(ed_default_ttl.getText().toString().trim());
        } catch (NumberFormatException e) {
            ttl = prefs.getInt("key_default_ttl", 5);
        }
        // One editor carries every key, so apply updates them together in memory and writes them
        // to disk in the background.
        prefs.edit()
                .putBoolean("key_autoNotify", sw_autonotify.isChecked())
                .putBoolean("key_operation_hints", sw_operation_hint.isChecked())
                .putBoolean("key_legacy220", sw_legacy220.isChecked())
                .putBoolean("key_safe_password", sw_safe_protection.isChecked())
                .putBoolean("key_voice_in", sw_voiceInEnable.isChecked())
                .putBoolean("key_voice_out", sw_voiceOutEnable.isChecked())
                .putBoolean("key_health_report", sw_healthReportEnable.isChecked())
                .putBoolean("key_safety_reset1", sw_reset_method1.isChecked())
                .putBoolean("key_safety_reset2", sw_reset_method2.isChecked())
                .putBoolean("key_refresh_method", refresh_method.isChecked())
                .putInt("key_default_ttl", ttl)
                .putString(serverKey(), et_ip_address.getText().toString().trim())
                .apply();
        // RESULT_OK is set on every save, even when nothing changed.
        setResult(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // save runs before super.onBackPressed, which finishes the activity, so the result is set
        // before finish and reaches the caller.
        save();
        super.onBackPressed();
    }
}
