/*
 * Holds one provisioned node's record in memory. It covers the node's identity (uuid, unicast
 * address, device key), configuration values, the app's display and binding settings, and its key,
 * element and feature data. Scalar values are plain fields with setters. The key lists and element
 * map are created once and handed out live, so callers change them in place. Boxed fields stay
 * null until set, while primitives start at 0 or false.
 */
package tw.com.jalvibex.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tw.com.jalvibex.meshprovisioner.NodeFeatures;
import tw.com.jalvibex.meshprovisioner.utils.RelaySettings;
import tw.com.jalvibex.meshprovisioner.utils.TransmitSettings;

/** A provisioned node of the network, as stored in mesh.json and the `nodes` table. */
public class ProvisionedMeshNode {

    /**
     * Stamped with the wall-clock time when the object is built, so each node has a timestamp even
     * if nothing sets one later.
     */
    public long mTimeStampInMillis = System.currentTimeMillis();
    private String nodeName;
    /**
     * Boxed so that a TTL that has never been set stays null instead of reading as 0.
     */
    private Integer ttl;
    private boolean blackListed;
    private Boolean secureNetworkBeaconSupported;
    /**
     * Strings start empty rather than null, so these getters return "" until a binding is set.
     */
    private String bindStxKey = "";
    private String bindImageUri = "";
    private String bindOffImageUri = "";
    private int transitionTime;
    private int delayTime;
    private int color;
    private String meshUuid;
    /**
     * Only the constructor sets it. It is the `nodes` table's primary key.
     */
    private String uuid;
    private int security;
    private int unicastAddress;
    private boolean configured;
    /**
     * getDeviceKey returns this array itself, so a caller that writes into the array changes the
     * node's key.
     */
    private byte[] deviceKey;
    private int sequenceNumber;
    private Integer companyIdentifier;
    private Integer productIdentifier;
    private Integer versionIdentifier;
    private Integer crpl;
    /**
     * The collections are final and exposed through getters, so entries are added and removed on
     * these same objects and the collections themselves are never replaced.
     */
    private final List<Integer> addedNetKeys = new ArrayList<>();
    private final List<Integer> addedAppKeys = new ArrayList<>();
    /**
     * LinkedHashMap keeps elements in insertion order, so iteration and any JSON written from the
     * map follow the order in which elements were added.
     */
    private final Map<Integer, Element> elements = new LinkedHashMap<>();
    private TransmitSettings networkTransmitSettings;
    private RelaySettings relaySettings;
    private NodeFeatures nodeFeatures;

    public ProvisionedMeshNode(String uuid, int unicastAddress) {
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
    }

    public String getNodeName() { return nodeName; }
    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
    public Integer getTtl() { return ttl; }
    public void setTtl(Integer ttl) { this.ttl = ttl; }
    public boolean isBlackListed() { return blackListed; }
    public void setBlackListed(boolean blackListed) { this.blackListed = blackListed; }
    public Boolean isSecureNetworkBeaconSupported() { return secureNetworkBeaconSupported; }
    public String getBindStxKey() { return bindStxKey; }
    public void setBindStxKey(String bindStxKey) { this.bindStxKey = bindStxKey; }
    public String getBindImageUri() { return bindImageUri; }
    public void setBindImageUri(String bindImageUri) { this.bindImageUri = bindImageUri; }
    public String getBindOffImageUri() { return bindOffImageUri; }
    public void setBindOffImageUri(String bindOffImageUri) { this.bindOffImageUri = bindOffImageUri; }
    public int getTransitionTime() { return transitionTime; }
    public void setTransitionTime(int transitionTime) { this.transitionTime = transitionTime; }
    public int getDelayTime() { return delayTime; }
    public void setDelayTime(int delayTime) { this.delayTime = delayTime; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getMeshUuid() { return meshUuid; }
    public void setMeshUuid(String meshUuid) { this.meshUuid = meshUuid; }
    public String getUuid() { return uuid; }
    public int getSecurity() { return security; }
    public void setSecurity(int security) { this.security = security; }
    public int getUnicastAddress() { return unicastAddress; }
    public void setUnicastAddress(int unicastAddress) { this.unicastAddress = unicastAddress; }
    public boolean isConfigured() { return configured; }
    public void setConfigured(boolean configured) { this.configured = configured; }
    public byte[] getDeviceKey() { return deviceKey; }
    public void setDeviceKey(byte[] deviceKey) { this.deviceKey = deviceKey; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public Integer getCompanyIdentifier() { return companyIdentifier; }
    public Integer getProductIdentifier() { return productIdentifier; }
    public Integer getVersionIdentifier() { return versionIdentifier; }
    public Integer getCrpl() { return crpl; }

    /**
     * Sets all four identifiers in one call; any of them may be passed as null.
     */
    public void setIdentifiers(Integer companyIdentifier, Integer productIdentifier, Integer versionIdentifier, Integer crpl) {
        this.companyIdentifier = companyIdentifier;
        this.productIdentifier = productIdentifier;
        this.versionIdentifier = versionIdentifier;
        this.crpl = crpl;
    }

    public List<Integer> getAddedNetKeys() { return addedNetKeys; }
    public List<Integer> getAddedAppKeys() { return addedAppKeys; }
    public Map<Integer, Element> getElements() { return elements; }
    public TransmitSettings getNetworkTransmitSettings() { return networkTransmitSettings; }
    public void setNetworkTransmitSettings(TransmitSettings settings) { this.networkTransmitSettings = settings; }
    public RelaySettings getRelaySettings() { return relaySettings; }
    public NodeFeatures getNodeFeatures() { return nodeFeatures; }
    public void setNodeFeatures(NodeFeatures nodeFeatures) { this.nodeFeatures = nodeFeatures; }
}
