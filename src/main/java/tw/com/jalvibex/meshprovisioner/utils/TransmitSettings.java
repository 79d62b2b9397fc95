package tw.com.jalvibex.meshprovisioner.utils;

/** A node's network transmit state: how often each message is sent and the steps between. */
public class TransmitSettings {

    private final int transmitCount;
    private final int intervalSteps;

    public TransmitSettings(int transmitCount, int intervalSteps) {
        this.transmitCount = transmitCount;
        this.intervalSteps = intervalSteps;
    }

    public int getTransmitCount() {
        return transmitCount;
    }

    public int getIntervalSteps() {
        return intervalSteps;
    }
}
