/*
 * Turns a parsed mesh.json into application keys, nodes with their elements and models, a
 * provisioner identity and groups, all in the constructor. The parsed document is kept and edited
 * in place, so toJson and setNetworkName write into it and every field not modelled here survives
 * a round trip. toJson refreshes the document's node entries from the matching node objects by
 * UUID and rebuilds the groups array from the group list. Node updates and removals also reach the
 * NodeDao once setNodeDao has been called; MeshRepository calls it right after construction, once
 * the tables are cleared.
 */
package tw.com.jalvibex.meshprovisioner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.com.jalvibex.meshprovisioner.models.VendorModel;
import tw.com.jalvibex.meshprovisioner.nodes.NodeDao;
import tw.com.jalvibex.meshprovisioner.transport.Element;
import tw.com.jalvibex.meshprovisioner.transport.MeshModel;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.meshprovisioner.utils.BytesUtil;
import tw.com.jalvibex.meshprovisioner.utils.CodecUtil;
import tw.com.jalvibex.meshprovisioner.utils.TransmitSettings;
import tw.com.jalvibex.plugin.codec.HexCodec;

/**
 * The network the app runs: loaded from the mesh.json that the config editor (MeshConfig)
 * writes, with its keys, provisioner, nodes (elements, models, subscriptions) and groups, and
 * written back in the same form. Node changes also go to the `nodes` table.
 */
public class MeshController {

    /**
     * The object passed in, not a copy, so its holder sees every change made through toJson and
     * setNetworkName.
     */
    private final JsonObject root;
    private final String fileName;
    private final List<ApplicationKey> appKeys = new ArrayList<>();
    private final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    private final List<MeshProvisionerData> groups = new ArrayList<>();
    /**
     * Holds the provisioner's UUID and unicast address; MeshRepository.sendMeshMessage uses this
     * address as the source of every message.
     */
    private final MeshNetwork meshNetwork;
    /**
     * Taken only from the first netKeys entry; getNetworkId derives its value from it.
     */
    private final byte[] networkKey;
    /**
     * Null until setNodeDao, and while it is null, updateNode and removeNode change only the
     * in-memory list.
     */
    private NodeDao nodeDao;

    /**
     * The document must hold netKeys, appKeys, provisioners and nodes arrays, with at least one
     * network key and one provisioner. A missing array or an empty one throws a runtime exception,
     * which MeshRepository.importFromUri wraps as an IllegalArgumentException.
     */
    public MeshController(JsonObject root, String fileName) {
        this.root = root;
        this.fileName = fileName;
        JsonObject netKey = root.getAsJsonArray("netKeys").get(0).getAsJsonObject();
        networkKey = HexCodec.hexToBytes(netKey.get("key").getAsString());
        for (JsonElement e : root.getAsJsonArray("appKeys")) {
            JsonObject key = e.getAsJsonObject();
            appKeys.add(new ApplicationKey(key.get("index").getAsInt()));
        }
        String provisionerUuid = root.getAsJsonArray("provisioners").get(0).getAsJsonObject().get("UUID").getAsString();
        // Kept only when no node carries the provisioner's UUID.
        int provisionerAddress = 0x7777;
        for (JsonElement e : root.getAsJsonArray("nodes")) {
            ProvisionedMeshNode node = parseNode(e.getAsJsonObject());
            // A unicastAddress of "0001" gives address 1. If several nodes share the provisioner's
            // UUID, the last one read wins.
            if (node.getUuid().equals(provisionerUuid)) provisionerAddress = node.getUnicastAddress();
            nodes.add(node);
        }
        meshNetwork = new MeshNetwork(provisionerUuid, provisionerAddress);
        if (root.has("groups")) {
            for (JsonElement e : root.getAsJsonArray("groups")) {
                JsonObject g = e.getAsJsonObject();
                // Group addresses are hex strings, so "C000" becomes 49152.
                MeshProvisionerData group = new MeshProvisionerData(Integer.parseInt(g.get("address").getAsString(), 16), g.get("name").getAsString());
                // A group without parentAddress gets parent 0, through the "0000" fallback.
                group.setParentAddress(Integer.parseInt(string(g, "parentAddress", "0000"), 16));
                group.setBindStxKey(string(g, "bindStxKey", ""));
                group.setBindImageUri(string(g, "bindImageUri", ""));
                group.setBindOffImageUri(string(g, "bindOffImageUri", ""));
                // A missing transitionTime, delayTime or color reads as 0.
                group.setTransitionTime(integer(g, "transitionTime"));
                group.setDelayTime(integer(g, "delayTime"));
                group.setColor(integer(g, "color"));
                groups.add(group);
            }
        }
    }

