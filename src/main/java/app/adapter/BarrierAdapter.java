/*
 * Lists access points and binds each one to a BarrierViewHolder together with door-state data read
 * from the default Realm. For each row, onBindViewHolder loads every DoorState record and takes
 * the door state, the show flag and the warning text from the record whose access point id
 * matches. The holder then receives the access point, the shared listener, the enabled flag, those
 * door-state values and the site list. Binding uses the Realm field, so it relies on the attach
 * and detach callbacks keeping that instance open while the adapter is attached to a RecyclerView.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import adapters.BarrierViewHolder;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import app.access.BluetoothPermissionFlow;
import app.model.AccessPoint;
import app.model.DoorState;
import app.model.OrgUnit;

public class BarrierAdapter extends RecyclerView.Adapter<BarrierViewHolder> {

    public Context context;
    private Activity activity;
    public ArrayList<AccessPoint> accessPoints;
    private BarrierViewHolder.BarrierActionListener listener;
    private Boolean enabled;
    private static final String TAG = "k0";
    private BluetoothPermissionFlow permissionFlow;
    /**
     * This Realm instance is opened when the adapter is constructed or reattached, is reused for
     * every bind below, and is closed when the adapter is detached from its RecyclerView.
     */
    io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
    public List<OrgUnit> siteList;

    public BarrierAdapter(Activity activity, Context context, ArrayList<AccessPoint> accessPoints, BarrierViewHolder.BarrierActionListener listener, Boolean enabled, BluetoothPermissionFlow permissionFlow, List<OrgUnit> siteList) {
        this.context = context;
        this.accessPoints = accessPoints;
        this.listener = listener;
        this.enabled = enabled;
        this.activity = activity;
        this.permissionFlow = permissionFlow;
        this.siteList = siteList;
    }

    @Override
    public int getItemCount() {
        return accessPoints.size();
    }

    @Override
    public void onBindViewHolder(BarrierViewHolder holder, int position) {
        AccessPoint accessPoint = accessPoints.get(position);
        // Every bind loads all DoorState records, and the match for this access point is found by
        // the loop below rather than by the query.
        List<DoorState> singlesDoorStateList = realm.where(DoorState.class).findAll();

        boolean isShowDoorState = false;
        String doorStatesWarningText = null;
        String currentDoorState = null;
        Log.d(TAG, "onCreate: Size: " + singlesDoorStateList.size());
        // The loop does not stop at the first match, so if several records share an id the last
        // one wins. With no match, the holder gets a null state, false and a null warning text.
        for (int i=0; i < singlesDoorStateList.size(); i++) {
            if(accessPoint.getAccessPointId() == singlesDoorStateList.get(i).getAccessPointId()){
                Log.d(TAG, "onBindViewHolder: AccessPointId: "+accessPoint.getName()+" "+singlesDoorStateList.get(i).getAccessPointId());
                Log.d(TAG, "onBindViewHolder: currentDoorState: "+singlesDoorStateList.get(i).getDoorState());
                Log.d(TAG, "onBindViewHolder: isShowDoorState: "+singlesDoorStateList.get(i).isShowDoorState());
                Log.d(TAG, "onBindViewHolder: doorStatesWarningText: "+singlesDoorStateList.get(i).getDoorStatesWarningText());
                currentDoorState = singlesDoorStateList.get(i).getDoorState();
                isShowDoorState = singlesDoorStateList.get(i).isShowDoorState();
                doorStatesWarningText = singlesDoorStateList.get(i).getDoorStatesWarningText();
            }
        }
        holder.setItem(accessPoint, listener, enabled, currentDoorState, isShowDoorState, doorStatesWarningText, siteList);
    }

    @Override
    public BarrierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View barrierList = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_barrier, parent, false);
        // Holders get the activity, context and permission flow when they are created; per-row
        // data arrives later through setItem in onBindViewHolder.
        return new BarrierViewHolder(activity, context, barrierList, permissionFlow);
    }

    /**
     * The enabled flag applies to every row, so notifyDataSetChanged rebinds them all.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Reopens the instance if a previous detach closed it, so that binds after reattaching
        // still have an open Realm.
        if (realm.isClosed()) {
            realm = io.realm.Realm.getDefaultInstance();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The close is guarded, so a detach that follows an earlier close does not call close a
        // second time.
        if (!realm.isClosed()) {
            realm.close();
        }
    }
}
