/*
 * Walks a BLE scan record one structure at a time and returns one record per AD structure.
 * Service-data types become ServiceDataRecords that carry the decoded service UUID and the bytes
 * after it.
 */
package tw.com.jalvibex.plugin.ble.advertising;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.com.jalvibex.plugin.codec.UuidUtils;

/** Splits a BLE scan record into its AD structures ([length][type][data...] each). */
public class AdvertisingParser {

    private static final int SERVICE_DATA_16 = 0x16;
    private static final int SERVICE_DATA_32 = 0x20;
    private static final int SERVICE_DATA_128 = 0x21;

    private static final AdvertisingParser INSTANCE = new AdvertisingParser();

    public static AdvertisingParser getInstance() {
        return INSTANCE;
    }

    public List<AdvertisingRecord> parse(byte[] scanRecord) {
        List<AdvertisingRecord> records = new ArrayList<>();
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xff;
            // A zero length byte ends the walk, and so does a structure that runs past the array.
            // For example, in a 10-byte record a length of 9 at position 1 stops parsing, since
            // 1+1+9 > 10.
            if (length == 0 || pos + 1 + length > scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xff;
            // data skips the length and type bytes, leaving length minus one bytes: for bytes 03
            // 16 AA BB it is AA BB.
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length);
            int uuidLength = type == SERVICE_DATA_16 ? 2 : type == SERVICE_DATA_32 ? 4 : type == SERVICE_DATA_128 ? 16 : 0;
            // Service data too short to hold its UUID is kept as a plain AdvertisingRecord.
            if (uuidLength > 0 && data.length >= uuidLength) {
                UUID uuid = uuidLength == 2 ? UuidUtils.parse16(data)
                        : uuidLength == 4 ? UuidUtils.parse32(data) : UuidUtils.parse128(data);
                records.add(new ServiceDataRecord(type, uuid, Arrays.copyOfRange(data, uuidLength, data.length)));
            } else {
                records.add(new AdvertisingRecord(type, data));
            }
            pos += 1 + length;
        }
        return records;
    }
}
