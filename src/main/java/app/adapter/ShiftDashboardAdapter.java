/*
 * Shows attendance counts per shift on a dashboard, with an extra first row that totals every
 * shift. Positions are shifted by one: position 0 is a ShiftInfo built during binding with no
 * shift, and position i shows shifts.get(i - 1). Each row has five count areas, and each forwards
 * taps to an optional AttendanceClickListener with the row's shift and a fixed type key. For the
 * total row that shift is null. The listener is supplied later through setListener; until then,
 * taps do nothing.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

import app.main.AppUtils;
import app.model.AttendanceSummary;
import app.model.Shift;
import app.model.ShiftInfo;

public class ShiftDashboardAdapter extends RecyclerView.Adapter<ShiftDashboardAdapter.ShiftViewHolder> {

    public Context context;
    public ArrayList<ShiftInfo> shifts;
    private AttendanceClickListener listener;
    private static final String TAG = "k";

    public ShiftDashboardAdapter(Context context, ArrayList<ShiftInfo> shifts) {
        this.context = context;
        this.shifts = shifts;
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows at all, not even the total row; otherwise there is one extra
        // row, so 3 shifts give 4 rows.
        return shifts.size() == 0 ? 0 : shifts.size() + 1;
    }

    @Override
    public void onBindViewHolder(ShiftViewHolder holder, int i) {
        ShiftInfo sf = null;
        // The total row is rebuilt on every bind, so it reflects the current summaries without any
        // cached state.
        if(i == 0) {
            // The first row sums up the summaries of all shifts
            sf = new ShiftInfo();
            AttendanceSummary as = new AttendanceSummary();

            // Each shift's summary must be non-null. The counts are added onto the new
            // AttendanceSummary, so for example on-time counts of 4 and 6 give a total of 10.
            for(ShiftInfo s : shifts) {
                as.setAbsent(as.getAbsent() + s.getSummary().getAbsent());
                as.setCurrInsideOffice(as.getCurrInsideOffice() + s.getSummary().getCurrInsideOffice());
                as.setCurrOutsideOffice(as.getCurrOutsideOffice() + s.getSummary().getCurrOutsideOffice());
                as.setOnTime(as.getOnTime() + s.getSummary().getOnTime());
                as.setLate(as.getLate() + s.getSummary().getLate());
            }
            sf.setSummary(as);
            Log.d(TAG, "data : "+sf.getSummary().getOnTime());
        }
        else {
            // The offset of one skips the total row: position 1 shows the first shift.
            sf = shifts.get(i - 1);
        }
        // A null shift is what marks the total row, giving it the "All shifts" title and no time
        // line.
        holder.shiftNameView.setText(sf.getShift() != null ? sf.getShift().getShiftName() : "All shifts");
        // The start and end times have "+0000" appended so that they parse with the "HH:mm:ssZ"
        // pattern, and they are then formatted as "hh:mm a"; for example "09:00:00" becomes
        // "09:00:00+0000" before parsing.
        holder.shiftTimeView.setText(sf.getShift() != null ? AppUtils.formatDate(AppUtils.parseDate(sf.getShift().getStartTime() + "+0000", "HH:mm:ssZ"), "hh:mm a") + " - " + AppUtils.formatDate(AppUtils.parseDate(sf.getShift().getEndTime() + "+0000", "HH:mm:ssZ"), "hh:mm a") : null);
        // The empty-string concatenation turns each count into text; a bare int passed to setText
        // would be read as a string resource id.
        holder.onTimeView.setText("" + sf.getSummary().getOnTime());
        holder.lateView.setText("" + sf.getSummary().getLate());
        holder.insideView.setText("" + sf.getSummary().getCurrInsideOffice());
        holder.outsideView.setText("" + sf.getSummary().getCurrOutsideOffice());
        holder.notInView.setText("" + sf.getSummary().getAbsent());

        holder.shiftNameView.setTypeface(AppUtils.mediumTypeface);
        holder.shiftTimeView.setTypeface(AppUtils.mediumTypeface);
        holder.onTimeView.setTypeface(AppUtils.boldTypeface);
        holder.onTimeLabel.setTypeface(AppUtils.mediumTypeface);
        holder.lateView.setTypeface(AppUtils.boldTypeface);
        holder.lateLabel.setTypeface(AppUtils.mediumTypeface);
        holder.insideView.setTypeface(AppUtils.boldTypeface);
        holder.insideLabel.setTypeface(AppUtils.mediumTypeface);
        holder.outsideView.setTypeface(AppUtils.boldTypeface);
        holder.outsideLabel.setTypeface(AppUtils.mediumTypeface);
        holder.notInView.setTypeface(AppUtils.boldTypeface);
        holder.notInLabel.setTypeface(AppUtils.mediumTypeface);

        // sf is assigned in two branches, so it is not effectively final; this copy lets the
        // lambdas capture it.
        final ShiftInfo finalSf = sf;
        holder.onTimeLayout.setOnClickListener(v -> clickOnTime(finalSf, v));
        holder.lateLayout.setOnClickListener(v -> clickLate(finalSf, v));
        holder.insideLayout.setOnClickListener(v -> clickInside(finalSf, v));
        holder.outsideLayout.setOnClickListener(v -> clickOutside(finalSf, v));
        holder.notInLayout.setOnClickListener(v -> clickNotIn(finalSf, v));
    }

    @Override
    public ShiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dashboard_shift, parent, false);
        return new ShiftViewHolder(view);
    }

    public class ShiftViewHolder extends RecyclerView.ViewHolder {

        LinearLayout onTimeLayout;
        LinearLayout lateLayout;
        LinearLayout insideLayout;
        LinearLayout outsideLayout;
        LinearLayout notInLayout;
        TextView shiftNameView;
        TextView shiftTimeView;
        TextView onTimeLabel;
        TextView onTimeView;
        TextView lateLabel;
        TextView lateView;
        TextView insideLabel;
        TextView insideView;
        TextView outsideLabel;
        TextView outsideView;
        TextView notInLabel;
        TextView notInView;

        public ShiftViewHolder(View itemView) {
            super(itemView);
            onTimeLayout = itemView.findViewById(R.id.llOnTime);
            lateLayout = itemView.findViewById(R.id.llLate);
            insideLayout = itemView.findViewById(R.id.llInside);
            outsideLayout = itemView.findViewById(R.id.llOutside);
            notInLayout = itemView.findViewById(R.id.llNotIn);
            shiftNameView = itemView.findViewById(R.id.tvShiftName);
            shiftTimeView = itemView.findViewById(R.id.tvShiftTime);
            onTimeLabel = itemView.findViewById(R.id.tvOnTimeLabel);
            onTimeView = itemView.findViewById(R.id.tvOnTime);
            lateLabel = itemView.findViewById(R.id.tvLateLabel);
            lateView = itemView.findViewById(R.id.tvLate);
            insideLabel = itemView.findViewById(R.id.tvInsideLabel);
            insideView = itemView.findViewById(R.id.tvInside);
            outsideLabel = itemView.findViewById(R.id.tvOutsideLabel);
            outsideView = itemView.findViewById(R.id.tvOutside);
            notInLabel = itemView.findViewById(R.id.tvNotInLabel);
            notInView = itemView.findViewById(R.id.tvNotIn);
        }
    }

    private void clickOnTime(ShiftInfo shift, View v) {
        if(listener != null) {
            // For the total row getShift returns null, so the listener must accept a null shift,
            // which stands for all shifts.
            listener.onAttendanceClick(shift.getShift(), "onTime");
        }
    }

    private void clickLate(ShiftInfo shift, View v) {
        if(listener != null) {
            listener.onAttendanceClick(shift.getShift(), "late");
        }
    }

    private void clickInside(ShiftInfo shift, View v) {
        if(listener != null) {
            listener.onAttendanceClick(shift.getShift(), "inside");
        }
    }

    private void clickOutside(ShiftInfo shift, View v) {
        if(listener != null) {
            listener.onAttendanceClick(shift.getShift(), "outside");
        }
    }

    private void clickNotIn(ShiftInfo shift, View v) {
        if(listener != null) {
            listener.onAttendanceClick(shift.getShift(), "notIn");
        }
    }

    /**
     * The attendance type is one of the keys "onTime", "late", "inside", "outside" and "notIn",
     * used by the click handlers above.
     */
    public interface AttendanceClickListener {
        void onAttendanceClick(Shift shift, String attendanceType);
    }

    public void setListener(AttendanceClickListener listener) {
        this.listener = listener;
    }
}
