/*
 * Shows a list of FingerprintDevice entries in a RecyclerView, one row per device labelled with
 * its name and identifier, and reports row taps to the OnDeviceClickListener given at
 * construction. Binding attaches a click handler that looks up the device at the bound position
 * and passes it to the listener. setDevices replaces the whole backing list and makes every row
 * redraw.
 */
package app.adapter;

import static android.content.ContentValues.TAG;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fingerprint.sync.FingerprintDevice;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {
    private ArrayList<FingerprintDevice> devices;
    private OnDeviceClickListener listener;

    public DeviceAdapter(ArrayList<FingerprintDevice> devices, OnDeviceClickListener listener) {
        this.listener = listener;
        this.devices = devices;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_fingerprint_device, parent, false);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeviceHolder holder, final int i) {
        // The label joins name and identifier with a hyphen, so a device named "Front" with
        // identifier "A1" shows as "Front-A1".
        holder.deviceName.setText(devices.get(i).getName()+"-"+devices.get(i).getIdentifier());
        holder.cardView.setOnClickListener(v->{
            onDeviceClicked(i, v);
        });
    }

    @Override
    public int getItemCount() {
        // Logs the current size each time the RecyclerView asks for the count.
        Log.d(TAG, "FingerprintFragment getItemCount: " + devices.size());
        return devices.size();
    }

    public class DeviceHolder extends RecyclerView.ViewHolder {
        LinearLayout cardView;
        TextView deviceName;

        public DeviceHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            deviceName = itemView.findViewById(R.id.deviceName);
        }
    }


    /**
     * The position is fixed when the row is bound, but the lookup uses whichever list the adapter
     * holds when the tap happens.
     */
    private void onDeviceClicked(int i, View v) {
        listener.onDeviceClick(devices.get(i));
    }

    public void setDevices(ArrayList<FingerprintDevice> devices) {
        this.devices = devices;
        // The adapter reports no finer-grained change, so every visible row is rebound against the
        // new list.
        notifyDataSetChanged();
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(FingerprintDevice record);
    }
}
