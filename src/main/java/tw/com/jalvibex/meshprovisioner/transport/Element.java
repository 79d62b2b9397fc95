package tw.com.jalvibex.meshprovisioner.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/** An element of a node; its name holds the node's role as four hex digits. */
public class Element {

    private final int elementAddress;
    private final String name;
    private final int locationDescriptor;
    private final Map<Integer, MeshModel> meshModels = new LinkedHashMap<>();

    public Element(int elementAddress, String name, int locationDescriptor) {
        this.elementAddress = elementAddress;
        this.name = name;
        this.locationDescriptor = locationDescriptor;
    }

    public int getElementAddress() {
        return elementAddress;
    }

    public String getName() {
        return name;
    }

    public int getLocationDescriptor() {
        return locationDescriptor;
    }

    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
