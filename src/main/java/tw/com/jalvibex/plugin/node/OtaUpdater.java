/*
 * Sends a firmware image to a single mesh node or a group and reports the outcome. Callers set the
 * image, chunk size, version, flags and encryption, then fill pendingChunks with indices.
 * sendNextChunk pops one into currentIndex, updates the progress text, sends vendor command 14 to
 * the target and reposts itself every delayMs until the stack is empty, while getCurrentChunk
 * builds the packet for the index last popped. scheduleFinish debounces the final onFinish, which
 * sends command 15 and shows a success dialog. All timed steps share one Handler on the
 * constructing thread.
 */
package tw.com.jalvibex.plugin.node;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;
import java.util.Stack;

import tw.com.jalvibex.homepanel.R;
import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.plugin.ModenControl.MeshHomeController;
import tw.com.jalvibex.plugin.ModenControl.ModenControlCommands;
import tw.com.jalvibex.plugin.ModenControl.VirtualNodeFragment;
import tw.com.jalvibex.plugin.codec.HexCodec;

public class OtaUpdater {
    public MeshGroup group;
    public NodeDisplayState singleNode;
    /**
     * As a field initializer this requires the object to be created on a thread with a Looper;
     * both timed tasks run there.
     */
    private Handler handler=new Handler(Objects.requireNonNull(Looper.myLooper()));
    private Runnable nextStepTask=this::sendNextChunk;
    private Runnable finishTask=this::onFinish;
    private int deviceType;
    private int flagsByte;
    private int chunkSize;
    private int versionByte;
    public int currentIndex=0;
    private byte[] firmware=null;
    public boolean encrypted=false;
    public Stack<Integer> pendingChunks=new Stack<>();
    int delayMs = 300;

    public byte[] getCurrentChunk() {
        return buildPacketForIndex(currentIndex);
    }

    /**
     * With a single node this is always true; for a group it is false as soon as any member is a
     * remote model.
     */
    public boolean isAllClear() {
        if(singleNode==null){
            for(NodeDisplayState s:group.getMembers()){
                if(s.isRemoteModel()){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the single-node case uses index; for a group each non-remote member's own model ID
     * picks its message, one line per member.
     */
    public String getStatusText(int index) {
        if (singleNode != null) {
            return singleNode.name + ": " + getErrorMessage(index);
        }
        StringBuilder str=new StringBuilder();
        for(NodeDisplayState s:group.getMembers()){
            if(!s.isRemoteModel())
                str.append(s.name).append(": ").append(getErrorMessage(s.getModelId())).append("\n");
        }
        return str.toString();
    }

    public int getFirmwareLength() {
        return firmware==null ? 0 : firmware.length;
    }

    /**
     * Two-byte index header then three image bytes: index 2 gives 00 02 followed by bytes 6 to 8.
     * The last slice is shorter when the length isn't a multiple of three, and index*3 must not
     * exceed the image length or copyOfRange throws.
     */
    public byte[] buildPacketForIndex(int index) {
        byte[] header;
        byte[] partial;
        int end=(index+1)*3;
        if(end>firmware.length)end=firmware.length;
        header= HexCodec.hexToBytes(String.format("%04X",index));
        partial=Arrays.copyOfRange(firmware,index*3, end);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try {
            out.write(header);
            out.write(partial);
        }catch (Exception e){}
        return out.toByteArray();
    }
    /**
     * Four-byte header of mode (4 encrypted, 1 otherwise), index, version and zero: chunkSize 8,
     * index 3, version 2, unencrypted gives 01 03 02 00, then bytes 24 to 31. Index and version
     * fit one byte each only below 256.
     */
    public byte[] buildChunkPacket(int index) {
        byte[] header;
        byte[] partial;
        int end=(index+1)*chunkSize;
        if(end>firmware.length)end=firmware.length;
        header= HexCodec.hexToBytes(String.format("%02X%02X%02X00",encrypted?4:1,index,versionByte));
        partial=Arrays.copyOfRange(firmware,index*chunkSize, end);
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try {
            out.write(header);
            out.write(partial);
        }catch (Exception e){}
        return out.toByteArray();
    }

    /**
     * The top three bits are the type and the low five the value: 0xA3 gives type 5 and value 3.
     */
    public int getFlagsType() { return (flagsByte & 0xe0) >> 5; }

    public int getChunkSize(){return chunkSize;}

    public int getVersion(){return versionByte;}

    public String getErrorMessage(int index) {
        switch (index){
            case 0xf1:
                return "version mismatch";
            case 0xf2:
                return "role mismatch";
            default:
                return "success";
        }
    }


    public int getDeviceType(){ return deviceType; }

    public int getFlagsValue() { return flagsByte & 0x1f;}

    public int getFlags() { return flagsByte; }

    public void onFinish() {
        // The recipient is looked up by the controller's last source address, not taken from group
        // or singleNode.
        ModenControlCommands.sendNodeVendorCommand(ModenControlCommands.nodesByAddress.get(MeshHomeController.lastSourceAddress),15,0xff);
        String msg="";
        if(group==null){
            msg+=singleNode.name;
        }else
            msg+=group.name;
        VirtualNodeFragment.mixedFragment.showConfirmDialog(msg,"OTA "+MainActivity.activity.getString(R.string.operation_success));
    }

    public void scheduleFinish() {
        // Removing first means repeated calls within a second push the finish back, so onFinish
        // runs once, a second after the last call.
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask,1000);
    }

    @SuppressLint("SetTextI18n")
    public void sendNextChunk() {
        // Clears any pending step so a direct call doesn't leave two chains running.
        cancelNext();
        // Progress treats versionByte as the total chunk count: version 20 with 5 pending gives 75
        // %.
        double r=1.0*(getVersion()-pendingChunks.size())/getVersion();
        MainActivity.otaDialog.elapsedView.setText(MainActivity.dataStore.getElapsedTime()+"    "+(int)(r*100)+" %");
        // An empty stack ends the loop here, after the progress text is updated, because nothing
        // is rescheduled.
        if(pendingChunks.empty())return;
        // Stack is last-in first-out, so the index pushed last is sent first.
        setIndex(pendingChunks.pop());
        if(singleNode!=null)
            ModenControlCommands.sendNodeVendorCommand(singleNode, 14, 0);
        else
            ModenControlCommands.sendGroupVendorCommand(group, 14, 0);
        Log.d("DialogOTA", "ith = "+ currentIndex);
        scheduleNext();//prepare next step
    }

    public void setFirmware(byte[] data) {
        firmware=data;
    }
    public void setIndex(int index) {
        currentIndex=index;
    }
    public void setChunkSize(int chunkSize) { this.chunkSize = chunkSize; }
    public void setVersion(int versionByte) {
        this.versionByte = versionByte;
    }
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
    public void setDeviceType(int deviceType) {
        // Only the low seven bits are kept: 0xC5 is stored as 0x45.
        this.deviceType = deviceType & 0x7f;
    }
    public void setFlags(int flagsByte) {
        this.flagsByte = flagsByte;
    }

    public void scheduleNext() {
        handler.postDelayed(nextStepTask, delayMs);
    }

    public void cancelNext() {
        handler.removeCallbacks(nextStepTask);
    }
}
