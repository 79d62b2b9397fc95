package tw.com.jalvibex.meshhomepanel.mesh;

import java.util.UUID;

/** The Bluetooth mesh GATT services: provisioning (0x1827) and proxy (0x1828). */
public class MeshUuids {
    public static final UUID UNPROVISIONED_SERVICE_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    public static final UUID PROVISIONED_SERVICE_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
}