    private ProvisionedMeshNode parseNode(JsonObject json) {
        ProvisionedMeshNode node = new ProvisionedMeshNode(json.get("UUID").getAsString(),
                Integer.parseInt(json.get("unicastAddress").getAsString(), 16));
        // Every node is tagged with the network's meshUUID, not with a value of its own.
        node.setMeshUuid(string(root, "meshUUID", ""));
        node.setNodeName(string(json, "name", ""));
        node.setDeviceKey(HexCodec.hexToBytes(json.get("deviceKey").getAsString()));
        // Only the exact string "high" gives 1; "low", any other value or no field gives 0.
        node.setSecurity("high".equals(string(json, "security", "low")) ? 1 : 0);
        node.setConfigured(json.has("configComplete") && json.get("configComplete").getAsBoolean());
        node.setBlackListed(json.has("blacklisted") && json.get("blacklisted").getAsBoolean());
        node.setBindStxKey(string(json, "bindStxKey", ""));
        node.setBindImageUri(string(json, "bindImageUri", ""));
        node.setBindOffImageUri(string(json, "bindOffImageUri", ""));
        node.setTransitionTime(integer(json, "transitionTime"));
        node.setDelayTime(integer(json, "delayTime"));
        node.setColor(integer(json, "color"));
        // Without defaultTTL, the node keeps whatever TTL its constructor set.
        if (json.has("defaultTTL")) node.setTtl(json.get("defaultTTL").getAsInt());
        if (json.has("cid")) {
            // Identifiers are read only when cid is present; a missing pid, vid or crpl is then
            // passed as null.
            node.setIdentifiers(hex(json, "cid"), hex(json, "pid"), hex(json, "vid"), hex(json, "crpl"));
        }
        if (json.has("features")) {
            JsonObject f = json.getAsJsonObject("features");
            // When features is present, all four keys must be there, or getAsInt fails on the
            // missing element.
            node.setNodeFeatures(new NodeFeatures(f.get("friend").getAsInt(), f.get("lowPower").getAsInt(),
                    f.get("proxy").getAsInt(), f.get("relay").getAsInt()));
        }
        if (json.has("networkTransmit")) {
            JsonObject t = json.getAsJsonObject("networkTransmit");
            node.setNetworkTransmitSettings(new TransmitSettings(t.get("count").getAsInt(), t.get("interval").getAsInt()));
        }
        // Each node needs netKeys and appKeys arrays; only the key indexes are kept.
        for (JsonElement k : json.getAsJsonArray("netKeys")) node.getAddedNetKeys().add(k.getAsJsonObject().get("index").getAsInt());
        for (JsonElement k : json.getAsJsonArray("appKeys")) node.getAddedAppKeys().add(k.getAsJsonObject().get("index").getAsInt());
        for (JsonElement e : json.getAsJsonArray("elements")) {
            JsonObject el = e.getAsJsonObject();
            // Element addresses follow the node's unicast address: unicast 0x0010 with index 2
            // gives 0x0012, the key under which the element is stored.
            int address = node.getUnicastAddress() + el.get("index").getAsInt();
            Element element = new Element(el.get("name").getAsString());
            for (JsonElement m : el.getAsJsonArray("models")) {
                JsonObject mo = m.getAsJsonObject();
                String id = mo.get("modelId").getAsString();
                int modelId = Integer.parseInt(id, 16);
                // An 8-digit model ID makes a VendorModel and any other length a MeshModel, so
                // "1000" becomes MeshModel 0x1000.
                MeshModel model = id.length() == 8 ? new VendorModel(modelId) : new MeshModel(modelId);
                if (mo.has("subscribe")) {
                    for (JsonElement s : mo.getAsJsonArray("subscribe")) {
                        model.getSubscribedAddresses().add(Integer.parseInt(s.getAsString(), 16));
                    }
                }
                // Models are keyed by their numeric ID, so a repeated ID in one element replaces
                // the earlier model.
                element.getMeshModels().put(modelId, model);
            }
            node.getElements().put(address, element);
        }
        return node;
    }

