package tw.com.jalvibex.meshhomepanel.utils;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /** BLE scanning needs location (permission and service) before Android 12. */
    public static boolean isLocationRequired() {
        // True for API 23 through 30 only.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts as enabled. No location service gives false.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Whether the storage-access framework (ACTION_OPEN_DOCUMENT, ACTION_CREATE_DOCUMENT) is there. */
    public static boolean isSafAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Reads the stream to its end (available() may tell less, as a pipe does); more than limit bytes is refused. */
    public static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            // Checked before writing, so at most limit bytes are ever held. With limit 10000,
            // reads of 8192 and 8192 are refused at 16384. Exactly limit bytes pass, and an empty
            // stream gives an empty array.
            if (out.size() + n > limit) throw new IllegalArgumentException("more than " + limit + " bytes");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
