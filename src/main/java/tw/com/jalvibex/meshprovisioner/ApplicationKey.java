package tw.com.jalvibex.meshprovisioner;

/** An application key of the network, by its index (the plain proxy frame carries no encryption). */
public class ApplicationKey {

    private final int keyIndex;

    public ApplicationKey(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public int getKeyIndex() {
        return keyIndex;
    }
}
