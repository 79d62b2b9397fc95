package tw.com.jalvibex.meshprovisioner.transport;

import java.util.LinkedHashMap;
import java.util.Map;

/** An element of a node; its name holds the node's role as four hex digits. */
public class Element {

    private final String name;
    private final Map<Integer, MeshModel> meshModels = new LinkedHashMap<>();

    public Element(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
