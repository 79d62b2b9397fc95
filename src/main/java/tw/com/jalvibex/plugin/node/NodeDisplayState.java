/*
 * Wraps a provisioned mesh node for display: colors are derived from the node's packed color int
 * (bits 16–23 feed getLevel, the low byte gives strength), and image URIs plus their default-image
 * flags are read from and written back to the node. setTypeFromHex sets the inherited type and
 * marked flag, and setNode's visibility switch reads that type, so the type has to be set before
 * setNode.
 */
package tw.com.jalvibex.plugin.node;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.animation.DecelerateInterpolator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.transport.MeshModel;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;

public class NodeDisplayState extends MeshNode {
    private boolean marked;
    private boolean highlighted;
    private int position;
    private boolean defaultOnImage;
    private boolean defaultOffImage;
    public ProvisionedMeshNode node;
    private final List<Integer> addresses = new ArrayList<>();
    public MeshModel model = null;
    public int mode=0;

    // Picks a warm-to-white color by strength; the level becomes the alpha byte.
    @SuppressLint("RestrictedApi")
    private int blendColor(int strength, int level) {
        if(level>100)level=100;
        if(strength>100)strength=100;

        int[] gradientColors = {0xFFCC33, 0xFFE25F, 0xFFFFFF};
        int blendedColor = strength <= 50
                ? (int) MainActivity.argbEvaluator.evaluate(strength / 50f, gradientColors[0], gradientColors[1])
                : (int) MainActivity.argbEvaluator.evaluate((strength - 50) / 50f, gradientColors[1], gradientColors[2]);

        // Alpha is roughly level+155, so level 100 gives 0xFF and level 50 about 0xCD, while
        // strength 25 blends halfway between the first two colors. Levels 0–2 give 0, a fully
        // transparent color.
        return level>2 ? (blendedColor | ((int)(level / 100.0f * 100.0f) + 155) << 24) : (blendedColor & 0x00000000);
    }

    public void addAddresses(List<Integer> addresses) {
        this.addresses.addAll(addresses);
    }

    public void startBlink(){

        ObjectAnimator a= ObjectAnimator.ofFloat(icon, "alpha",1, 0.3f, 1);
        a.setInterpolator(new DecelerateInterpolator());
        a.setDuration(1000);
        a.start();
    }
    public int getBlue(){ return node.getColor() & 0xff;}
    public int getAlphaColor() {

        // Blue is halved into a strength of 0–127 that blendColor clamps to 100, so any blue of
        // 200 or more gives full white; blue 100 gives strength 50, exactly the middle color.
        return blendColor(getBlue()>>1, getLevel());
    }

    public int getLevelColor() {
        int strength=getBlue()>>1 ;
        int level=getLevel();
        if(level>100)level=100;
        if(strength>100)strength=100;
        // Uses the same clamping and alpha rule as blendColor, but takes the color from the
        // controller's colors table indexed 0–100, so that table needs at least 101 entries.
        int color=MainActivity.nodeController.colors[strength];
        return level>2 ? (color | ((int)(level / 100.0f * 100.0f) + 155) << 24) : (color & 0x00000000);
    }
    public int getDisplayColor(){
        // Type 7 uses the gradient, and type 4 uses the table only when blue's low bit is 0. Every
        // other case returns the raw RGB with the alpha byte cleared.
        if(this.type==7)return getAlphaColor();
        if(this.type==4&&((getBlue()&0x01)==0))return getLevelColor();
        return node.getColor() & 0x00FFFFFF;
    }
    public int getGreen() {
        return (node.getColor() >> 8) & 0xff;
    }

    public List<Integer> getAddresses() {
        return addresses;
    }

    public int getPosition() {
        return position;
    }

