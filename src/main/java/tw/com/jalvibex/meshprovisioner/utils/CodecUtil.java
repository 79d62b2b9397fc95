package tw.com.jalvibex.meshprovisioner.utils;

import tw.com.jalvibex.plugin.codec.ByteUtils;

public class CodecUtil {

    /** Bytes as hex, upper case, with a "0x" prefix when asked. */
    public static String toHexString(byte[] data, boolean withPrefix) {
        String hex = ByteUtils.toHex(data, true);
        return withPrefix ? "0x" + hex : hex;
    }

    /** Bytes as hex, upper case when asked. */
    public static String bytesToHex(byte[] data, boolean upperCase) {
        return ByteUtils.toHex(data, upperCase);
    }
}
