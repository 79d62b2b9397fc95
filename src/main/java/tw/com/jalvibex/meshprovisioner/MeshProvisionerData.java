/*
 * Holds one group's settings in memory. Only the packed address is fixed at construction; every
 * other field has a setter. The key and image strings start empty rather than null, and the parent
 * address, timings and colour start at 0 until a caller sets them.
 */
package tw.com.jalvibex.meshprovisioner;

/**
 * A group of the network: its address (the packed value the group commands are sent to), name,
 * images, stored state (colour word: level, alternate byte, raw brightness) and key.
 */
public class MeshProvisionerData {

    /**
     * Final, so renaming a group or changing its stored state never changes the address its
     * commands are sent to.
     */
    private final int packedValue;
    private String name;
    private int parentAddress;
    /**
     * With empty-string defaults, these getters return "" rather than null until a value is set.
     */
    private String bindStxKey = "";
    private String bindImageUri = "";
    private String bindOffImageUri = "";
    private int transitionTime;
    private int delayTime;
    private int color;

    public MeshProvisionerData(int packedValue, String name) {
        this.packedValue = packedValue;
        this.name = name;
    }

    public int getPackedValue() { return packedValue; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getParentAddress() { return parentAddress; }
    public void setParentAddress(int parentAddress) { this.parentAddress = parentAddress; }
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
}