    public Uri getImageUri(int type) {
        String uri;
        // Type 0 reads the bound off image and 1 the bound on image; 2 points to unknown.jpg and
        // any other value to control_unknown.jpg, both in the Node folder of the app's external
        // files.
        if (type == 0) {
            uri = node.getBindOffImageUri();
        } else if (type == 1) {
            uri = node.getBindImageUri();
        } else {
            if (type == 2)
                uri = MainActivity.getAppContext().getExternalFilesDir(null) + File.separator + "Node" + File.separator + "unknown.jpg";
            else
                uri = MainActivity.getAppContext().getExternalFilesDir(null) + File.separator + "Node" + File.separator+"control_unknown.jpg";
        }
        return Uri.parse(uri);
    }

    public ProvisionedMeshNode getNode() {
        return node;
    }

    public int getLevel() {
        // Only type-four, group and scene nodes read a level from bits 16–23, so 0x32xxxx gives
        // 50. Zero is raised to 1 and 254 to 255. Other nodes report 1, which the color methods
        // render transparent.
        if (isTypeFour()||isGroupType()||isSceneType()) {
            int q = (node.getColor() >> 16) & 0xff;
            if (q == 0) q = 1;
            if (q == 254) q = 255;
            return q;
        }
        return 1;
    }

    public boolean isDefaultImage() {
        return isChecked()?defaultOnImage:defaultOffImage;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void onChecked(boolean enabled) {
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setImageUri(Uri uri,int i) {
        // Stores the URI on the node and recomputes only that side's flag from the last path
        // segment. Off accepts any name starting with default, on requires default_. An exception
        // while splitting leaves the flag false, and other i values change nothing.
        if(i==0) {
            node.setBindOffImageUri(uri.toString());
            try {
                String s[] = node.getBindOffImageUri().split("/");
                defaultOffImage = s[s.length - 1].startsWith("default");
            } catch (Exception e) {
                defaultOffImage = false;
            }
        }else if(i==1) {
            node.setBindImageUri(uri.toString());
            try {
                String s[] = node.getBindImageUri().split("/");
                defaultOnImage = s[s.length - 1].startsWith("default_");
            } catch (Exception e) {
                defaultOnImage = false;
            }
        }
    }

    public void setNode(ProvisionedMeshNode node) {
        this.node = node;
        // Both flags are cleared first so the previous node's flags never carry over. A URI ending
        // in default_lamp.png sets the on flag.
        defaultOnImage=defaultOffImage=false;
        try {
            String s[] = node.getBindImageUri().split("/");
            defaultOnImage = s[s.length-1].startsWith("default_");
        }catch (Exception e){defaultOnImage =false;}

        try {
            String s[] = node.getBindOffImageUri().split("/");
            defaultOffImage = s[s.length-1].startsWith("default");
        }catch (Exception e){defaultOffImage =false;}

        // Type 5 is shown only when its stx key starts with 01, type 9 is always hidden, and all
        // other types are visible.
        switch (type){
            case 5:
                visible=false;
                String key=node.getBindStxKey();
                // A missing key becomes xx so startsWith cannot fail, and it is then treated as
                // unknown and reset.
                if(key==null)key="xx";
                if(!key.startsWith("01")){
                    // unknown keys are reset to "00" and saved; the node stays hidden
                    if(!key.startsWith("00")){
                        node.setBindStxKey("00");
                        MainActivity.meshViewModel.getMeshRepository().getMeshController().updateNode(node);
                        MeshHomeController.requestBackup();
                    }
                    // Returning skips visible=true, so a key starting with 00 leaves the node
                    // hidden without saving.
                    return;
                }
                visible=true;
                break;
            case 9:
                visible=false;
                break;
            default:
                visible=true;
        }
    }

    public void setHighlight(boolean show, int pos) {
        highlighted = show;
        position = pos;
    }

    public void setEnabled(boolean enabled,boolean update) {
        checked = enabled;
    }

    public void setTypeFromHex(String packed) {
        // Integer.parseInt throws NumberFormatException on non-hex text. 0x7777 maps to 1, and
        // only the low 7 bits are kept, so 0x85 becomes type 5. Types 1–3 come out marked.
        int deviceTypeNum= Integer.parseInt(packed, 16);
        if(deviceTypeNum==0x7777)
            deviceTypeNum=1;
        this.type=deviceTypeNum &0x7f;
        marked = (this.type>=1 && this.type<=3);
    }

}
