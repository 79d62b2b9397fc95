package tw.com.jalvibex.plugin.ble.advertising;

import java.util.UUID;

/** A Service Data AD structure (16, 32 or 128-bit service UUID, then the service's data). */
public class ServiceDataRecord extends AdvertisingRecord {

    private final UUID serviceUuid;

    public ServiceDataRecord(int type, UUID serviceUuid, byte[] data) {
        super(type, data);
        this.serviceUuid = serviceUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }
}
