/*
 * Shows one site's AccessPoint entries as rows with the site name, a pending-approval marker and a
 * checkbox, and keeps a RealmList of selected access points in step with the checkboxes. On bind,
 * the checked state comes from that list. Tapping a row toggles its checkbox, and each change both
 * updates the list and sends a local broadcast with the access point id and the new state. The
 * enabled flag given at construction turns all row and checkbox input on or off. The selected list
 * is the caller's own reference, so the caller sees every change made to it.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.main.AppUtils;
import app.model.AccessPoint;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnetro.smartaccess.R;

import io.realm.RealmList;

import java.util.List;

public class TemporaryAccessAdapter extends RecyclerView.Adapter<TemporaryAccessAdapter.TemporaryAccessHolder> {

    private static final String logTag = TemporaryAccessAdapter.class.getSimpleName();

    public List<AccessPoint> items;
    public Context context;
    public String siteName;
    /**
     * This initial empty list is always replaced by the constructor argument.
     */
    private RealmList<AccessPoint> selected = new RealmList<>();
    private boolean enabled = false;

    public TemporaryAccessAdapter(Context context, boolean enabled, List<AccessPoint> items, String siteName, RealmList<AccessPoint> selected) {
        this.context = context;
        this.items = items;
        this.siteName = siteName;
        this.selected = selected;
        this.enabled = enabled;
    }

    @Override
    public TemporaryAccessAdapter.TemporaryAccessHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_temporary_access, parent, false);
        return new TemporaryAccessHolder(view);
    }

    @Override
    public void onBindViewHolder(final TemporaryAccessHolder holder, final int i) {
        final AccessPoint accessPoint = items.get(i);
        Log.d(logTag, "onBindViewHolder: TemporaryAccessAdapter" + accessPoint.getAccessPointId());
        holder.accessPoint.setText(accessPoint.getName());
        holder.siteName.setText(siteName);
        // The pending marker follows the access point's isSelected flag, which is separate from
        // membership in the selected list.
        holder.pendingLayout.setVisibility(accessPoint.isSelected()?View.VISIBLE:View.GONE);
        holder.accessPoint.setTypeface(AppUtils.mediumTypeface);

        // contains relies on AccessPoint equality as the list defines it.
        final boolean isChecked = selected.contains(accessPoint);
        // The listener is detached before setChecked, so restoring the state from the list neither
        // broadcasts nor edits the list for a change the user did not make.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(isChecked);

        // A tap anywhere on the row flips the checkbox, and that flip then fires the checkbox
        // listener attached below.
        holder.barrierLayout.setOnClickListener(v ->
                toggleCheckBox(holder, v)
        );

        holder.checkBox.setOnCheckedChangeListener(
                (buttonView, bool) -> onBarrierChecked(accessPoint, buttonView, bool)
        );

        // Disabling both stops taps on the row and taps directly on the checkbox.
        holder.barrierLayout.setEnabled(enabled);
        holder.checkBox.setEnabled(enabled);
    }

    private static void toggleCheckBox(TemporaryAccessHolder holder, View v) {
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    // Broadcasts the change locally and keeps the selection list in sync.
    private void onBarrierChecked(AccessPoint accessPoint, CompoundButton buttonView, boolean isChecked) {
        // Receivers registered for this action with LocalBroadcastManager get the id under
        // "OtherSiteBarrierId" and the new state under "OtherSiteBarrierStatus".
        Intent intent = new Intent("OtherSiteBarrier-click");
        Log.d(logTag, "onBindViewHolder TemporaryAccessAdapter isLandlordPendingApproval: " + accessPoint.isSelected() + " " + accessPoint.getAccessPointId());
        intent.putExtra("OtherSiteBarrierId", accessPoint.getAccessPointId());
        intent.putExtra("OtherSiteBarrierStatus", isChecked);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);

        // The contains check prevents duplicates, so checking a point already in the list leaves
        // it unchanged; unchecking removes one matching entry.
        if (isChecked) {
            if (!selected.contains(accessPoint)) {
                selected.add(accessPoint);
            }
        } else {
            selected.remove(accessPoint);
        }
    }

    @Override
    public int getItemCount() {
        Log.i(logTag, "getItemCount: TemporaryAdapter count ::: " + items.size());
        return items.size();
    }

    public class TemporaryAccessHolder extends RecyclerView.ViewHolder {

        TextView accessPoint, siteName;
        LinearLayout pendingLayout;
        CheckBox checkBox;
        LinearLayout barrierLayout;

        public TemporaryAccessHolder(View itemView) {
            super(itemView);
            accessPoint = itemView.findViewById(R.id.accessPoint);
            siteName = itemView.findViewById(R.id.site);
            pendingLayout = itemView.findViewById(R.id.llLandlordApprovalPending);
            checkBox = itemView.findViewById(R.id.checkBox);
            barrierLayout = itemView.findViewById(R.id.barrier);
        }
    }
}
