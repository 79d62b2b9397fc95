/*
 * Keeps the state of one mesh network in memory (network and application keys, provisioner
 * identity and address ranges, nodes and groups) and converts it to and from a JSON document.
 * importFrom reads the stream and sets the header fields through the setters. It then fills keys,
 * provisioner, nodes and groups through the parse methods in that order, and exportTo builds the
 * same document from the build methods. initialize resets the state and can create fresh random
 * keys; createGroup and addNode pick the next free group or unicast address by scanning existing
 * entries. Node.toProvisioningBytes packs a node plus the shared keys into a fixed 156-byte
 * record, and the inner Node class reads the outer legacyVersion flag whenever it stores a type.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.utils.FileUtils;
import tw.com.jalvibex.meshprovisioner.utils.BytesUtil;
import tw.com.jalvibex.meshprovisioner.utils.CodecUtil;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.ModenControl.Adapter.SwitchToGroupAdapter;
import tw.com.jalvibex.plugin.codec.HexCodec;

/**
 * Here is everything known about the mesh network
*/
public class MeshConfig {

    public ImageView iconView;
    public TextView nameView;
    public TextView summaryView;
    public SwitchToGroupAdapter groupAdapter;
    /**
     * Nodes waiting to be added; created only by initialize with generateKeys true, so a config
     * initialized without keys keeps whatever list it had before.
     */
    public List<Node> pendingNodes;
    String meshName;
    String schemaUri;
    String id;
    String version;
    /**
     * Random 32-character uppercase hex id; initialize replaces it with another fresh value and
     * importFrom with the file's meshUUID.
     */
    String meshUuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    String provisionerUuid;
    String provisionerName;
    /**
     * Provisioner's own unicast address as hex text; initialize sets "7777" and parseNodes keeps
     * the imported value only when it is at least 0x5000.
     */
    String unicastAddress;
    String deviceKey;
    /**
     * Address and scene ranges hold hex strings; an empty list makes buildProvisionersJson write a
     * fixed default range instead.
     */
    List<Range> unicastRanges;
    List<Range> groupRanges;
    List<Range> sceneRanges;
    long timestamp;
    /**
     * -1 means unset: buildNodesJson then writes 5 as the provisioner's defaultTTL.
     */
    int defaultTtl;
    /**
     * Raw key bytes; the position in this list becomes the key index in the exported JSON and the
     * slot order in toProvisioningBytes.
     */
    List<byte[]> appKeys;
    /**
     * True only after setVersion("1.0"); initialize assigns version directly, so a freshly
     * initialized config stays non-legacy. While true, Node.setType keeps only the low 7 bits of a
     * type.
     */
    private boolean legacyVersion;
    private ArrayList<Node> nodes;
    private List<Group> groups;
    private byte[] networkKey;
    /**
     * Hex text derived from networkKey; recomputed by initialize and parseNetKeys, so it follows
     * the key only through those two paths.
     */
    private String networkIdHex;

    /**
     * Starts a new, non-restored network with fresh keys, which needs
     * ModenConfigActivity.activeInstance to be set for the default mesh name.
     */
    public MeshConfig() {
        initialize(false, true);
    }

    private String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Inserts at the front of the list, so the broadcast group becomes index 0 and every other
     * group shifts by one. There is no check for an existing broadcast group; hasBroadcastGroup
     * reports whether one is present.
     */
    public void addGroup(String name) {

        // Create a new group with a broadcast address
        Group newGroup = newGroup();
        newGroup.setName(name);
        newGroup.setAddress(0xFFFF);
        groups.add(0, newGroup);

    }

