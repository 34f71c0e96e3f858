/*
 * Lists access points by name in a RecyclerView, with no click handling. The holder looks up the
 * single name TextView once. Each bind sets the name and the shared medium typeface from AppUtils.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

import app.main.AppUtils;
import app.model.AccessPoint;

public class BarrierListAdapter extends RecyclerView.Adapter<BarrierListAdapter.BarrierViewHolder> {

    /**
     * Held by reference. The item count and each bind read it directly, so a caller that changes
     * it must notify the adapter.
     */
    public ArrayList<AccessPoint> barriers;
    public Context context;

    public BarrierListAdapter(Context context, ArrayList<AccessPoint> barriers) {
        this.context = context;
        this.barriers = barriers;
    }

    @Override
    public int getItemCount() {
        return barriers.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BarrierViewHolder holder, int position) {
        AccessPoint barrier = barriers.get(position);
        holder.barrierName.setText(barrier.getName());
        holder.barrierName.setTypeface(AppUtils.mediumTypeface);
    }


    @NonNull
    @Override
    public BarrierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_barrier_list, parent, false);
        return new BarrierViewHolder(view);
    }

    /**
     * Keeps the name view found at creation, so binds skip repeated view lookups.
     */
    public class BarrierViewHolder extends RecyclerView.ViewHolder {
        TextView barrierName;

        public BarrierViewHolder(@NonNull View itemView) {
            super(itemView);

            barrierName = (TextView) itemView.findViewById(R.id.barrierName);
        }
    }
}
