/*
 * Holds one address and device-ID pair with its creation time in milliseconds, and renders each ID
 * as four big-endian hex bytes.
 */
package tw.com.jalvibex.plugin.node;

public class AddressPair {
    private int address;
    private int deviceId;
    private long timestamp = System.currentTimeMillis();

    public AddressPair(int address, int deviceId){
        this.address=address;
        this.deviceId=deviceId;
    }

    /**
     * Each byte is masked after shifting, so sign bits don't leak into the text: 0x0A0B0C0D gives
     * "A: 0A_0B_0C_0D" and -1 gives "A: FF_FF_FF_FF".
     */
    public String formatAddress(){
        return String.format("A: %02X_%02X_%02X_%02X",(address>>24)&0xff,(address>>16)&0xff,(address>>8)&0xff,(address)&0xff);
    }

    public String formatDevice(){
        return String.format("D: %02X_%02X_%02X_%02X",(deviceId>>24)&0xff,(deviceId>>16)&0xff,(deviceId>>8)&0xff,(deviceId)&0xff);

    }

    public int getAddress(){ return address; }

    public int getDevice(){ return deviceId; }

    public long getTimestamp(){ return timestamp; }
}
