package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/** A vendor model message (3-byte opcode 0xC0|op and the company id), answered by a vendor status. */
public class VendorModelMessageAcked extends GenericMessage {

    private final int modelId;
    private final int companyIdentifier;
    private final int opCode;
    private final byte[] parameters;

    public VendorModelMessageAcked(ApplicationKey appKey, int modelId, int companyIdentifier, int opCode, byte[] parameters) {
        super(appKey);
        this.modelId = modelId;
        this.companyIdentifier = companyIdentifier;
        this.opCode = opCode;
        this.parameters = parameters;
    }

    public int getModelId() {
        return modelId;
    }

    @Override
    public int getOpCode() {
        return ((0xC0 | opCode) << 16) | (companyIdentifier & 0xFFFF);
    }

    @Override
    public byte[] getParameters() {
        return parameters;
    }
}
