package tw.com.jalvibex.meshprovisioner.utils;

import java.util.Locale;

public class AddressUtils {

    /** An address as four hex digits, with a "0x" prefix when asked. */
    public static String formatAddress(int address, boolean withPrefix) {
        String hex = String.format(Locale.US, "%04X", address & 0xFFFF);
        return withPrefix ? "0x" + hex : hex;
    }
}