    /**
     * A missing field or a JSON null gives the fallback.
     */
    private static String string(JsonObject json, String name, String fallback) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : fallback;
    }

    private static int integer(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsInt() : 0;
    }

    /**
     * Boxed, so a missing field comes back as null and stays apart from a value of 0.
     */
    private static Integer hex(JsonObject json, String name) {
        return json.has(name) ? Integer.valueOf(Integer.parseInt(json.get(name).getAsString(), 16)) : null;
    }

    /** The network as mesh.json: the loaded document with the nodes and groups as they are now. */
    public JsonObject toJson() {
        // The loaded document's node entries drive the output. An entry whose UUID is no longer in
        // the node list is dropped; the others keep every field not rewritten here.
        JsonArray jsonNodes = new JsonArray();
        for (JsonElement e : root.getAsJsonArray("nodes")) {
            JsonObject json = e.getAsJsonObject();
            ProvisionedMeshNode node = findNode(json.get("UUID").getAsString());
            if (node == null) continue;
            json.addProperty("name", node.getNodeName());
            // Written back as four upper-case hex digits, so 18 becomes "0012".
            json.addProperty("unicastAddress", String.format(Locale.US, "%04X", node.getUnicastAddress()));
            // The provisioner's own entry gets these fields only if it already had bindStxKey.
            if (json.has("bindStxKey") || !node.getUuid().equals(meshNetwork.getUuid())) {   // every node but the provisioner
                json.addProperty("bindStxKey", node.getBindStxKey());
                json.addProperty("bindImageUri", node.getBindImageUri());
                json.addProperty("bindOffImageUri", node.getBindOffImageUri());
                json.addProperty("transitionTime", node.getTransitionTime());
                json.addProperty("delayTime", node.getDelayTime());
                json.addProperty("color", node.getColor());
            }
            jsonNodes.add(json);
        }
        // Replaces the array inside root, so a later toJson starts from this output.
        root.add("nodes", jsonNodes);
        // Groups are rebuilt from the list alone, so any field of a loaded group entry that is not
        // written below is lost.
        JsonArray jsonGroups = new JsonArray();
        for (MeshProvisionerData group : groups) {
            JsonObject json = new JsonObject();
            json.addProperty("name", group.getName());
            json.addProperty("address", String.format(Locale.US, "%04X", group.getPackedValue()));
            json.addProperty("parentAddress", String.format(Locale.US, "%04X", group.getParentAddress()));
            json.addProperty("bindStxKey", group.getBindStxKey());
            json.addProperty("bindImageUri", group.getBindImageUri());
            json.addProperty("bindOffImageUri", group.getBindOffImageUri());
            json.addProperty("transitionTime", group.getTransitionTime());
            json.addProperty("delayTime", group.getDelayTime());
            json.addProperty("color", group.getColor());
            jsonGroups.add(json);
        }
        root.add("groups", jsonGroups);
        return root;
    }

    private ProvisionedMeshNode findNode(String uuid) {
        for (ProvisionedMeshNode node : nodes) {
            if (node.getUuid().equals(uuid)) return node;
        }
        return null;
    }

    /** Where node changes are stored besides the file; each loaded node is written there. */
    public void setNodeDao(NodeDao nodeDao) {
        // Every loaded node is inserted at once; MeshRepository clears all tables just before this
        // call.
        this.nodeDao = nodeDao;
        for (ProvisionedMeshNode node : nodes) nodeDao.insertNode(node);
    }

    public String getFileName() {
        return fileName;
    }

    public String getMeshUuid() {
        return string(root, "meshUUID", "");
    }

    public String getNetworkName() {
        return string(root, "meshName", "");
    }

    public void setNetworkName(String name) {
        // Written into the document, so getNetworkName and the next toJson both carry the new
        // name.
        root.addProperty("meshName", name);
    }

    /** The network ID (k3 of the network key) in hex: the key of this network's settings. */
    public String getNetworkId() {
        return CodecUtil.bytesToHex(BytesUtil.deriveNetworkId(networkKey), false);
    }

    /**
     * Linear search by index; null when the network has no key with that index.
     */
    public ApplicationKey getAppKey(int index) {
        for (ApplicationKey key : appKeys) {
            if (key.getKeyIndex() == index) return key;
        }
        return null;
    }

    public MeshNetwork getMeshNetwork() {
        return meshNetwork;
    }

    public List<ProvisionedMeshNode> getNodes() {
        // The list itself is returned, so callers that change it change the network written by
        // toJson.
        return nodes;
    }

    public List<MeshProvisionerData> getProvisionerDataList() {
        return groups;
    }

    public void updateNode(ProvisionedMeshNode node) {
        // Adds the node only if the list does not already contain it, but sends an update to the
        // table whenever a DAO is set.
        if (!nodes.contains(node)) nodes.add(node);
        if (nodeDao != null) nodeDao.updateNode(node);
    }

    public void removeNode(ProvisionedMeshNode node) {
        nodes.remove(node);
        if (nodeDao != null) nodeDao.deleteNode(node);
    }

    public void updateGroup(MeshProvisionerData group) {
        // Groups are kept only in memory and in the document, never in the table.
        if (!groups.contains(group)) groups.add(group);
    }

    public void removeGroup(MeshProvisionerData group) {
        groups.remove(group);
    }

    /** One line per node and group, for the log. */
    public String describeNodes() {
        // Gives lines such as "node 0012 Lamp": nodes first, then groups, each address as four hex
        // digits.
        StringBuilder text = new StringBuilder();
        for (ProvisionedMeshNode node : nodes) {
            text.append(String.format(Locale.US, "node %04X %s\n", node.getUnicastAddress(), node.getNodeName()));
        }
        for (MeshProvisionerData group : groups) {
            text.append(String.format(Locale.US, "group %04X %s\n", group.getPackedValue(), group.getName()));
        }
        return text.toString();
    }
}
