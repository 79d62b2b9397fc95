package tw.com.jalvibex.plugin.codec;

import java.util.UUID;

/**
 * Utility helpers for converting raw Bluetooth UUID byte arrays to {@link UUID} objects.
 */
public class UuidUtils {

    /**
     * Converts a little-endian encoded 128-bit value to a {@link UUID}.
     *
     * @param data source buffer containing the 16-byte value
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse128(byte[] data) {
        return parse128At(data, 0);
    }

    /**
     * Converts a little-endian encoded 128-bit value starting at {@code pos}.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @return UUID or {@code null} if the buffer does not contain 16 bytes
     */
    public static UUID parse128At(byte[] data, int pos) {
        return parse128Ordered(data, pos, true);
    }

    /**
     * Converts a 128-bit value to {@link UUID} with the requested endianness.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @param isLittleEndian {@code true} when the buffer is encoded little-endian
     * @return UUID or {@code null} when {@code data} is invalid
     */
    public static UUID parse128Ordered(byte[] data, int pos, boolean isLittleEndian) {
        // Rejects a null buffer, a negative offset, or fewer than 16 bytes from pos. The last test
        // is needed because for pos near Integer.MAX_VALUE, pos + 15 wraps negative and the length
        // test alone would pass.
        if (data == null || pos < 0 || data.length <= (pos + 15) || Integer.MAX_VALUE - 15 < pos) {
            return null;
        }
        String uuidDetails;
        if (isLittleEndian) {
            // Little-endian input is reversed, so the byte at pos + 15 becomes the first hex pair.
            // Example: bytes 00, 01, ..., 0f give "0f0e0d0c-0b0a-0908-0706-050403020100".
            uuidDetails = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                data[pos + 15] & 0xff, data[pos + 14] & 0xff, data[pos + 13] & 0xff, data[pos + 12] & 0xff,
                data[pos + 11] & 0xff, data[pos + 10] & 0xff, data[pos + 9] & 0xff, data[pos + 8] & 0xff,
                data[pos + 7] & 0xff, data[pos + 6] & 0xff, data[pos + 5] & 0xff, data[pos + 4] & 0xff,
                data[pos + 3] & 0xff, data[pos + 2] & 0xff, data[pos + 1] & 0xff, data[pos] & 0xff);
        } else {
            uuidDetails = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                data[pos] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff, data[pos + 3] & 0xff,
                data[pos + 4] & 0xff, data[pos + 5] & 0xff, data[pos + 6] & 0xff, data[pos + 7] & 0xff,
                data[pos + 8] & 0xff, data[pos + 9] & 0xff, data[pos + 10] & 0xff, data[pos + 11] & 0xff,
                data[pos + 12] & 0xff, data[pos + 13] & 0xff, data[pos + 14] & 0xff, data[pos + 15] & 0xff);
        }
        // The format always yields the 8-4-4-4-12 layout of lowercase hex, so fromString gets a
        // well-formed string.
        return UUID.fromString(uuidDetails);
    }


    /**
     * Converts a little-endian 16-bit value at the start of the buffer to a {@link UUID}.
     *
     * @param data source buffer containing the UUID
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse16(byte[] data) {
        return parse16At(data, 0);
    }

    /**
     * Converts a little-endian 16-bit value starting at {@code pos}.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse16At(byte[] data, int pos) {
        return parse16Ordered(data, pos, true);
    }

    /**
     * Converts a 16-bit UUID to {@link UUID} with optional endianness selection.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @param isLittleEndian {@code true} when data is little-endian 0xXXXXAADD
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse16Ordered(byte[] data, int pos, boolean isLittleEndian) {
        // Needs two bytes from pos. pos == Integer.MAX_VALUE is rejected because pos + 1 would
        // wrap negative and slip past the length test.
        if (data == null || pos < 0 || data.length <= (pos + 1) || Integer.MAX_VALUE == pos) {
            return null;
        }

        int uuid16;
        if (isLittleEndian) {
            // Example: bytes 34, 12 give 0x1234. Big-endian order reads the same bytes as 0x3412.
            uuid16 = ((data[pos + 1] & 0xff) << 8) | (data[pos] & 0xff);
        } else {
            uuid16 = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
        }
        // The 16-bit value fills the low half of the first group, and the high half stays zero.
        // For example, 0x1234 becomes "00001234-0000-1000-8000-00805f9b34fb".
        return buildBaseUuid(0, 0, (uuid16 >> 8) & 0xff, uuid16 & 0xff);
    }

    /**
     * Converts a 4 bytes UUID representation to a {@link UUID}.
     */
    public static UUID parse32(byte[] data) {
        return parse32At(data, 0);
    }

    /**
     * Converts a 4-byte UUID value starting at {@code pos}.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse32At(byte[] data, int pos) {
        return parse32Ordered(data, pos, true);
    }

    /**
     * Converts a 4-byte UUID value starting at {@code pos} to {@link UUID} with the selected endian order.
     *
     * @param data source buffer
     * @param pos offset of the first byte
     * @param isLittleEndian {@code true} when data is little-endian 0xAADDXXXX
     * @return UUID instance or {@code null} if the buffer is invalid
     */
    public static UUID parse32Ordered(byte[] data, int pos, boolean isLittleEndian) {
        // Needs four bytes from pos. The last test catches pos + 3 wrapping negative near
        // Integer.MAX_VALUE.
        if (data == null || pos < 0 || data.length <= (pos + 3) || Integer.MAX_VALUE - 3 < pos) {
            return null;
        }

        int uuidByte0;
        int uuidByte1;
        int uuidByte2;
        int uuidByte3;
        if (isLittleEndian) {
            // Little-endian bytes 78, 56, 34, 12 give the first group "12345678".
            uuidByte0 = data[pos + 3] & 0xff;
            uuidByte1 = data[pos + 2] & 0xff;
            uuidByte2 = data[pos + 1] & 0xff;
            uuidByte3 = data[pos] & 0xff;
        } else {
            uuidByte0 = data[pos] & 0xff;
            uuidByte1 = data[pos + 1] & 0xff;
            uuidByte2 = data[pos + 2] & 0xff;
            uuidByte3 = data[pos + 3] & 0xff;
        }
        return buildBaseUuid(uuidByte0, uuidByte1, uuidByte2, uuidByte3);
    }

    /**
     * Expands a short value into the Bluetooth Base UUID. Each argument must be in 0..255 so it
     * prints as exactly two hex digits, which is why every caller masks with 0xff.
     */
    private static UUID buildBaseUuid(int uuidByte0, int uuidByte1, int uuidByte2, int uuidByte3) {
        return UUID.fromString(String.format("%02x%02x%02x%02x-0000-1000-8000-00805f9b34fb",
            uuidByte0, uuidByte1, uuidByte2, uuidByte3));
    }
}
