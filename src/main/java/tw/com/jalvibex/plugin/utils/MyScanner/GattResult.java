/*
 * Wraps one GATT status int so it can travel as a Parcelable intent extra. The parcel constructor
 * reads back exactly the single int that writeToParcel writes.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.os.Parcel;
import android.os.Parcelable;

/** The GATT status that ProvisionService's broadcasts carry. */
public class GattResult implements Parcelable {

    private final int status;

    public GattResult(int status) {
        this.status = status;
    }

    protected GattResult(Parcel in) {
        status = in.readInt();
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are carried.
        return 0;
    }

    /**
     * CREATOR is the field the platform looks up to rebuild instances from a parcel.
     */
    public static final Creator<GattResult> CREATOR = new Creator<GattResult>() {
        @Override
        public GattResult createFromParcel(Parcel in) {
            return new GattResult(in);
        }

        @Override
        public GattResult[] newArray(int size) {
            return new GattResult[size];
        }
    };
}
