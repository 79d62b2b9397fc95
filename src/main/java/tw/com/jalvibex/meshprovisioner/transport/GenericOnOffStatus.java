package tw.com.jalvibex.meshprovisioner.transport;

/**
 * Generic OnOff Status (0x8204): present state, then, while a change is under way or the device
 * reports its health, target state, remaining transition steps and a status byte (bit 7:
 * over-temperature protection, bits 0-6: temperature index).
 */
public class GenericOnOffStatus extends MeshMessage {

    private final byte[] parameters;

    public GenericOnOffStatus(byte[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public int getOpCode() {
        return 0x8204;
    }

    @Override
    public byte[] getParameters() {
        return parameters;
    }

    public boolean getPresentState() {
        return parameters[0] != 0;
    }

    /** The target state, or null when the status carries none. */
    public Boolean getTargetState() {
        return parameters.length > 1 ? parameters[1] != 0 : null;
    }

    public int getTransitionSteps() {
        return parameters.length > 2 ? parameters[2] & 0x3F : 0;
    }

    public int getTargetTemperature() {
        return parameters.length > 3 ? parameters[3] & 0x7F : 0;
    }

    public boolean isInProtection() {
        return parameters.length > 3 && (parameters[3] & 0x80) != 0;
    }

    /** Whether the status answers a message sent to a group address. */
    public boolean isGroup() {
        return (dst & 0xC000) == 0xC000;
    }
}
