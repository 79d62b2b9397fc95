package tw.com.jalvibex.plugin.node;

import android.net.Uri;

/** A node role offered when a node is configured: its title, icon and role id. */
public class RoleItem {

    private final String title;
    private final Uri iconUri;
    private final int roleId;

    public RoleItem(String title, Uri iconUri, int roleId) {
        this.title = title;
        this.iconUri = iconUri;
        this.roleId = roleId;
    }

    public String getTitle() {
        return title;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public int getRoleId() {
        return roleId;
    }
}
