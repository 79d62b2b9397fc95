package tw.com.jalvibex.plugin.codec;

/**
 * Byte array helpers.
 */
public class ByteUtils {

    /** Uppercase hexadecimal digits. */
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();
    /** Lowercase counterpart of {@link #HEX_UPPER}. */
    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();

    /**
     * Reads a signed 8.8 fixed-point value: the integer part at {@code start},
     * the fraction (in 1/256 steps) in the following byte.
     *
     * @param data bytes to inspect
     * @param start index of the integer part
     * @return decoded value
     */
    public static float readFixedPoint(byte[] data, int start) {
        return data[start] + (data[start + 1] & 0xff) / 256.0F;
    }

    /**
     * Reads two octets in big-endian order starting at the supplied index.
     *
     * @param data bytes to inspect
     * @param start index of the most significant byte
     * @return numeric value in range  0x0000 ..  0xffff
     */
    public static int readShort(byte[] data, int start) {
        return (((data[start] & 0xff) << 8) | (data[start + 1] & 0xff));
    }

    /**
     * Reads four octets in big-endian order starting at the supplied index.
     *
     * @param data inspected payload
     * @param start index of the most significant byte
     * @return numeric value composed of the four octets
     */
    public static long readInt(byte[] data, int start) {
        return  ((long) (data[start] & 0xff) << 24) |
                ((long) (data[start+1] & 0xff) << 16) |
                ((long) (data[start+2] & 0xff) << 8 ) |
                (data[start+3] & 0xff);
    }

    /**
     * Renders a byte array into a hexadecimal string.
     *
     * @param data byte array to encode
     * @param isUppercase whether to emit uppercase hex characters
     * @return string representation or {@code null} when {@code data} is null
     */
    public static String toHex(byte[] data, boolean isUppercase) {
        if(data == null) return null;
        char[] hexChars;
        if(isUppercase) hexChars = HEX_UPPER;
        else hexChars = HEX_LOWER;
        char[] chars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int dataVal = data[j] & 0xff;
            int idx = j * 2;
            chars[idx]     = hexChars[dataVal >> 4];
            chars[idx + 1] = hexChars[dataVal & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Copies a slice [from, to) from the provided byte array. Invalid
     * requests return {@code null}.
     */
    public static byte[] copyRange(byte[] data, int from, int to) {
        byte[] sub = null;
        if(data == null || from < 0 || to < 0) return null;
        int subLen = to - from;
        if(subLen < 0) return null;
        if(data.length < from + subLen) return null;
        sub = new byte[subLen];
        System.arraycopy(data, from, sub, 0, subLen);
        return sub;
    }
}