    /**
     * Linear scan for any group whose address is 0xFFFF; returns false on an empty list.
     */
    public boolean hasBroadcastGroup() {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getAddress() == 0xFFFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only from pendingNodes; a node already placed in the nodes list by addNode is
     * untouched.
     */
    public void removeNode(Node node) {
        pendingNodes.remove(node);
    }

    /**
     * Writes one entry per app key, all bound to network key index 0. Names are 1-based while
     * indexes are 0-based, so three keys give "Application Key 1" to "Application Key 3" with
     * indexes 0 to 2.
     */
    @SuppressLint("DefaultLocale")
    public JsonArray buildAppKeysJson() {

        JsonArray jsonAppKeys = new JsonArray();
        for (int i = 0; i < appKeys.size(); i++) {
            JsonObject appKey = new JsonObject();
            appKey.addProperty("name", String.format("Application Key %d", i + 1));
            appKey.addProperty("index", i);
            appKey.addProperty("boundNetKey", 0);
            // Key bytes become uppercase hex; parseAppKeys reads this "key" field back through
            // HexCodec.hexToBytes.
            String hexAppKey = HexCodec.bytesToHex(appKeys.get(i)).toUpperCase(Locale.US);
            appKey.addProperty("key", hexAppKey);
            jsonAppKeys.add(appKey);
        }
        return jsonAppKeys;

    }

    /**
     * Serializes groups in list order, which parseGroups later relies on to refill by position.
     * Null stxKey or image paths are written as empty strings so every entry carries the same
     * fields.
     */
    public JsonArray buildGroupsJson() {

        JsonArray jsonGroups = new JsonArray();
        String s1;
        System.out.print("mMeshGroups=" + groups.size() + "\n");
        for (int i = 0; i < groups.size(); i++) {
            JsonObject group = new JsonObject();
            group.addProperty("name", groups.get(i).getName());
            // Four uppercase hex digits, zero padded: address 0xC100 gives "C100" and the
            // broadcast address gives "FFFF".
            s1 = String.format("%04X", groups.get(i).getAddress());
            String groupImagePath;
            String groupStxKey;
            group.addProperty("address", s1);
            // Every group gets the same parentAddress "0000"; parseGroups does not read it back.
            s1 = "0000";
            group.addProperty("parentAddress", s1);
            groupStxKey = groups.get(i).getStxKey();
            if(groupStxKey == null){
                group.addProperty("bindStxKey", "");
            }else{
                group.addProperty("bindStxKey", groups.get(i).getStxKey());
            }
            groupImagePath = groups.get(i).getImagePath();
            if(groupImagePath == null){
                group.addProperty("bindImageUri", "");
            }else {
                group.addProperty("bindImageUri", groups.get(i).getImagePath());
            }
            groupImagePath = groups.get(i).getOffImagePath();
            if(groupImagePath == null){
                group.addProperty("bindOffImageUri", "");
            }else {
                group.addProperty("bindOffImageUri", groups.get(i).getOffImagePath());
            }
            group.addProperty("transitionTime", groups.get(i).getTransitionTime());
            group.addProperty("delayTime", groups.get(i).getDelayTime());
            group.addProperty("color", groups.get(i).getColor());
            jsonGroups.add(group);
        }
        return jsonGroups;

    }

    /**
     * Exports a single network key at index 0 built from networkKey, which must be non-null;
     * parseNetKeys in turn reads only the first entry.
     */
    public JsonArray buildNetKeyJson() {

        JsonArray netKeys = new JsonArray();
        JsonObject netKey = new JsonObject();
        netKey.addProperty("name", "Network Key 1");
        netKey.addProperty("index", 0);
        String hexNetKey = HexCodec.bytesToHex(networkKey).toUpperCase(Locale.US);
        netKey.addProperty("key", hexNetKey);
        netKey.addProperty("phase", 0);
        netKey.addProperty("minSecurity", "high");
        netKey.addProperty("timestamp", HexCodec.formatTimestamp(getTimestamp()));
        netKeys.add(netKey);
        return netKeys;

    }

    /**
     * Emits the provisioner first, then one entry per node. The provisioner entry comes from
     * MeshConfig's own fields, with configComplete true, all features 2, application key indexes 0
     * to 2 and a single model. Each regular node gets three models, one app key index,
     * networkTransmit and its stored subscriptions. parseNodes depends on this shape: it
     * recognizes the provisioner by name or UUID and reads subscriptions and publish from model
     * index 2.
     */
    public JsonArray buildNodesJson() {

        Node node;
        JsonArray jsonNodes = new JsonArray();
        // Shared across iterations and rewritten each pass: slot 0 switches between the
        // provisioner and node values, and slot 2 follows isRelayType for nodes.
        String[] modelId = new String[]{
                "0000", "00380A03", "1000"
        };
        String hex;

        // Index -1 is the provisioner pass, so with three nodes the loop runs four times and
        // produces four entries.
        for (int i = -1; i < nodes.size(); i++) {
            if (i == -1) {
                modelId[0] = "0001";
            } else {
                modelId[0] = "0000";
            }
            if (i != -1) {
                node = nodes.get(i);
                // Relay types are 1 to 3; type 2, for example, puts "1001" in model slot 2, any
                // other type "1000".
                if (node.isRelayType()) {
                    modelId[2] = "1001";
                } else {
                    modelId[2] = "1000";
                }
            }
            JsonObject newNode = new JsonObject();
            String uuid;
            // The provisioner's UUID, name, device key and address are already strings on
            // MeshConfig, so they are written as stored with no formatting.
            if (i == -1) {
                uuid = provisionerUuid;
                newNode.addProperty("UUID", uuid);
                uuid = provisionerName;
                newNode.addProperty("name", uuid);
                uuid = deviceKey;
                newNode.addProperty("deviceKey", uuid);
                uuid = unicastAddress;
                newNode.addProperty("unicastAddress", uuid);
            } else {
                node = nodes.get(i);
                // A node whose uuid is "empty" gets a new random UUID on each export, so its UUID
                // differs between exported files.
                if (node.getUuid().equals("empty")) {
                    uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
                } else {
                    uuid = nodes.get(i).getUuid();
                }
                newNode.addProperty("UUID", uuid);
                newNode.addProperty("name", nodes.get(i).getName());
                uuid = HexCodec.bytesToHex(nodes.get(i).getDeviceKey()).toUpperCase(Locale.US);
                newNode.addProperty("deviceKey", uuid);
                // getAddress returns a short, and %X formats a negative short as its unsigned
                // 16-bit value, so an address stored as (short) 0xC000 still prints "C000".
                hex = String.format("%04X", nodes.get(i).getAddress());
                newNode.addProperty("unicastAddress", hex);
            }
            hex = "low";
            newNode.addProperty("security", hex);
            boolean configComplete;
            // Only the provisioner entry is marked configComplete; regular nodes are always
            // written false.
            if (i == -1) {
                configComplete = true;
            } else {
                configComplete = false;
            }
            newNode.addProperty("configComplete", configComplete);
            if (i >= 0) {
                String nodeStxKey, nodeImagePath;
                nodeStxKey = nodes.get(i).getStxKey();
                if (nodeStxKey != null) {
                    newNode.addProperty("bindStxKey", nodes.get(i).getStxKey());
                } else {
                    newNode.addProperty("bindStxKey", "");
                }
                nodeImagePath = nodes.get(i).getImagePath();
                if (nodeImagePath != null) {
                    newNode.addProperty("bindImageUri", nodes.get(i).getImagePath());
                } else {
                    newNode.addProperty("bindImageUri", "");
                }
                nodeImagePath = nodes.get(i).getOffImagePath();
                if (nodeImagePath != null) {
                    newNode.addProperty("bindOffImageUri", nodes.get(i).getOffImagePath());
                } else {
                    newNode.addProperty("bindOffImageUri", "");
                }
                newNode.addProperty("transitionTime", nodes.get(i).getTransitionTime());
                newNode.addProperty("delayTime", nodes.get(i).getDelayTime());
                newNode.addProperty("color", nodes.get(i).getColor());

                // Fixed identity values written for every regular node; parseNodes does not read
                // them back.
                hex = "0038";
                newNode.addProperty("cid", hex);

                hex = "0100";
                newNode.addProperty("pid", hex);

                hex = "0000";
                newNode.addProperty("vid", hex);

                hex = "000A";
                newNode.addProperty("crpl", hex);

            }

            // Each of the four feature flags is 2 for the provisioner and 1 for a regular node.
            JsonObject features = new JsonObject();
            int fieldValue = 1;
            if (i == -1) {
                fieldValue = 2;
            }
            features.addProperty("friend", fieldValue);
            fieldValue = 1;
            if (i == -1) {
                fieldValue = 2;
            }
            features.addProperty("lowPower", fieldValue);
            fieldValue = 1;
            if (i == -1) {
                fieldValue = 2;
            }
            features.addProperty("proxy", fieldValue);
            fieldValue = 1;
            if (i == -1) {
                fieldValue = 2;
            }
            features.addProperty("relay", fieldValue);
            newNode.add("features", features);
            // A node's own TTL is used unless it is -1; otherwise 5. The provisioner uses the
            // outer defaultTtl the same way.
            fieldValue = 5;
            if (i >= 0) {
                node = nodes.get(i);
                if (node.getDefaultTtl() != -1) {
                    node = nodes.get(i);
                    fieldValue = node.getDefaultTtl();
                }
            } else if (defaultTtl != -1) {
                fieldValue = defaultTtl;
            }
            newNode.addProperty("defaultTTL", fieldValue);
            // networkTransmit is added only to regular nodes.
            if (i >= 0) {
                JsonObject networkTransmit = new JsonObject();
                fieldValue = 2;
                networkTransmit.addProperty("count", fieldValue);
                fieldValue = 1;
                networkTransmit.addProperty("interval", fieldValue);
                newNode.add("networkTransmit", networkTransmit);
            }
            JsonArray netKeys = new JsonArray();
            JsonObject netKey = new JsonObject();
            fieldValue = 0;
            netKey.addProperty("index", fieldValue);
            netKey.addProperty("updated", false);
            netKeys.add(netKey);
            newNode.add("netKeys", netKeys);
            JsonArray appKeys = new JsonArray();
            // add app key indexes 0..2 for the provisioner, only index 0 for other nodes
            int uu = 3;
            // Runs three times for the provisioner (indexes 0, 1, 2) but stops after index 0 for a
            // regular node.
            for (int k = 0; k < uu; k++) {
                JsonObject appKey = new JsonObject();
                appKey.addProperty("index", k);
                appKey.addProperty("updated", false);
                appKeys.add(appKey);
                if (i >= 0) {  // Regular node
                    break;
                }
            }
            newNode.add("appKeys", appKeys);
            JsonArray elements = new JsonArray();
            JsonObject element = new JsonObject();
            // The provisioner element is named "7777" with location "0000"; a node uses its
            // addressHex, which setType keeps as the 4-digit hex of its type, and parseNodes turns
            // that name back into the type.
            if (i == -1) {  // add provisioner node
                uuid = "7777";
            } else {
                uuid = nodes.get(i).getAddressHex();
            }
            element.addProperty("name", uuid);
            fieldValue = 0;
            element.addProperty("index", fieldValue);
            if (i == -1) {
                hex = "0000";
            } else {
                hex = nodes.get(i).getLocation();
            }
            element.addProperty("location", hex);
            JsonArray models = new JsonArray();
            // Add models
            for (int m = 0; m < 3; m++) {
                // Each model lists its model id, a bind array and a subscribe array; slots 1 and 2
                // bind app key index 0 while slot 0 binds none.
                JsonObject model = new JsonObject();
                model.addProperty("modelId", modelId[m]);

                // Add bind array for models that need it
                JsonArray bind = new JsonArray();
                if (m == 1 || m == 2) {
                    bind.add(0);
                }
                model.add("bind", bind);

                // Add subscriptions
                JsonArray subscriptions = new JsonArray();
                if (m == 2) { // Last specific model is the server one as it has the subscriptions
                    // Only reached for regular nodes, because the provisioner pass leaves the loop
                    // after slot 0 and never evaluates nodes.get(-1).
                    for (int s = 0; s < nodes.get(i).getSubscribeCount(); s++) {
                        String sub = String.format("%04X", nodes.get(i).getSubscribeAddresses().get(s));
                        subscriptions.add(sub);
                    }
                }
                model.add("subscribe", subscriptions);
                // Publish settings are written only for relay types, using the stored publish
                // address with fixed index, ttl, period, retransmit and credentials. addNode
                // leaves that address 0x0000, which exports as "0000".
                if (m == 2) {
                    if (nodes.get(i).isRelayType()) {
                        JsonObject publish = new JsonObject();
                        uuid = String.format("%04X", nodes.get(i).getPublishAddress());
                        publish.addProperty("address", uuid);
                        fieldValue = 0;
                        publish.addProperty("index", fieldValue);
                        fieldValue = 1;
                        publish.addProperty("ttl", fieldValue);
                        fieldValue = 0;
                        publish.addProperty("period", fieldValue);
                        JsonObject retransmit = new JsonObject();
                        fieldValue = 1;
                        retransmit.addProperty("count", fieldValue);
                        fieldValue = 1;
                        retransmit.addProperty("interval", fieldValue);
                        publish.add("retransmit", retransmit);
                        fieldValue = 0;
                        publish.addProperty("credentials", fieldValue);
                        model.add("publish", publish);
                    }
                }
                models.add(model);
                if (i == -1) { // provisioner node has only the first model
                    break;
                }
            }
            element.add("models", models);
            elements.add(element);
            newNode.add("elements", elements);
            newNode.addProperty("blacklisted", false);
            jsonNodes.add(newNode);
        }
        return jsonNodes;

    }

    /**
     * Writes a single provisioner with its name, UUID and three range lists, substituting a fixed
     * default range for any empty list; parseProvisioners reads back only the first entry.
     */
    public JsonArray buildProvisionersJson() {

        JsonArray provisioners = new JsonArray();
        JsonObject provisioner = new JsonObject();
        String hex;

        provisioner.addProperty("provisionerName", provisionerName);
        hex = provisionerUuid;
        provisioner.addProperty("UUID", hex);
        JsonArray rangeUnicast = new JsonArray();
        // An empty unicast list is exported as one range 0001 to 7FFF.
        if (unicastRanges.size() == 0) {
            JsonObject range = new JsonObject();
            hex = "0001";
            range.addProperty("lowAddress", hex);
            hex = "7FFF";
            range.addProperty("highAddress", hex);
            rangeUnicast.add(range);
        } else {
            for (int i = 0; i < unicastRanges.size(); i++) {
                JsonObject range = new JsonObject();
                hex = unicastRanges.get(i).getLow();
                range.addProperty("lowAddress", hex);
                hex = unicastRanges.get(i).getHigh();
                range.addProperty("highAddress", hex);
                rangeUnicast.add(range);
            }
        }
        provisioner.add("allocatedUnicastRange", rangeUnicast);
        JsonArray rangeGroup = new JsonArray();
        // An empty group list is exported as one range C000 to F000.
        if (groupRanges.size() == 0) {
            JsonObject range = new JsonObject();
            hex = "C000";
            range.addProperty("lowAddress", hex);
            hex = "F000";
            range.addProperty("highAddress", hex);
            rangeGroup.add(range);
        } else {
            for (int i = 0; i < groupRanges.size(); i++) {
                JsonObject range = new JsonObject();
                hex = groupRanges.get(i).getLow();
                range.addProperty("lowAddress", hex);
                hex = groupRanges.get(i).getHigh();
                range.addProperty("highAddress", hex);
                rangeGroup.add(range);
            }
        }
        provisioner.add("allocatedGroupRange", rangeGroup);
        JsonArray rangeScene = new JsonArray();
        // Scene ranges use firstScene and lastScene keys instead of lowAddress and highAddress.
        if (sceneRanges.size() == 0) {
            JsonObject range = new JsonObject();
            hex = "0001";
            range.addProperty("firstScene", hex);
            hex = "3333";
            range.addProperty("lastScene", hex);
            rangeScene.add(range);
        } else {
            for (int i = 0; i < sceneRanges.size(); i++) {
                JsonObject range = new JsonObject();
                hex = sceneRanges.get(i).getLow();
                range.addProperty("firstScene", hex);
                hex = sceneRanges.get(i).getHigh();
                range.addProperty("lastScene", hex);
                rangeScene.add(range);
            }
        }
        provisioner.add("allocatedSceneRange", rangeScene);
        provisioners.add(provisioner);
        return provisioners;
    }

    public void setId(String g) {
        this.id = g;
    }

    public void setMeshName(String meshName) {
        this.meshName = meshName;
    }

    public void setMeshUuid(String meshUuid) {
        this.meshUuid = meshUuid;
    }

    public void setSchema(String schema) {
        this.schemaUri = schema;
    }

    /**
     * Parses text with a numeric zone offset such as "+0000" into epoch milliseconds. Any parse
     * failure, including a null result, prints the stack trace and stores 0.
     */
    public void setTimestamp(String timestamp) {
        // The pattern has no explicit locale, so parsing uses the device default locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date d = df.parse(timestamp);
            this.timestamp = Objects.requireNonNull(d).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            this.timestamp = 0L;
        }
    }

