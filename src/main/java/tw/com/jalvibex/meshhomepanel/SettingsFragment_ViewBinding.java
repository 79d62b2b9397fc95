/*
 * Attaches views found under a given root to SettingsFragment's fields. The constructor looks up
 * four ImageView actions by ID and three container views as plain Views, then assigns each one to
 * the target fragment.
 */
package tw.com.jalvibex.meshhomepanel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tw.com.jalvibex.homepanel.R;

public class SettingsFragment_ViewBinding implements Unbinder {
    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        // If an ID is missing under source, the lookup fails with an exception that quotes its
        // description string. The typed form also casts the view to ImageView.
        target.action_import_network = Utils.findRequiredViewAsType(source, R.id.action_import_network, "field 'action_import_network'", ImageView.class);
        target.action_export_network = Utils.findRequiredViewAsType(source, R.id.action_export_network, "field 'action_export_network'", ImageView.class);
        target.action_exportTo_TV = Utils.findRequiredViewAsType(source, R.id.action_exportTo_TV, "field 'action_exportTo_TV'", ImageView.class);
        target.action_importFrom_TV = Utils.findRequiredViewAsType(source, R.id.action_importFrom_TV, "field 'action_importFrom_TV'", ImageView.class);
        target.action_info_exchange_container = Utils.findRequiredView(source, R.id.action_info_exchange_container, "field 'action_info_exchange_container'");
        target.action_import_export_container = Utils.findRequiredView(source, R.id.action_import_export_container, "field 'action_import_export_container'");
        target.containerNetworkName = Utils.findRequiredView(source, R.id.container_network_name, "field 'containerNetworkName'");
    }

    /**
     * Does nothing, so the fragment's fields keep their views after unbinding.
     */
    @Override
    public void unbind() {
    }
}
