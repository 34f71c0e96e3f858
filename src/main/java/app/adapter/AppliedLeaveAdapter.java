/*
 * Shows a user's leave requests as cards in a RecyclerView, one LeaveRequest per row.
 * onCreateViewHolder inflates the card layout, and the holder caches its views. onBindViewHolder
 * then fills in the leave name, a capitalised status tinted by its value, and either one date or a
 * from–to range. A tap on a card sends the LeaveRequest bound to it to the LeaveClickListener
 * given to the constructor. The list is held by reference, so a caller that changes it must notify
 * the adapter itself.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.Date;
import java.util.List;

import app.main.AppUtils;
import app.model.LeaveRequest;
import androidx.core.content.ContextCompat;

public class AppliedLeaveAdapter extends RecyclerView.Adapter<AppliedLeaveAdapter.AppliedLeaveViewHolder> {

    public List<LeaveRequest> leaves;
    public Context context;
    private LeaveClickListener listener;

    public AppliedLeaveAdapter(Context context, List<LeaveRequest> leaves,
                               LeaveClickListener listener) {
        this.context = context;
        this.leaves = leaves;
        this.listener = listener;
    }

    /**
     * The view argument is ignored; only the leave bound to the tapped card is passed on.
     */
    private void onLeaveClick(LeaveRequest leave, View view) {
        listener.onLeaveSelected(leave);
    }

    @Override
    public int getItemCount() {
        return leaves.size();
    }
    @Override
    public void onBindViewHolder(@NonNull AppliedLeaveViewHolder holder, int position) {
        LeaveRequest leave = leaves.get(position);
        holder.leaveName.setText(leave.getLeaveName());
        holder.leaveName.setTypeface(AppUtils.mediumTypeface);
        // Only the first character is upper-cased, so "approved" shows as "Approved". A null or
        // empty status is set as it is, which keeps substring from running on nothing.
        if (leave.getStatus() != null && leave.getStatus().length() > 0) {
            holder.status.setText(leave.getStatus().substring(0, 1).toUpperCase() + leave.getStatus().substring(1));
        } else {
            holder.status.setText(leave.getStatus());
        }
        // Colour matching uses the raw status and is case-sensitive, so a status stored as
        // "Approved" falls through to the default colour.
        if ("approved".equals(leave.getStatus()))
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        else if ("rejected".equals(leave.getStatus()))
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        else if ("pending".equals(leave.getStatus()))
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        else if ("cancelled".equals(leave.getStatus()))
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        else
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        // Compares the raw "yyyy-MM-dd" strings. Equal strings mean a single-day leave, which is
        // shown as one date in "dd MMM, yyyy" form.
        if ((leave.getValidFrom()).equals(leave.getValidTill()))
        {
            Date validFrom = AppUtils.parseDate(leave.getValidFrom(), "yyyy-MM-dd");
            String appliedDate = AppUtils.formatDate(validFrom, "dd MMM, yyyy");
            holder.appliedDate.setText(appliedDate);
        }
        else
        {
            Date validFrom = AppUtils.parseDate(leave.getValidFrom(), "yyyy-MM-dd");
            Date validTill = AppUtils.parseDate(leave.getValidTill(), "yyyy-MM-dd");
            String fromDate = AppUtils.formatDate(validFrom, "dd MMM, yyyy");
            String tillDate = AppUtils.formatDate(validTill, "dd MMM, yyyy");
            // A multi-day leave reads as the two formatted dates joined by " to ".
            holder.appliedDate.setText(fromDate + " " +"to"+ " " + tillDate);

        }


        // Event handlers
        holder.card.setOnClickListener(v -> onLeaveClick(leave, v));
    }
    @NonNull
    @Override
    public AppliedLeaveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int
            viewType) {
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        View
                view=inflater.inflate(R.layout. item_applied_leave_status_list,parent,
                false);
        return new AppliedLeaveViewHolder(view);
    }
    public class AppliedLeaveViewHolder extends RecyclerView.ViewHolder
    {
        TextView leaveName;
        TextView appliedDate;
        TextView status;
        CardView card;
        public AppliedLeaveViewHolder(View itemView) {
            super(itemView);
            leaveName=(TextView) itemView.findViewById(R.id. leaveName);
            appliedDate=(TextView)itemView.findViewById(R.id. appliedDate);
            status=(TextView)itemView.findViewById(R.id. status);
            card = (CardView)itemView.findViewById(R.id.appliedLeaveStatusCard);
        }
    }
    /**
     * Implemented by the screen that hosts the list, to react when the user picks a leave.
     */
    public interface LeaveClickListener {
        void onLeaveSelected(LeaveRequest leave);
    }
}
