package tw.com.jalvibex.meshhomepanel.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public class FileUtils {

    /** BLE scanning needs location (permission and service) before Android 12. */
    public static boolean isLocationRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Whether the storage-access framework (ACTION_OPEN_DOCUMENT, ACTION_CREATE_DOCUMENT) is there. */
    public static boolean isSafAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
