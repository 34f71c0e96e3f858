/*
 * Lists fingerprint devices and reports which one the user taps. Each row shows the device name
 * and identifier joined by a hyphen. A tap on the row's card passes the device at that position to
 * the FingerprintDeviceListener. setDevices swaps in a new list and redraws every row.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import app.fingerprint.sync.FingerprintDevice;

public class FingerprintDeviceAdapter extends RecyclerView.Adapter<FingerprintDeviceAdapter.FingerprintViewHolder> {

    private List<FingerprintDevice> devices;

    private FingerprintDeviceListener listener;

    public FingerprintDeviceAdapter(List<FingerprintDevice> devices,
                                    FingerprintDeviceListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    /**
     * Uses the position captured at bind time and looks it up in whichever list is current when
     * the tap happens.
     */
    private void onDeviceClick(int position, View view) {
        listener.onDeviceSelected(devices.get(position));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(FingerprintViewHolder holder, int position) {
        // For a device named A with identifier 7, the label reads "A-7".
        holder.deviceName.setText(devices.get(position).getName() + "-" + devices.get(position).getIdentifier());

        holder.cardView.setOnClickListener(v -> onDeviceClick(position, v));
    }

    /**
     * Stores the new list reference without copying it. notifyDataSetChanged rebinds all rows, so
     * the item count and clicks follow the new list at once.
     */
    public void setDevices(ArrayList<FingerprintDevice> devices) {
        this.devices=devices;
        notifyDataSetChanged();
    }

    @Override
    public FingerprintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new FingerprintViewHolder(inflater.inflate(R.layout.item_fingerprint_device,
                parent, false));
    }

    /**
     * View holder.
     */
    class FingerprintViewHolder extends RecyclerView.ViewHolder {
        private TextView deviceName;

        private View cardView;

        FingerprintViewHolder(View itemView) {
            super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                deviceName = (TextView) itemView.findViewById(R.id.deviceName);
        }
    }

    public interface FingerprintDeviceListener {
        void onDeviceSelected(FingerprintDevice device);
    }
}
