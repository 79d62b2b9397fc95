/*
 * Holds a node's friend, low power, proxy and relay states as an immutable record, set once in the
 * constructor. Values are stored exactly as given, with no check against the 0-2 range.
 */
package tw.com.jalvibex.meshprovisioner;

/** A node's features, each 0 (not enabled), 1 (enabled) or 2 (not supported). */
public class NodeFeatures {

    private final int friend;
    private final int lowPower;
    private final int proxy;
    private final int relay;

    public NodeFeatures(int friend, int lowPower, int proxy, int relay) {
        this.friend = friend;
        this.lowPower = lowPower;
        this.proxy = proxy;
        this.relay = relay;
    }

    public int getFriend() {
        return friend;
    }

    public int getLowPower() {
        return lowPower;
    }

    public int getProxy() {
        return proxy;
    }

    public int getRelay() {
        return relay;
    }
}
