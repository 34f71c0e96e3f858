/*
 * Lists access points, each with a checkbox whose state mirrors membership in a selectedBarriers
 * list supplied by the caller. Each checkbox change edits that list in place and sends a local
 * "barrier-click" broadcast with the point's id and new state. Tapping a row toggles its checkbox,
 * and the enabled flag set at construction decides whether rows and boxes accept input.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import io.realm.RealmList;

import app.model.AccessPoint;

import app.main.AppUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BarrierSelectAdapter extends RecyclerView.Adapter<BarrierSelectAdapter.BarrierSelectViewHolder> {
    private Context context;
    private RealmList<AccessPoint> barriers;
    private boolean enabled;
    private RealmList<AccessPoint> selectedBarriers = new RealmList<>();

    public BarrierSelectAdapter(Context context, boolean enabled, RealmList<AccessPoint> barriers, RealmList<AccessPoint> selectedBarriers) {
        this.context = context;

        this.selectedBarriers.clear();
        // From here on the adapter adds to and removes from the caller's own list, so the caller
        // sees the current selection without any callback.
        this.selectedBarriers = selectedBarriers;

        this.barriers = barriers;
        this.enabled = enabled;

    }

    private static void toggleCheckBox(BarrierSelectViewHolder holder, View v) {
        holder.selectCheckBox.setChecked(!holder.selectCheckBox.isChecked());
    }

    /**
     * Runs for each user toggle; the contains check keeps a point from being added twice when it
     * is checked again.
     */
    private void onBarrierCheckedChanged(AccessPoint barrier, CompoundButton buttonView, boolean isChecked) {
        Intent intent = new Intent("barrier-click");
        intent.putExtra("barrierId", barrier.getAccessPointId());
        intent.putExtra("barrierStatus", isChecked);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (isChecked) {
            if (!selectedBarriers.contains(barrier))
                selectedBarriers.add(barrier);

        } else {
            selectedBarriers.remove(barrier);
        }
    }

    @Override
    public int getItemCount() {
        return barriers.size();
    }

    @Override
    public void onBindViewHolder(BarrierSelectViewHolder holder, int position) {

        AccessPoint barrier = barriers.get(position);
        boolean isSelected = selectedBarriers.contains(barrier);

        holder.doorNameView.setText(barrier.getName());
        // The listener is detached before the saved state is restored, so binding a row neither
        // broadcasts nor edits the selection; it is attached again below.
        holder.selectCheckBox.setOnCheckedChangeListener(null);
        holder.selectCheckBox.setChecked(isSelected);
        holder.doorNameView.setTypeface(AppUtils.mediumTypeface);
        // Tapping anywhere on the row flips the box, which then runs the checked-change listener
        // as a direct tap would.
        holder.barrierLayout.setOnClickListener((v) -> toggleCheckBox(holder, v));

        holder.selectCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onBarrierCheckedChanged(barrier, buttonView, isChecked));

        if (enabled)
            holder.barrierLayout.setEnabled(true);
        else holder.barrierLayout.setEnabled(false);
        // The box follows the row's enabled state, so a disabled adapter blocks both row taps and
        // direct checkbox taps.
        holder.selectCheckBox.setEnabled(holder.barrierLayout.isEnabled());
    }

    @Override
    public BarrierSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_barrier_select_user_details,
                parent, false);
        return new BarrierSelectViewHolder(view);
    }

    public class BarrierSelectViewHolder extends RecyclerView.ViewHolder {
        TextView doorNameView;
        CheckBox selectCheckBox;
        LinearLayout barrierLayout;

        public BarrierSelectViewHolder(View view) {
            super(view);
            barrierLayout = (LinearLayout) view.findViewById(R.id.barrier);
            doorNameView = (TextView) view.findViewById(R.id.door);
            selectCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        }
    }


}
