package tw.com.jalvibex.meshprovisioner.utils;

/** A node's relay retransmit state: how often a relayed message is sent and the steps between. */
public class RelaySettings {

    private final int transmitCount;
    private final int intervalSteps;

    public RelaySettings(int transmitCount, int intervalSteps) {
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
