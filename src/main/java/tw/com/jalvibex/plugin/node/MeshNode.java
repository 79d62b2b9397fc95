/*
 * Holds one mesh node's display and control state: a name, an address, a type code, model and
 * vendor ids, and a 32-bit packed value whose four bytes are read and written one at a time. The
 * type code decides whether the node is selectable and how getBrightness reads the packed value.
 * getAddressString prints the bytes from high to low, followed by the address.
 */
package tw.com.jalvibex.plugin.node;

import android.widget.ImageView;

import tw.com.jalvibex.meshprovisioner.MeshProvisionerData;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;

public class MeshNode {
    public String name;
    public int packedValue;
    public int address;
    public int level = 0;
    public boolean checked;
    public ImageView icon;
    protected int type;
    public MeshProvisionerData meshNode = null;
    private int modelId;
    private int vendorId;
    private boolean forced = false;  // 是否有被 force on 的節點
    protected boolean visible = true;

    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    public void setModelId(int modelId_) {
        modelId = modelId_;
    }

    public void parseVendorId(int[] data) {
        // Builds vendorId big-endian from data[2..5], so 12 34 56 78 gives 0x12345678; entries
        // must be 0-255 because none is masked.
        int id = (data[2] << 24) | (data[3] << 16) | (data[4] << 8);
        vendorId = id | (data[5]);
    }

    public void parseVendorIdOffset(int[] data) {
        // Same layout shifted one element, reading data[3..6].
        int id = (data[3] << 24) | (data[4] << 16) | (data[5] << 8);
        vendorId = id | (data[6]);
    }

    public void setForced(boolean f) {
        forced = f;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelectable() {
        // Types 0-3 and 8 are always selectable; the others only when a mesh node is attached.
        boolean f = type == 0
                || type == 1
                || type == 2
                || type == 3
                || type == 8;

        // With a mesh node attached, types 5, 6 and 9 to 13 also qualify, and type 4 only when
        // that node's packed value is 0xFFFF; type 7 never does.
        if (!f && meshNode != null) {
            if (type == 5) {
                return true;
            } else if (type == 6) {
                return true;
            } else if (type == 10) {
                return true;
            } else if (type == 13) {
                return true;
            } else if (type == 12) {
                return true;
            } else if (type == 9) {
                return true;
            } else if (type == 11) {
                return true;
            } else if (meshNode.getPackedValue() == 0xFFFF && type == 4) {
                return true;
            }
        }
        return f;
    }

    public String getName() {
        return name;
    }

    public int getLowByte() {
        return packedValue & 0xff;
    }

    public int getPackedValue() {
        return packedValue;
    }

    public int getAddress() {
        return address;
    }

    public int getHighByte() {
        // Masks after the sign-extending shift, so 0xFF000000 yields 0xFF rather than -1.
        return packedValue >> 24 & 0xff;
    }

    public int getSecondByte() {
        return packedValue >> 8 & 0xff;
    }

    public String getAddressString() {
        // For example, packed 0x11223344 with address 5 gives 11_22_33_44_05.
        return String.format("%02X_%02X_%02X_%02X_%02X", getHighByte(), getThirdByte(), getSecondByte(),
                getLowByte(), getAddress());
    }

    /**
     * Type 4 returns the third byte as is when bit 0 is clear; group and scene return 0 on a zero
     * third byte; remote returns 0 on a zero low byte. Every other path goes through the final
     * mapping.
     */
    public int getBrightness() {
        int b;
        if (isTypeFour()) {
            b = (packedValue >> 16) & 0xff;
            if ((packedValue & 0x01) == 0x00) {
                return b;
            }
        } else if (isGroupType() || isSceneType()) {
            b = ((packedValue >> 16) & 0xff);
            if (b == 0x00) {
                return 0;
            }
        } else if (isRemoteType()) {
            if ((packedValue & 0x00ff) <= 0) {
                return 0;
            }
            b = 1;
        } else {
            b = 1;
        }
        // Maps 0 to 1 and 0xFE to 0xFF, so type 4 with packed 0x00FE0001 gives 0xFF, but
        // 0x00FE0000 gives 0xFE.
        return b == 0 ? b | 0x01 : b == 0xfe ? 0xff : b;
    }


    public int getThirdByte() {
        return (packedValue >> 16 & 0xff);
    }

    public int getModelId() {
        return modelId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    boolean isSceneType() {
        return type == 7;
    }

    boolean isGroupType() {
        return type == 5;
    }

    boolean isRemoteType() {
        return type == 6;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isRemoteModel() {
        return modelId == 240;
    }

    public boolean isForcedMode() {
        // Also true for every node while the controller's static panelNameIndex is 1.
        return forced || MeshHomeController.panelNameIndex == 1;
    }

    public boolean isTypeFour() {
        return type == 4;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setLowByte(int byte1) {
        // byte1 is ORed in unmasked, so it must be 0-255 to leave the upper three bytes intact.
        packedValue = byte1 | packedValue & 0xffffff00;
    }

    public void setPackedValue(int packedValue) {
        this.packedValue = packedValue;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setSecondByte(int byte2) {
        // byte2 must be 0-255, or it spills into the upper bytes.
        packedValue = (byte2 << 8) | packedValue & 0xffff00ff;
    }

    public void setThirdByte(int byte3) {
        packedValue = (byte3 << 16) | packedValue & 0xff00ffff;
    }
}
