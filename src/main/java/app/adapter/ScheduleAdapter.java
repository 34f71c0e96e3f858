/*
 * Lists AccessPoint entries as checkable rows, each showing the access point's name beside a
 * checkbox. Every checkbox change is forwarded to one shared OnCheckedChangeListener supplied at
 * construction. Each checkbox carries its access point id as its tag, so that listener can tell
 * which row changed from the button it receives. The adapter keeps no selection state of its own.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.main.AppUtils;
import app.model.AccessPoint;

import com.pelnetro.smartaccess.R;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleHolder> {
    public List<AccessPoint> schedules;
    public Context context;
    private CompoundButton.OnCheckedChangeListener checkedListener;

    public ScheduleAdapter(Context context, List<AccessPoint> items, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.context = context;
        this.schedules = items;
        this.checkedListener = checkedListener;
    }

    @Override
    public ScheduleAdapter.ScheduleHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_access_point_select_schedule_visitor, parent, false);
        return new ScheduleAdapter.ScheduleHolder(view);
    }

    @Override
    public void onBindViewHolder(final ScheduleAdapter.ScheduleHolder holder, final int i) {
        final AccessPoint schedule = schedules.get(i);
        holder.accessPoint.setText(schedule.getName());
        holder.accessPoint.setTypeface(AppUtils.mediumTypeface);

        // Wraps the shared listener, passing it the CompoundButton that changed together with the
        // new state.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedListener.onCheckedChanged(buttonView, isChecked);
            }
        });

        // Logs the access point id on every bind.
        Log.d("Adapter", "Schedule "+schedule.getAccessPointId());
        // The tag is the checkbox's link back to its access point id, since the shared listener
        // gets only the button and the state.
        holder.checkBox.setTag(schedule.getAccessPointId());
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    public class ScheduleHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView accessPoint;

        public ScheduleHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            accessPoint = itemView.findViewById(R.id.tvAccessPoint);
        }
    }
}
