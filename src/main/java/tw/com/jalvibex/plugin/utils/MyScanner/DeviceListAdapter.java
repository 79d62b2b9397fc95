/*
 * Shows scanned devices in a RecyclerView, one row per list entry, with the device name and a line
 * giving address, role name and signal strength. Row taps go to one OnDeviceSelectedListener, with
 * connect false for a tap and true for a long press. setDevices swaps the whole list and redraws
 * every row.
 */
package tw.com.jalvibex.plugin.utils.MyScanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import tw.com.jalvibex.homepanel.R;

/** The devices found by DeviceListActivity: a tap selects one, a long press picks it at once. */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ScannedDevice device, boolean connect);
    }

    private final String[] roleNames;
    private List<ScannedDevice> devices;
    private OnDeviceSelectedListener listener;

    public DeviceListAdapter(Context context, List<ScannedDevice> devices) {
        this.devices = devices;
        // Role names come from the roleList array and are indexed by the device's role number.
        this.roleNames = context.getResources().getStringArray(R.array.roleList);
    }

    /**
     * The given list is kept as is, not copied, so later changes to it show only after another
     * notify call.
     */
    public void setDevices(List<ScannedDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScannedDevice device = devices.get(position);
        int role = device.getRole();
        holder.name.setText(device.getName());
        // A role outside the array, such as -1, shows an empty name. For example, a device with
        // role name "Relay" at -60 dBm shows "<address>  Relay  -60 dBm".
        holder.info.setText(String.format(Locale.US, "%s  %s  %d dBm", device.getDevice().getAddress(),
                role >= 0 && role < roleNames.length ? roleNames[role] : "", device.getRssi()));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onDeviceSelected(device, false);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onDeviceSelected(device, true);
            // Returning true consumes the long press, so the plain click does not also fire.
            return true;
        });
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the address string, so a row keeps its id when the list is
        // reordered.
        return devices.get(position).getDevice().getAddress().hashCode();
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.device_name);
            info = view.findViewById(R.id.device_info);
        }
    }
}
