/*
 * Presents a mesh group's stored data for display. The one colour int in the provisioner record
 * packs a raw byte in bits 0-7, an alternate byte in bits 8-15 and a brightness level in bits
 * 16-23, and the getters extract these fields. getDisplayColor chooses by group type between a
 * warm-to-white gradient, a preset palette entry and the plain RGB value, and the gradient and
 * preset share one brightness-to-alpha rule. The class also keeps member display states, reports
 * whether any member is forced, and maps icon slots to stored image URIs.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.MeshProvisionerData;

public class MeshGroup extends MeshNode {
    private List<NodeDisplayState> members = new ArrayList<>();

    public MeshGroup() {
    }

    /**
     * Also stores the answer through setForced, so one call both reads and refreshes the flag; an
     * empty member list yields false.
     */
    public boolean isAnyNodeForced() {
        boolean f = false;
        for (NodeDisplayState node : members) {
            if(node.isForcedMode()) {
                f =true;
                break;
            }
        }
        setForced(f);
        return f;
    }

    public int getRawBrightness() {
        return meshNode.getColor() & 0xff;
    }

    @SuppressLint("RestrictedApi")
    public int getGradientColor() {
        // Halving the raw byte gives 0..127, which is capped at 100 below.
        int cct = getRawBrightness() >> 1;
        int light = this.getBrightnessLevel();
        if (light > 100) light = 100;
        if (cct > 100) cct = 100;
        int[] gradient_colors = new int[]{
                0xFFCC33, 0xFFE25F, 0xFFFFFF
        };
        // Two-segment blend: cct 25 lands halfway from 0xFFCC33 to 0xFFE25F, and cct 75 lands
        // halfway from 0xFFE25F to white.
        int color = (cct <= 50) ? (Integer) MainActivity.argbEvaluator.evaluate((float) cct / 50, gradient_colors[0], gradient_colors[1]) :
                (Integer) MainActivity.argbEvaluator.evaluate((float) (cct - 50) / 50, gradient_colors[1], gradient_colors[2]);
        if (light > 2) {
            // Alpha runs from 158 to 255 for light 3..100; for example, light 50 gives 205. At 2
            // or below the whole colour becomes 0, fully transparent.
            int alpha = 155 + (int) (100 * ((float) light / 100));
            color |= alpha << 24;
        } else {
            color = 0;
        }
        return color;
    }

    public int getPresetColor() {
        int cct = getRawBrightness() >> 1;
        int light = this.getBrightnessLevel();
        if (light > 100) light = 100;
        if (cct > 100) cct = 100;
        // cct is 0..100 here, so the palette needs at least 101 entries.
        int color = MainActivity.nodeController.colors[cct];
        if (light > 2) {
            int alpha = 155 + (int) (100 * ((float) light / 100));
            color |= alpha << 24;
        } else {
            color = 0;
        }
        return color;
    }

    public int getDisplayColor() {
        if (type == 7) return getGradientColor();
        // Type 4 uses the palette only when the raw byte is even; odd values fall through to plain
        // RGB with the alpha bits cleared.
        if (type == 4 && ((getRawBrightness() & 0x01) == 0)) return getPresetColor();
        return meshNode.getColor() & 0xffffff;
    }

    public int getAltByte(){
        return meshNode.getColor() >> 8 & 0xff;
    }

    public MeshProvisionerData getMeshNode() {
        return meshNode;
    }

    public Uri getIconUri(int i) {
        String defaultUri;
        if (i == 0) defaultUri = meshNode.getBindImageUri();
        else if (i == 1) defaultUri = meshNode.getBindOffImageUri();
        else defaultUri = MainActivity.getAppContext().getExternalFilesDir(null) + File.separator + "Group" + File.separator + "unknown.jpg";
        return Uri.parse(defaultUri);
    }

    public List<NodeDisplayState> getMembers() {
        // Returns the live list, so callers' changes are seen by isAnyNodeForced.
        return members;
    }

    public int getBrightnessLevel() {
        int val = 1;
        if (isTypeFour() || isGroupType() || isSceneType()) {
            val = ((meshNode.getColor() >> 16) & 0xff);
            // Level 0 reads as 1 and 0xFE reads as 0xFF; groups outside these three types always
            // report 1.
            val = val == 0x00 ? val | 0x01 : val == 0xFE ? 0xFF : val;
        }
        return val;
    }

    public void setMeshNode(MeshProvisionerData meshNode) {
        this.meshNode = meshNode;
    }

    public void setIconUri(Uri imageUri, int i) {
        if (i == 0) meshNode.setBindImageUri(imageUri.toString());
        else if (i == 1) meshNode.setBindOffImageUri(imageUri.toString());
    }
}
