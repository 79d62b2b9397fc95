package tw.com.jalvibex.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.List;

/** A model of an element: its id and the group addresses it subscribes to. */
public class MeshModel {

    protected final int modelId;
    private final List<Integer> subscribedAddresses = new ArrayList<>();

    public MeshModel(int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }

    public List<Integer> getSubscribedAddresses() {
        return subscribedAddresses;
    }
}
