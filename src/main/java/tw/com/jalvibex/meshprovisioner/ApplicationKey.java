package tw.com.jalvibex.meshprovisioner;

/** An application key of the network, by its index. */
public class ApplicationKey {

    private final int keyIndex;
    private final byte[] key;

    public ApplicationKey(int keyIndex, byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }
}
