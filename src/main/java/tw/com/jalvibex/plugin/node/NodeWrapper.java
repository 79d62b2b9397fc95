/*
 * Gives one interface over either a mesh group or a single node. Every getter and setter forwards
 * to the group when one is set and to the node otherwise, so the group wins if both are given, and
 * the node must be non-null when there is no group. setBindKey is the only method that writes
 * through the mesh controller to storage and then requests a backup.
 */
package tw.com.jalvibex.plugin.node;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;

public class NodeWrapper {
    private MeshGroup group;
    private NodeDisplayState node;

    public NodeWrapper(MeshGroup group, NodeDisplayState node) {
        this.group = group;
        this.node = node;
    }

    public int getStoredColor() {
        // Returns the raw packed colour int without masking, so higher bytes come along.
        return group != null ? group.getMeshNode().getColor() : node.getNode().getColor();
    }

    public String formatHexColor(int color) {
        // Pads to at least six hex digits: 0xFFCC33 gives "#FFCC33", while an int with alpha bits
        // set prints all eight digits, such as "#FFFFCC33".
        return String.format("#%06X", color);
    }

    public int getLowByte() {
        return group != null ? group.getLowByte() : node.getLowByte();
    }

    public int getPackedValue() {
        return group != null ? group.getPackedValue() : node.getPackedValue();
    }

    public String getAddressString() {
        return group != null ? group.getAddressString() : node.getAddressString();
    }

    public int getBrightness() {
        return group != null ? group.getBrightness() : node.getBrightness();
    }

    public MeshGroup getGroup() {
        return group;
    }

    public NodeDisplayState getNode() {
        return node;
    }

    public boolean isVisible(){
        return group != null ? group.isVisible() : node.isVisible();
    }

    public String getName() {
        return group != null ? group.getName() : node.getName();
    }

    public void setBindKey(String string, boolean b) {
        // In either branch, the bind key is saved through the mesh controller before the
        // visibility flag changes, and the backup request follows.
        if(group != null) {
            group.meshNode.setBindStxKey(string);
            MainActivity.meshViewModel.getMeshRepository().getMeshController().updateGroup(group.meshNode);
            group.visible = b;
        }else{
            node.node.setBindStxKey(string);
            MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(node.node);
            node.visible = b;
        }
        MeshHomeController.requestBackup();
    }

    public void setLowByte(int value) {
        // Like every setter here, this changes only the group when one is present and never both
        // targets.
        if (group != null) group.setLowByte(value);
        else node.setLowByte(value);
    }

    public void setPackedValue(int data) {
        if (group != null) group.setPackedValue(data);
        else node.setPackedValue(data);
    }

    public void setAddress(int address) {
        if (group != null) group.setAddress(address);
        else node.setAddress(address);
    }

    public void setSecondByte(int address) {
        if (group != null) group.setSecondByte(address);
        else node.setSecondByte(address);
    }
    public void setThirdByte(int address) {
        if (group != null) group.setThirdByte(address);
        else node.setThirdByte(address);
    }
}
