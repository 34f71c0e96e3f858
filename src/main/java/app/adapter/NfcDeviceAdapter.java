/*
 * Lists access-point devices by name and forwards the tapped device to the NfcDeviceListener.
 * Binding sets the name and attaches a click handler to the row's LinearLayout, which carries the
 * cardView id. setDevices replaces the backing list and asks the RecyclerView to rebind every row.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

import app.enrollment.AccessPointDevice;

public class NfcDeviceAdapter extends RecyclerView.Adapter<NfcDeviceAdapter.NfcDeviceViewHolder> {

    private ArrayList<AccessPointDevice> devices;
    private NfcDeviceListener listener;

    public NfcDeviceAdapter(ArrayList<AccessPointDevice> devices, NfcDeviceListener
            listener) {
        this.listener=listener;
        this.devices=devices;
    }
    /**
     * Uses the position saved at bind time. The device is fetched from whichever list is current
     * at tap time, so a list swapped in by setDevices is the one read.
     */
    private void onDeviceClick(int position, View view) {
        listener.onDeviceSelected(devices.get(position));
    }
    @Override
    public int getItemCount() { return devices.size(); }
    @Override
    public void onBindViewHolder(@NonNull NfcDeviceViewHolder holder, int position) {
        AccessPointDevice device = devices.get(position);
        holder.deviceName.setText(device.getName());
        holder.cardView.setOnClickListener(v -> onDeviceClick(position, v));
    }
    /**
     * Keeps the given list without copying it, so later changes made to it elsewhere show up on
     * the next rebind.
     */
    public void setDevices(ArrayList<AccessPointDevice> devices) {
        this.devices=devices;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public NfcDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int
            viewType) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        View view=inflater.inflate(R.layout.item_nfcdevice, parent, false);
        return new NfcDeviceViewHolder(view);
    }
    public class NfcDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName; LinearLayout cardView;
        public NfcDeviceViewHolder(View itemView) {
            super(itemView);
            // The cardView id is cast to LinearLayout here, so the item layout must use that type
            // for that id.
            cardView=(LinearLayout) itemView.findViewById(R.id.cardView);
            deviceName=(TextView) itemView.findViewById(R.id.deviceName);
        }
    }
    public interface NfcDeviceListener {
        void onDeviceSelected(AccessPointDevice device);
    }


}
