package tw.com.jalvibex.plugin.ble.advertising;

/** One AD structure of a BLE advertisement: its type and data. */
public class AdvertisingRecord {

    private final int type;
    private final byte[] data;

    public AdvertisingRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
