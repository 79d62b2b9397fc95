package tw.com.jalvibex.meshprovisioner.models;

import tw.com.jalvibex.meshprovisioner.transport.MeshModel;

/** A vendor model, its id written as 0xCCCCMMMM (company identifier, then model number). */
public class VendorModel extends MeshModel {

    public VendorModel(int modelId) {
        super(modelId);
    }

    public int getCompanyIdentifier() {
        return (modelId >> 16) & 0xFFFF;
    }

    @Override
    public int getModelId() {
        return modelId & 0xFFFF;
    }
}
