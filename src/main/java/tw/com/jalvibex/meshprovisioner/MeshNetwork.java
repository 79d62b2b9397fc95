package tw.com.jalvibex.meshprovisioner;

/**
 * This app's own place in the network: the provisioner's UUID and unicast address (the source
 * of its messages), the default TTL and the sequence number (transaction id) of its messages.
 */
public class MeshNetwork {

    private final String uuid;
    private int address;
    private int defaultTtl = 5;
    private int sequenceNumber;

    public MeshNetwork(String uuid, int address) {
        this.uuid = uuid;
        this.address = address;
    }

    public String getUuid() {
        return uuid;
    }

    public int getAddress() {
        return address;
    }

    public void setUnicastAddress(int address) {
        this.address = address;
    }

    /** Takes a new source address: its messages start a new sequence. */
    public void assignUnicastAddress(int address) {
        this.address = address;
        this.sequenceNumber = 0;
    }

    public int getDefaultTtl() {
        return defaultTtl;
    }

    public void setDefaultTtl(int defaultTtl) {
        this.defaultTtl = defaultTtl;
    }

    /** The next transaction id (0-255). */
    public int getSequenceNumber() {
        int tid = sequenceNumber;
        sequenceNumber = (sequenceNumber + 1) & 0xFF;
        return tid;
    }
}
