/*
 * Binds a list of attendance records to dashboard rows, each showing a user's name plus a label
 * and a value chosen by the mode string fixed at construction. onCreateViewHolder inflates a row,
 * and its holder looks up the three text views once. onBindViewHolder then fills them for each
 * position from check-in or check-out times, lateness minutes, or an absence status derived by
 * getStatusText. The adapter keeps the caller's list itself rather than a copy, so changes to it
 * show once the adapter is notified.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;

import app.main.AppUtils;
import app.model.AttendanceRecord;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {

    ArrayList<AttendanceRecord> items;
    String mode;
    Context context;
    /**
     * Checks causes in a fixed priority: compulsory holiday name, then discretionary holiday name,
     * then "Week Off", then leave entries. When none applies, including an empty leave list, the
     * result is "Absent".
     */
    private String getStatusText(AttendanceRecord record) {
        if (record.getCompulsoryHoliday() != null) {
            return record.getCompulsoryHoliday();
        } else if (record.getDiscretionaryHoliday() != null) {
            return record.getDiscretionaryHoliday();
        } else if (record.isWeekOff()) {
            return "Week Off";
        } else if (record.getLeave() != null && record.getLeave().size() > 0) {
            // A single full-day leave shows just its name.
            if (record.getLeave().size() == 1 && record.getLeave().get(0).isFullDay()) {
                return record.getLeave().get(0).getLeaveName();
            } else if (record.getLeave().size() == 1) {
                // A single half-day leave is paired with "Absent" for the other half, in day
                // order: a first-half leave named Sick gives "Sick : Absent", a second-half one
                // gives "Absent : Sick".
                return record.getLeave().get(0).isFirstHalf() ? record.getLeave().get(0).getLeaveName() + " : " + "Absent" : "Absent" + " : " + record.getLeave().get(0).getLeaveName();
            } else {
                // With two or more entries only the first two are used, and the first-half one is
                // placed first. For example, if entry 0 is a second-half Casual and entry 1 is
                // Sick, the result is "Sick : Casual".
                if (record.getLeave().get(0).isFirstHalf())
                    return record.getLeave().get(0).getLeaveName() + " : " + record.getLeave().get(1).getLeaveName();
                else
                    return record.getLeave().get(1).getLeaveName() + " : " + record.getLeave().get(0).getLeaveName();
            }
        }
        return "Absent";
    }
    public AttendanceAdapter(Context context, ArrayList<AttendanceRecord> items, String mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        AttendanceRecord item = items.get(position);
        holder.nameText.setText(item.getUser().getName());
        // Each mode sets both the label and the value. An unrecognised mode clears both, so a
        // recycled row never keeps text from an earlier bind.
        switch (mode) {
            case "inside":
                holder.timeLabel.setText("Entered at");
                holder.timeText.setText(AppUtils.formatDate(item.getLastCheckIn(), "hh:mm a"));
                break;
            case "outside":
                holder.timeLabel.setText("Exited at");
                holder.timeText.setText(AppUtils.formatDate(item.getLastCheckOut(), "hh:mm a"));
                break;
            case "onTime":
                holder.timeLabel.setText("Entered at");
                holder.timeText.setText(AppUtils.formatDate(item.getFirstCheckIn(), "hh:mm a"));
                break;
            case "late":
                holder.timeLabel.setText("Late by");
                // Below 60 the raw minute count is shown, for example "45 minutes".
                if(item.getLateEntryByMinutes()<60) {
                    holder.timeText.setText(item.getLateEntryByMinutes() + " minutes");
                }else{
                    // From 60 minutes on, the count is parsed with the "mm" pattern and
                    // reformatted through AppUtils, with no arithmetic here. The HH part is
                    // zero-padded 24-hour style.
                    holder.timeText.setText(AppUtils.formatDate(AppUtils.parseDate("" + item.getLateEntryByMinutes(), "mm"), "HH 'hours', mm 'minutes'"));
                }
                break;
            case "notIn":
                holder.timeLabel.setText("Not In");
                holder.timeText.setText(getStatusText(item));
                break;
            default:
                holder.timeLabel.setText(null);
                holder.timeText.setText(null);
                break;
        }
        // Typefaces are reapplied on every bind instead of once per holder.
        holder.nameText.setTypeface(AppUtils.mediumTypeface);
        holder.timeLabel.setTypeface(AppUtils.mediumTypeface);
        holder.timeText.setTypeface(AppUtils.mediumTypeface);
    }
    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_attendance_user, parent, false);
        return new AttendanceViewHolder(itemView);
    }

    /**
     * Caches the row's views so that binding does no repeated findViewById lookups.
     */
    class AttendanceViewHolder extends RecyclerView.ViewHolder{
        TextView nameText, timeText, timeLabel;
        public AttendanceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvName);
            timeText = itemView.findViewById(R.id.tvTime);
            timeLabel = itemView.findViewById(R.id.tvTimeLabel);
        }
    }
}
