package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/** A vendor model message ({@link VendorModelMessageUnacked}'s encoding), answered by a vendor status. */
public class VendorModelMessageAcked extends VendorModelMessageUnacked {

    public VendorModelMessageAcked(ApplicationKey appKey, int modelId, int companyIdentifier, int opCode, byte[] parameters) {
        super(appKey, modelId, companyIdentifier, opCode, parameters);
    }
}