    /**
     * Version must be non-null, since equals is called on it. Only the exact text "1.0" turns on
     * legacy mode, and any later call recomputes the flag.
     */
    public void setVersion(String version) {
        this.version = version;
        legacyVersion = version.equals("1.0");
    }

    // Export to defined format mesh.json
    public void exportTo(OutputStream target) {

        // A legacy document is rewritten as version "2.0". This also clears legacyVersion, so
        // later Node.setType calls stop masking types.
        if (legacyVersion) {
            setVersion("2.0");
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("$schema", getSchema());
        obj.addProperty("id", getId());
        obj.addProperty("version", getVersion());
        obj.addProperty("meshUUID", getMeshUuid());
        obj.addProperty("meshName", getMeshName());
        obj.addProperty("timestamp", HexCodec.formatTimestamp(getTimestamp()));
        obj.add("netKeys", buildNetKeyJson());
        obj.add("appKeys", buildAppKeysJson());
        obj.add("provisioners", buildProvisionersJson());
        obj.add("nodes", buildNodesJson());
        // The groups key is omitted when there are no groups; parseGroups returns early on a null
        // array to accept such a file.
        if (groups.size() != 0) {
            obj.add("groups", buildGroupsJson());
        }
        try {
            // Uses the platform default charset, while importFrom decodes UTF-8. Closing the
            // writer also closes the caller's stream, and an IOException is only printed, so the
            // caller gets no failure signal.
            Writer w = new BufferedWriter(new OutputStreamWriter(target));
            w.write(obj.toString());
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets identity, ranges, nodes and groups on every call. isRestore keeps the current mesh
     * name. generateKeys controls whether the network key, three app keys and pendingNodes are
     * replaced. With generateKeys false, networkKey must already be set, because the network id is
     * derived from it at the end either way.
     */
    public void initialize(boolean isRestore, boolean generateKeys) {
        provisionerName = "STX Mesh Provisioner";

        if (!isRestore) {
            // Reads a string resource through the static activity instance, so a new (non-restore)
            // initialize needs that activity to exist.
            meshName = ModenConfigActivity.activeInstance.getString(R.string.mesh_network_name);
        }

        schemaUri = "http://json-schema.org/draft-04/schema#";
        version = "1.0";
        id = "TBD";
        // Both UUIDs are new random values on every call, including a restore.
        meshUuid = generateUuid();
        provisionerUuid = generateUuid();
        deviceKey = HexCodec.bytesToHex(HexCodec.generateKey()).toUpperCase(Locale.US);
        unicastRanges = new ArrayList<>();
        groupRanges = new ArrayList<>();
        sceneRanges = new ArrayList<>();
        timestamp = System.currentTimeMillis();
        unicastAddress = "7777";
        defaultTtl = -1;
        nodes = new ArrayList<>();
        groups = new ArrayList<>();

        // Three app keys are created here, matching the three app key indexes the provisioner
        // entry lists in buildNodesJson.
        if (generateKeys) {
            networkKey = HexCodec.generateKey();
            appKeys = new ArrayList<>();
            for (int ii = 0; ii < 3; ii++) {
                appKeys.add(HexCodec.generateKey());
            }
            pendingNodes = new ArrayList<>();
        }

        // Derived after the key block so it uses either the freshly generated key or the one kept
        // from before.
        networkIdHex = CodecUtil.bytesToHex(BytesUtil.deriveNetworkId(networkKey), false);
    }

    /**
     * Returns null once there are 20 groups. Otherwise it takes the lowest free address in the
     * series 0xC000, 0xC100, 0xC200 and so on, names the group after its slot number and gives it
     * on/off default images. The new group is appended and returned.
     */
    @SuppressLint("DefaultLocale")
    public Group createGroup() {

        int existingGroupCount, groupIndex, assignedAddress, orderVal;
        Group addedGroup;
        boolean isAssigned;
        String strGroupName, strImagePath;
        existingGroupCount = getGroups().size();

        // group address should not be same with exist
        if (existingGroupCount == 20) {
            // The cap of 20 also matches the room for 20 subscription addresses left in the
            // 156-byte record from toProvisioningBytes.
            return null;
        }

        addedGroup = newGroup();
        // groupIndex counts the slots tried, so with groups at C000 and C100 the loop stops at
        // C200 with groupIndex 3 and the name ends in "03".
        assignedAddress = 0xc000;  // init value for a new group address
        groupIndex = 1;
        // With at most 20 groups the scan stops by 0xD300, well below this bound.
        while (assignedAddress < 0xFEFF) {
            isAssigned = false;
            for (int ii = 0; ii < getGroups().size(); ii++) {
                if (getGroups().get(ii).getAddress() == assignedAddress) {
                    isAssigned = true;
                    break;
                }
            }
            if (!isAssigned) {
                break;
            }
            assignedAddress += 0x100; // add subnet
            groupIndex++;
        }
        // Picks the image number from the existing count. Java's % keeps the sign, so a count of 0
        // gives (-1 % 4) + 1 = 0 and "000.jpg"; counts 1 to 4 give 1 to 4, and a count of 5 wraps
        // back to 1.
        orderVal = (((existingGroupCount - 1) % 4) + 1);

        // Set default group name
        strGroupName = ModenConfigActivity.activeInstance.getString(R.string.new_group_name) + String.format("%02d", groupIndex);
        addedGroup.setName(strGroupName);

        // create default new group image path
        strImagePath = String.format("%03d.jpg", orderVal);
        // The on-image URI is stored both as a Uri and as its string path; only the path form is
        // exported by buildGroupsJson.
        Uri newGroupImageUri = HexCodec.getFileUri(ModenConfigActivity.activeInstance, strImagePath, false);

        // Set default group images (on/off)
        addedGroup.setImageUri(newGroupImageUri);
        addedGroup.setImagePath(newGroupImageUri.toString());

        // Adding off state for group
        strImagePath = String.format("%03d_off.jpg", orderVal);
        newGroupImageUri = HexCodec.getFileUri(ModenConfigActivity.activeInstance, strImagePath, false);
        addedGroup.setOffImagePath(newGroupImageUri.toString());

        // Set group address
        addedGroup.setAddress(assignedAddress);

        // Appended after any broadcast group that addGroup placed at index 0.
        groups.add(addedGroup);
        return addedGroup;
    }

    /**
     * Gives the node the lowest unicast address from 0x0001 that no existing node uses. For
     * example, with nodes at 1, 2 and 4 it picks 3. It then subscribes the node to the group at
     * groupIndex (a valid index into groups is required) and appends it to nodes.
     */
    public void addNode(Node newNode, int groupIndex) {

        int startAddr = 0x0001;
        boolean isUsed = false;
        Group selectedGroup;
        int elementCount;
        String strSubAddr;

        // Quadratic scan over all nodes for each candidate; if every address below 0x7FFF were
        // taken, startAddr would end at 0x7FFF.
        while (startAddr < 0x7FFF) {
            isUsed = false;
            for (int i = 0; i < getNodes().size(); i++) {
                if (getNodes().get(i).getAddress() == startAddr) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed) {
                break;
            }
            startAddr++;
        }
        // The current size is the end of the list, so the insert below is an append.
        elementCount = getNodes().size();
        newNode.setAddress((short) startAddr);
        // A broadcast group (0xFFFF) is not added as a subscription; other groups are stored as
        // parsed hex, and duplicates are ignored by addSubscribeAddressHex.
        selectedGroup = groups.get(groupIndex);
        // By default, subscribe it to the currently selected group
        if (selectedGroup.getAddress() != 0xFFFF) {
            strSubAddr = String.format("%04X", selectedGroup.getAddress());
            newNode.addSubscribeAddressHex(strSubAddr);
        }

        // Publish address is cleared by default
        newNode.setPublishAddress((short) 0x0000);

        // Only nodes is changed; pendingNodes is left as it was.
        getNodes().add(elementCount, newNode);

    }

    public void addPendingNode(Node newNode) {
        pendingNodes.add(newNode);
    }

    public Node newNode() {
        return new Node();
    }

    /**
     * Replaces all app keys with the decoded "key" values in file order, ignoring the other
     * fields. appKeys must already exist, which initialize with generateKeys true ensures.
     */
    public void parseAppKeys(JsonArray jsonAppKeys) {
        if (appKeys.size() != 0) {
            appKeys.clear();
        }
        for (int a = 0; a < jsonAppKeys.size(); a++) {
            JsonObject appKey = jsonAppKeys.get(a).getAsJsonObject();
            String key = appKey.get("key").getAsString();
            byte[] baKey = HexCodec.hexToBytes(key);
            appKeys.add(baKey);
        }
    }

    /**
     * Refills groups from JSON by position. A null array leaves the current groups untouched.
     * Optional fields missing from an entry keep the Group defaults (stxKey "00", empty paths,
     * color 0xFFFEFF, zero times).
     */
    public void parseGroups(JsonArray jsonGroups) {
        String hexGroupAddress;
        int groupCount;

        // Check for JSON compatibility problem
        if(jsonGroups == null){
            return;
        }

        groupCount = jsonGroups.size();
        // The list is cleared only when its size differs from the file's; with equal sizes each
        // slot is overwritten in place below, so existing Group objects are replaced rather than
        // updated.
        if ((groups.size() != 0) && groups.size() != groupCount) {
            groups.clear();
        }

        for (int i = 0; i < jsonGroups.size(); i++) {

            JsonObject jsonGroup = jsonGroups.get(i).getAsJsonObject();
            Group group = new Group();

            group.setName(jsonGroup.get("name").getAsString());

            // Load the group address from its hex text
            hexGroupAddress = jsonGroup.get("address").getAsString();
            // Hex such as "C000" becomes 0xC000; text that is not hex throws
            // NumberFormatException, which importFrom catches as a failed import.
            group.setAddressHex(hexGroupAddress);

            if(jsonGroup.has("bindStxKey")){
                group.setStxKey(jsonGroup.get("bindStxKey").getAsString());
            }

            if(jsonGroup.has("bindImageUri")){
                group.setImagePath(jsonGroup.get("bindImageUri").getAsString());
            }

            if(jsonGroup.has("bindOffImageUri")){
                group.setOffImagePath(jsonGroup.get("bindOffImageUri").getAsString());
            }

            if(jsonGroup.has("transitionTime")){
                group.setTransitionTime(jsonGroup.get("transitionTime").getAsInt());
            }

            if(jsonGroup.has("delayTime")){
                group.setDelayTime(jsonGroup.get("delayTime").getAsInt());
            }

            if(jsonGroup.has("color")){
                group.setColor(jsonGroup.get("color").getAsInt());
            }

            // Insert or add to array list
            if(i < groups.size()){
                // i stays within the list when sizes matched and beyond it after a clear, so
                // either set or add keeps file order.
                groups.set(i, group);
            }else{
                groups.add(group);
            }

        }
    }

    /**
     * Takes only the first network key; an empty array throws, which importFrom turns into a false
     * result.
     */
    public void parseNetKeys(JsonArray jsonNetKeys) {

        JsonObject netKey = jsonNetKeys.get(0).getAsJsonObject();
        String key = netKey.get("key").getAsString();
        networkKey = HexCodec.hexToBytes(key);
        networkIdHex = CodecUtil.bytesToHex(BytesUtil.deriveNetworkId(networkKey), false);
    }

    /**
     * Skips the provisioner entry, updating the provisioner fields from it, and rebuilds every
     * other entry as a Node stored by position. It reads type, subscriptions and publish address
     * from the shape written by buildNodesJson. importFrom calls parseProvisioners first, so
     * provisionerName and provisionerUuid already come from the same file.
     */
    public void parseNodes(JsonArray jsonNodes) {
        int meshNodeCount, nodePosition, inputAddress;
        String strUnicastAddress, strUuid;

        nodePosition = 0;
        meshNodeCount = jsonNodes.size();
        // The file's node list includes the provisioner entry, so for instance five JSON entries
        // match four existing nodes and are overwritten in place without clearing.
        if ((nodes.size() != 0) && nodes.size() != meshNodeCount - 1) {
            nodes.clear();
        }

        for (int i = 0; i < jsonNodes.size(); i++) {
            JsonObject jsonNode = jsonNodes.get(i).getAsJsonObject();
            // Holds the entry's name at this point, even though the variable is reused for UUID
            // and device key later.
            strUuid = jsonNode.get("name").getAsString();

            // Check if it's the provisioner node on this mesh
            if (strUuid.equals(provisionerName)
                    || jsonNode.get("UUID").getAsString().equals(provisionerUuid)
                    || jsonNodes.size() == 1) {
                // A document with only one node entry treats that entry as the provisioner,
                // whatever its name or UUID.
                provisionerUuid = jsonNode.get("UUID").getAsString();
                deviceKey = jsonNode.get("deviceKey").getAsString();

                strUnicastAddress = jsonNode.get("unicastAddress").getAsString();
                inputAddress = Integer.parseInt(strUnicastAddress, 16);
                // Addresses below 0x5000 are replaced: "0001" parses to 1 and becomes "7777",
                // while "7777" itself is kept as the original text.
                if (inputAddress < 0x5000) { // Check for accepted values range
                    strUnicastAddress = "7777";
                }
                unicastAddress = strUnicastAddress;
                continue;
            }

            // A new Node starts with a random device key and UUID; both are overwritten from the
            // file below.
            Node node = newNode();

            // Prepare details to build the node's info
            strUuid = jsonNode.get("UUID").getAsString();
            node.setUuid(strUuid);
            node.setName(jsonNode.get("name").getAsString());

            strUuid = jsonNode.get("deviceKey").getAsString();
            node.setDeviceKey(HexCodec.hexToBytes(strUuid));

            strUnicastAddress = jsonNode.get("unicastAddress").getAsString();
            // Normalized before conversion, so the stored short matches what buildNodesJson
            // formats with %04X on export.
            strUnicastAddress = HexCodec.normalizeHex(strUnicastAddress);
            node.setAddress(HexCodec.hexToShort(strUnicastAddress));
            // defaultTTL is required here; a missing key throws and aborts the import.
            node.setDefaultTtl(jsonNode.get("defaultTTL").getAsInt());

            if(jsonNode.has("bindStxKey")){
                node.setStxKey(jsonNode.get("bindStxKey").getAsString());
            }

            if(jsonNode.has("bindImageUri")){
                node.setImagePath(jsonNode.get("bindImageUri").getAsString());
            }

            if(jsonNode.has("bindOffImageUri")){
                node.setOffImagePath(jsonNode.get("bindOffImageUri").getAsString());
            }

            if(jsonNode.has("transitionTime")){
                node.setTransitionTime(jsonNode.get("transitionTime").getAsInt());
            }

            if(jsonNode.has("delayTime")){
                node.setDelayTime(jsonNode.get("delayTime").getAsInt());
            }

            if(jsonNode.has("color")){
                node.setColor(jsonNode.get("color").getAsInt());
            }

            // Get data for the elements array
            JsonArray elements = jsonNode.get("elements").getAsJsonArray();
            JsonObject element = elements.get(0).getAsJsonObject();

            // setAddressHex parses the name as the type and reformats addressHex, so "2" becomes
            // type 2 with addressHex "0002". In legacy mode "0082" also becomes type 2.
            node.setAddressHex(element.get("name").getAsString());
            node.setLocation(element.get("location").getAsString());

            // Get data for the models array
            JsonArray models = element.getAsJsonArray("models");
            // Requires at least three models and reads the third, where buildNodesJson stores
            // subscriptions and publish data.
            JsonObject model = models.get(2).getAsJsonObject();

            // Re-reads the normalized addressHex; the provisioner's element name "7777" maps to
            // type 1 instead of 0x7777.
            int shortAddr = Integer.parseInt(node.getAddressHex(), 16);
            if (shortAddr == 0x7777) {
                shortAddr = 0x0001;
            }

            node.setType(shortAddr);

            JsonArray subscribe;
            subscribe = model.getAsJsonArray("subscribe");
            // Empty strings are skipped and repeated addresses are ignored by
            // addSubscribeAddressHex.
            for (int s = 0; s < subscribe.size(); s++) {
                String addrHex = subscribe.get(s).getAsString();
                if (addrHex.length() != 0) {
                    node.addSubscribeAddressHex(subscribe.get(s).getAsString());
                }
            }

            JsonElement publish = model.get("publish");
            if (publish != null) {
                JsonObject pub = publish.getAsJsonObject();
                String strPublishAddress = pub.get("address").getAsString();
                node.setPublishAddressHex(strPublishAddress);
            }

            // nodePosition counts only non-provisioner entries, so the provisioner's position in
            // the file does not leave a gap in the list.
            if(nodePosition < nodes.size()){
                nodes.set(nodePosition, node);
            }else{
                nodes.add(node);
            }
            
            nodePosition++;
        }
    }

    /**
     * Reads only the first provisioner. Group and scene ranges are copied as given. Each unicast
     * entry is stored as a fixed 0001 to 7FFF range: the lowAddress read from the file is replaced
     * before the range is added.
     */
    public void parseProvisioners(JsonArray jsonProvisioners) {

        JsonObject provisioner = jsonProvisioners.get(0).getAsJsonObject();

        provisionerName = provisioner.get("provisionerName").getAsString();
        provisionerUuid = provisioner.get("UUID").getAsString();

        JsonArray ranges;
        JsonObject obj;

        // Each of the three range keys must be present; a missing one throws and importFrom
        // returns false.
        ranges = provisioner.get("allocatedUnicastRange").getAsJsonArray();
        unicastRanges.clear();
        for (int i = 0; i < ranges.size(); i++) {
            Range range = new Range();
            obj = ranges.get(i).getAsJsonObject();
            String unicastRange = obj.get("lowAddress").getAsString();
            range.setLow(unicastRange);
            range.setLow("0001");
            range.setHigh("7FFF");
            unicastRanges.add(range);
        }

        ranges = provisioner.get("allocatedGroupRange").getAsJsonArray();
        groupRanges.clear();
        for (int i = 0; i < ranges.size(); i++) {
            Range range = new Range();
            obj = ranges.get(i).getAsJsonObject();
            range.setLow(obj.get("lowAddress").getAsString());
            range.setHigh(obj.get("highAddress").getAsString());
            groupRanges.add(range);
        }

        ranges = provisioner.get("allocatedSceneRange").getAsJsonArray();
        sceneRanges.clear();
        for (int i = 0; i < ranges.size(); i++) {
            Range range = new Range();
            obj = ranges.get(i).getAsJsonObject();
            range.setLow(obj.get("firstScene").getAsString());
            range.setHigh(obj.get("lastScene").getAsString());
            sceneRanges.add(range);
        }
    }

    // Parse mesh.json format
    public boolean importFrom(InputStream source) {
        String jsonData;

        try {
            // Reads the whole stream into memory and closes it; any failure here returns false
            // before state is touched.
            byte[] bytes = FileUtils.readAll(source, Integer.MAX_VALUE);
            source.close();

            jsonData = new String(bytes, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // The parse steps below change fields as they go, so a failure partway through returns
            // false with the earlier fields already replaced.
            JsonObject element = JsonParser.parseString(jsonData).getAsJsonObject();
            /*
                Import the mesh info
             */

            setSchema(element.get("$schema").getAsString());
            // setVersion must run before parseNodes so a "1.0" file turns on the type masking that
            // Node.setType applies while nodes are loaded.
            setId(element.get("id").getAsString());
            setVersion(element.get("version").getAsString());
            setMeshUuid(element.get("meshUUID").getAsString());
            setMeshName(element.get("meshName").getAsString());
            setTimestamp(element.get("timestamp").getAsString());
            parseNetKeys(element.getAsJsonArray("netKeys"));
            parseAppKeys(element.getAsJsonArray("appKeys"));
            // Provisioner name and UUID are loaded before nodes so parseNodes can tell the
            // provisioner entry apart from the real nodes.
            parseProvisioners(element.getAsJsonArray("provisioners"));
            // groups may be absent, which parseGroups accepts; the other arrays are required.
            parseNodes(element.getAsJsonArray("nodes"));
            parseGroups(element.getAsJsonArray("groups"));

            return true;

        } catch (Exception e) {
            // Covers missing keys, wrong JSON types and bad hex numbers alike; all of them end as
            // a false result.
            e.printStackTrace();
        }

        return false;
    }

    public List<byte[]> getAppKeys() {
        return appKeys;
    }

    public String getId() {
        return id;
    }

    public String getMeshName() {
        return meshName;
    }

    public String getMeshUuid() {
        return meshUuid;
    }

    public byte[] getNetworkKey() {
        return networkKey;
    }

    public Group newGroup() {
        return new Group();
    }

    public String getNetworkIdHex() {
        return networkIdHex;
    }

    public ArrayList<Node> getNodes() {
        return nodes;
    }

    /**
     * Returns a new list. Address 0xFFFF matches every node, whether or not it holds that
     * subscription.
     */
    public List<Node> getNodesSubscribedTo(int addr) {
        List<Node> nodeList = new ArrayList<>();

        for (Node e : getNodes()) {
            if (e.getSubscribeAddresses().contains(addr) || addr == 0xFFFF) {
                nodeList.add(e);
            }
        }

        return nodeList;
    }

    /**
     * The count starts at 1, so two matching nodes give 3 and no match gives 1.
     */
    public int countNodesOfType(int type) {
        int matches = 1;

        for (Node e : getNodes()) {
            if (e.getType() == type) {
                matches++;
            }
        }

        return matches;
    }

    public String getSchema() {
        return schemaUri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Per-node state: identity, keys, addresses, subscriptions and display settings. Being an
     * inner class, it reads the enclosing config's legacyVersion whenever setType runs.
     */
    public class Node {

        /**
         * The current subscription list and a copy taken by snapshotSubscriptions, used to tell
         * whether subscriptions were edited since then.
         */
        private final List<Integer> subscribeAddresses = new ArrayList<>();
        private final List<Integer> subscribedSnapshot = new ArrayList<>();
        /**
         * Each new node gets its own random device key and UUID until the parser or a caller
         * overwrites them.
         */
        private byte[] deviceKey = HexCodec.generateKey();
        private String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        private String location = "0001";
        private int defaultTtl = -1;  // -1 means not set
        private short address, publishAddress;
        /**
         * Starts as 29 zero bytes; setName replaces the array with the name's full encoding.
         */
        private byte[] nameBytes = new byte[29];
        private String addressHex = "00";
        private String stxKey = "00";
        private String imagePath = "";
        private String offImagePath = "";
        private int color = 0xffffff;  // Default color setting
        private int type = 0;
        private Uri imageUri;
        private int transitionTime = 0xf0;
        private int delayTime = 0;
        private boolean blacklisted = false;
        private boolean defaultImage;

        Node() {
        }

        public boolean isBlacklisted() {
            return blacklisted;
        }

        /**
         * The Integer cast selects List.remove(Object), which removes the value; an int argument
         * would remove by index instead.
         */
        public void removeSubscribeAddress(int addr) {
            subscribeAddresses.remove((Integer) addr);
        }

        /**
         * Types 4 and 7 get fixed colors; any other type keeps its current color.
         */
        public void setDefaultColorForType() {
            switch (getType()) {
                case 4:
                    color = 0xffffff;
                    break;
                case 7:
                    color = 0x6400C8;
            }
        }

        /**
         * Sets defaultImage when the last path segment starts with "default_". A null path throws
         * inside the try and leaves defaultImage false.
         */
        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
            try {
                String[] parts = imagePath.split("/");
                defaultImage = parts[parts.length - 1].startsWith("default_");
            } catch (Exception ignored) {
                defaultImage = false;
            }
        }

        public void setOffImagePath (String offImagePath){
            this.offImagePath = offImagePath;
            try {
                String[] parts = offImagePath.split("/");
                parts[parts.length - 1].startsWith("default");
            } catch (Exception ignored) {
            }
        }

        public void setStxKey(String stxKey){
            this.stxKey = stxKey;
        }

        public void setColor(int color){
            this.color = color;
        }

        public void setDefaultTtl (int defaultTtlValue){
            defaultTtl = defaultTtlValue;
        }

        public void setDelayTime (int delayTime){
            this.delayTime = delayTime;
        }

        public void setDeviceKey(byte[] deviceKey) {
            this.deviceKey = deviceKey;
        }

        /**
         * Parses the hex text as the type; setType then rewrites addressHex as the 4-digit form of
         * the stored type, so "7" is kept as "0007".
         */
        public void setAddressHex(String strAddressHex) {
            addressHex = strAddressHex;
            setType(Integer.parseInt(strAddressHex, 16));
        }

        public void setLocation(String location) {
            this.location = location;
        }

        /**
         * After this call, nameBytes holds the name's full encoding in the platform default
         * charset, so its length follows the name. The 29-byte limit applies only when
         * toProvisioningBytes copies it.
         */
        public void setName(String strNodeName) {
            Arrays.fill(nameBytes, (byte)0);
            byte[] incomingName = strNodeName.getBytes();
            int minCount = Math.min(incomingName.length, 29);

            nameBytes = strNodeName.getBytes();
            System.arraycopy(incomingName, 0, nameBytes, 0, minCount);
        }

        public void setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            try {
                String[] parts = imageUri.toString().split("/");
                defaultImage = parts[parts.length - 1].startsWith("default_");
            } catch (Exception ignored) {
                defaultImage = false;
            }
        }

        public void setBlacklisted(boolean isBlacklisted){
            this.blacklisted = isBlacklisted;
        }

        /**
         * Parses as int and narrows to short: "C000" is 49152, stored as -16384, and
         * getPublishAddressHex prints it back as "C000".
         */
        public void setPublishAddressHex(String publishAddressHex) {
            int shortPublishAddr = Integer.parseInt(publishAddressHex, 16);
            publishAddress = (short) shortPublishAddr;
        }

        public void setPublishAddress(short publishAddress) {
            this.publishAddress = publishAddress;
        }

        /**
         * In legacy mode only the low 7 bits are kept, so 0x85 becomes 5. addressHex always
         * follows the stored type, for example "0005".
         */
        public void setType(int type) {
            this.type = legacyVersion ? type & 0x7F : type;
            this.addressHex = String.format("%04X", this.type);
        }

        public void setTransitionTime(int transitionTime){
            this.transitionTime = transitionTime;
        }

        public void setAddress(short address) {
            this.address = address;
        }

        public void setUuid(String strUuid) {
            uuid = strUuid;
        }

        /**
         * Packs, in order: unicast address, 16-byte network key, each app key, device key, 29 name
         * bytes, one type byte, publish address, then a 2-byte count and that many 2-byte
         * subscription addresses. With 16-byte keys, three app keys and 2-byte address fields, the
         * app keys sit at 18, 34 and 50. The device key then takes 66 to 81, the name 82 to 110,
         * the type 111, publish 112 to 113 and the count 114 to 115, leaving 40 bytes for 20
         * addresses from 116.
         */
        public byte[] toProvisioningBytes(MeshConfig config, boolean legacyProxy) {
            byte[] provisionBytes = new byte[156];
            Arrays.fill(provisionBytes, (byte) 0);

            // Unicast address
            byte[] address16 = HexCodec.shortToBytes(address);
            System.arraycopy(address16, 0, provisionBytes, 0, address16.length);

            // Network key
            System.arraycopy(config.getNetworkKey(), 0, provisionBytes, 2, 16);
            // App key slots start right after the 2-byte address and 16-byte network key.
            int currentOffset = 18;

            // App keys
            for (int i = 0; i < config.getAppKeys().size(); i++) {
                // Copies deviceKey.length bytes from each app key but advances by 16, so the
                // layout assumes 16-byte keys.
                System.arraycopy(config.getAppKeys().get(i), 0, provisionBytes, currentOffset, deviceKey.length);
                currentOffset += 16;
            }

            // Device key
            System.arraycopy(deviceKey, 0, provisionBytes, currentOffset, deviceKey.length);
            currentOffset += deviceKey.length;

            // Name
            System.arraycopy(nameBytes, 0, provisionBytes, currentOffset, Math.min(nameBytes.length, 29));
            currentOffset += 29;

            // Type
            if (legacyProxy) {
                // legacyProxy sets the high bit on the type byte; type 2 is written as 0x82.
                provisionBytes[currentOffset] = (byte) ((type & 0xFF) | 0x80);
                currentOffset += 1;
            } else {
                provisionBytes[currentOffset] = (byte) (type & 0xFF);
                currentOffset += 1;
            }

            // Publish address
            address16 = HexCodec.shortToBytes(publishAddress);
            System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
            currentOffset += address16.length;

            // Subscribe addresses
            if ((type & 0xFF) == 2) {
                // Type 2 lists every group address in the config, including a broadcast group if
                // one exists; more than 20 entries would run past the 156-byte buffer.
                address16 = HexCodec.shortToBytes((short) config.getGroups().size());
                System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                currentOffset += address16.length;

                for (int i = 0; i < config.getGroups().size(); i++) {
                    address16 = HexCodec.shortToBytes((short) config.getGroups().get(i).getAddress());
                    System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                    currentOffset += 2;
                }
            } else if ((type & 0xFF) == 3) {
                // Type 3 always gets 20 fixed addresses, 0xC000 to 0xD300 in steps of 0x100,
                // regardless of which groups exist.
                address16 = HexCodec.shortToBytes((short) 20);
                System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                currentOffset += address16.length;

                int addressValue = 0xC000;
                for (int i = 0; i < 20; i++) {
                    address16 = HexCodec.shortToBytes((short) addressValue);
                    System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                    addressValue += 0x100;
                    currentOffset += 2;
                }
            } else {
                // Other types carry their own subscriptions, in the order they were added.
                address16 = HexCodec.shortToBytes(getSubscribeCount());
                System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                currentOffset += address16.length;

                for (int i = 0; i < getSubscribeCount(); i++) {
                    address16 = HexCodec.shortToBytes((short) subscribeAddresses.get(i).intValue());
                    System.arraycopy(address16, 0, provisionBytes, currentOffset, address16.length);
                    currentOffset += 2;
                }
            }

            return provisionBytes;
        }

        /**
         * Ignores an address that is already present, so the list holds each address once.
         */
        public void addSubscribeAddress(int address) {
            if (subscribeAddresses.contains(address)) {
                return;
            }

            subscribeAddresses.add(address);
        }

        /**
         * Parses hex text such as "C000" to 0xC000 and stores it only if not already present; text
         * that is not hex throws NumberFormatException.
         */
        public void addSubscribeAddressHex(String addressHex) {
            int shortNodeAddr = Integer.parseInt(addressHex, 16);
            if (subscribeAddresses.contains(shortNodeAddr)) {  // Use short node addr
                return;
            }

            subscribeAddresses.add(shortNodeAddr);
        }

        /**
         * Records the current subscriptions as the baseline for hasSubscriptionChanged.
         */
        public void snapshotSubscriptions() {
            subscribedSnapshot.clear();
            subscribedSnapshot.addAll(subscribeAddresses);
        }

        public boolean isSubscribed(int groupAddr) {
            return subscribeAddresses.contains(groupAddr);
        }

        /**
         * Compares the baseline with the current list through HexCodec.compareLists; without an
         * earlier snapshotSubscriptions call the baseline is empty.
         */
        public boolean hasSubscriptionChanged() {
            return HexCodec.compareLists(subscribedSnapshot, subscribeAddresses);
        }

        public String getImagePath(){
            return this.imagePath;
        }

        public String getOffImagePath(){
            return this.offImagePath;
        }

        public String getStxKey(){
            return this.stxKey;
        }

        public int getColor(){
            return this.color;
        }

        public int getDefaultTtl (){
            return this.defaultTtl;
        }

        public int getDelayTime (){
            return this.delayTime;
        }

        public byte[] getDeviceKey() {
            return deviceKey;
        }

        public String getAddressHex() {
            return addressHex;
        }

        public String getLocation() {
            return location;
        }

        /**
         * Decodes every byte, so a node whose name was never set returns 29 NUL characters.
         */
        public String getName() {
            try {
                return new String(nameBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                return "Error";
            }
        }

        public Uri getImageUri(){
            return imageUri;
        }

        public short getPublishAddress() {
            return publishAddress;
        }

        /**
         * %X on a short prints its unsigned 16-bit value, so a negative stored address still
         * prints as four hex digits.
         */
        public String getPublishAddressHex() {
            return String.format("%04X", publishAddress);
        }

        public int getType() {
            return type;
        }

        public List<Integer> getSubscribeAddresses() {
            return subscribeAddresses;
        }

        public short getSubscribeCount() {
            return (short) subscribeAddresses.size();
        }

        public int getTransitionTime(){
            return transitionTime;
        }

        public short getAddress() {
            return address;
        }

        public String getUuid() {
            return uuid;
        }

        public boolean isDefaultImage() {
            return defaultImage;
        }

        /**
         * Types 1 to 3 are relay types; buildNodesJson gives them model "1001" and a publish
         * block.
         */
        public boolean isRelayType() {
            return this.type >= 1 && this.type <= 3;
        }

    }

    /**
     * Group data shared by export, import, group creation and provisioning. The address is the
     * value matched against node subscriptions, and 0xFFFF stands for the broadcast group.
     */
    public static class Group {
        private String name;
        private String stxKey = "00";
        private String imagePath = "";
        private String offImagePath = "";
        private Uri imageUri;
        private int address;
        private int extraValue;
        private int transitionTime;
        private int delayTime;
        /**
         * Default color used when a parsed group has no color field.
         */
        private int color = 0xFFFEFF;
        /**
         * Public flag with no meaning of its own here; none of MeshConfig's methods read or write
         * it.
         */
        public boolean selected = false;

        public int getAddress() {
            return address;
        }

        public String getImagePath(){
            return imagePath;
        }

        public String getOffImagePath(){
            return offImagePath;
        }

        public String getStxKey(){
            return stxKey;
        }

        public int getColor(){
            return color;
        }

        public int getDelayTime(){
            return delayTime;
        }

        public String getName() {
            return name;
        }

        public int getExtraValue() {
            return extraValue;
        }

        public Uri getImageUri(){
            return imageUri;
        }

        public int getTransitionTime(){
            return transitionTime;
        }

        public void setAddress(int address) {
            this.address = address;
        }

        /**
         * The "0000" prefix does not change the value, so "C000" still parses to 0xC000.
         */
        public void setAddressHex(String strAddressHex) {
            this.address = Integer.parseInt("0000" + strAddressHex, 16);
        }

        public void setImagePath(String path){
            imagePath = path;
        }

        public void setOffImagePath (String offPath){
            offImagePath = offPath;
        }

        public void setStxKey(String key){
            stxKey = key;
        }

        public void setColor(int color){
            this.color = color;
        }

        public void setDelayTime(int timeDelay){
            delayTime = timeDelay;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setExtraValue(int value) {
            this.extraValue = value;
        }

        public void setImageUri(Uri path){
            imageUri = path;
        }

        public void setTransitionTime(int time){
            transitionTime = time;
        }

    }

    /**
     * Bounds kept as hex text and written to JSON unchanged; nothing checks that low is at most
     * high.
     */
    public static class Range {

        private String high;
        private String low;

        public String getHigh() {
            return high;
        }

        public String getLow() {
            return low;
        }

        public void setHigh(String high) {
            this.high = high;
        }

        public void setLow(String low) {
            this.low = low;
        }
    }
}
