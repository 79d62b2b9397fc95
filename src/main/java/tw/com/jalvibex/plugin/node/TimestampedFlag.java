/*
 * Pairs a time value with an expired flag; both are only ever written together through set,
 * including from the constructor.
 */
package tw.com.jalvibex.plugin.node;

public class TimestampedFlag {
    private long timestamp;
    private boolean expired;

    public TimestampedFlag(long time, boolean f) {
        set(time, f);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isExpired() {
        return expired;
    }

    public void set(long time, boolean expired) {
        this.timestamp = time;
        this.expired = expired;
    }

}
