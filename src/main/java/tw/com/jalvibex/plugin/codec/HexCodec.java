package tw.com.jalvibex.plugin.codec;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Hex, key, file and view helpers shared by the mesh, Wi-Fi and dialog code.
 */
public class HexCodec {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Parses a hex string ("0A1B...") into bytes. */
    public static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return data;
    }

    /** Renders bytes as an upper-case hex string. */
    public static String bytesToHex(byte[] data) {
        return ByteUtils.toHex(data, true);
    }

    /** Reads four bytes as a big-endian integer. */
    public static int bytesToInt(byte[] data) {
        return (int) ByteUtils.readInt(data, 0);
    }

    /** A 16-bit value as two big-endian bytes. */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /** Strips a "0x" prefix and pads a hex address to four upper-case digits. */
    public static String normalizeHex(String hex) {
        String value = hex.trim().toUpperCase(Locale.US);
        if (value.startsWith("0X")) value = value.substring(2);
        while (value.length() < 4) value = "0" + value;
        return value;
    }

    public static short hexToShort(String hex) {
        return (short) Integer.parseInt(hex, 16);
    }

    /** A new random 128-bit key. */
    public static byte[] generateKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }

    /** The timestamp format of mesh.json, read back by MeshConfig.setTimestamp. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(millis));
    }

    /** Whether two subscription lists differ. */
    public static boolean compareLists(List<Integer> first, List<Integer> second) {
        return !new HashSet<>(first).equals(new HashSet<>(second));
    }

    /** A line of the gateway's text protocol, "AAAA@OP@P1@P2@P3@P4@P5" in upper case, as bytes. */
    public static byte[] encodeCommand(String command) {
        return command.trim().toUpperCase(Locale.US).getBytes(StandardCharsets.US_ASCII);
    }

    /** A plain text line for the gateway, such as its heartbeat. */
    public static String encode(String text) {
        return text.trim();
    }

    /** The last path segment of a file path or Uri string. */
    public static String fileName(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** Whether the app's external files folder holds dir/name. */
    public static boolean exists(Context context, String dir, String name) {
        return new File(context.getExternalFilesDir(dir), name).exists();
    }

    /** The Uri of an image in the app's "Node" (isNode) or "Group" folder. */
    public static Uri getFileUri(Context context, String name, boolean isNode) {
        return Uri.fromFile(new File(context.getExternalFilesDir(isNode ? "Node" : "Group"), fileName(name)));
    }

    /** The display name of a document picked through the storage-access framework. */
    public static String getFileName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.getLastPathSegment();
    }

    /** Runs the task once the view has been laid out (posted after the caller's code if it already is). */
    public static void runAfterLayout(View view, Runnable task) {
        if (view.isLaidOut() && view.getWidth() > 0) {
            view.post(task);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    /** A short pulse that marks the selected image. */
    public static void highlight(ImageView view) {
        view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(150));
    }
}
