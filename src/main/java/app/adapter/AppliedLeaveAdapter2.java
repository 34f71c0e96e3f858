/*
 * Shows leave requests and discretionary holidays together in one RecyclerView, with every row
 * using the same card layout. onBindViewHolder checks the runtime type of each Categorized item
 * and hands it to bindLeave or bindHoliday. Each of these fills in the name, the type label, a
 * capitalized status, a status colour and a date or date range. Tapping a card goes through a
 * small private handler to the LeaveActionListener given to the constructor, and the bound item is
 * passed back. The list is read in place from the caller's reference, so edits to it show up after
 * the usual notify calls.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.List;

import app.main.AppUtils;
import app.model.Categorized;
import app.model.Holiday;
import app.model.LeaveRequest;
import androidx.core.content.ContextCompat;

public class AppliedLeaveAdapter2 extends RecyclerView.Adapter<AppliedLeaveAdapter2.AppliedLeaveViewHolder> {

    public Context context;
    /**
     * Kept by reference rather than copied, so getItemCount and onBindViewHolder always see the
     * caller's current contents.
     */
    public List<Categorized> items;
    private LeaveActionListener listener;

    public AppliedLeaveAdapter2(Context context, List<Categorized> items, LeaveActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AppliedLeaveViewHolder holder, int i) {

        Categorized data = items.get(i);
        // An item that is neither a LeaveRequest nor a Holiday is not bound at all, so a recycled
        // holder keeps the text and click listener of the row it showed before.
        if(data instanceof LeaveRequest) {
            bindLeave(holder, (LeaveRequest) data);
        }
        else if(data instanceof Holiday) {
            bindHoliday(holder, (Holiday) data);
        }
    }

    private void bindLeave(AppliedLeaveViewHolder holder, LeaveRequest leave) {
        holder.userNameView.setText(leave.getEmployeeName());
        holder.userNameView.setTypeface(AppUtils.mediumTypeface);

        holder.typeView.setText(leave.getLeaveName());

        // Only the first character is upper-cased, so "pending" is shown as "Pending"; a null or
        // empty status is passed to setText unchanged.
        if(leave.getStatus() != null && leave.getStatus().length() > 0) {
            holder.statusView.setText(leave.getStatus().substring(0, 1).toUpperCase() + leave.getStatus().substring(1));
        }
        else {
            holder.statusView.setText(leave.getStatus());
        }

        // Colours are chosen from the raw status before capitalization, and the comparisons are
        // exact and case-sensitive, so "Approved" would fall through to colorPrimaryDark.
        if("approved".equals(leave.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        } else if("rejected".equals(leave.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }else if("pending".equals(leave.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else if("cancelled".equals(leave.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        } else {
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
        holder.statusView.setTypeface(AppUtils.mediumTypeface);


        // validFrom must be non-null because equals is called on it. Equal strings show a single
        // date; otherwise both ends are parsed as yyyy-MM-dd, reformatted as "dd MMM, yyyy" and
        // joined with " to ".
        if(leave.getValidFrom().equals(leave.getValidTill())) {
            String fromStr = AppUtils.formatDate(AppUtils.parseDate(leave.getValidFrom(), "yyyy-MM-dd"), "dd MMM, yyyy");
            holder.appliedDateView.setText(fromStr);
        }
        else {
            String fromStr = AppUtils.formatDate(AppUtils.parseDate(leave.getValidFrom(), "yyyy-MM-dd"), "dd MMM, yyyy");
            String tillStr = AppUtils.formatDate(AppUtils.parseDate(leave.getValidTill(), "yyyy-MM-dd"), "dd MMM, yyyy");
            holder.appliedDateView.setText(fromStr + " to " + tillStr);
        }

        // The click listener is replaced on every bind, so a recycled card always reports the item
        // it currently shows.
        holder.leaveCard.setOnClickListener(v -> onLeaveClick(leave, v));
    }

    private void bindHoliday(AppliedLeaveViewHolder holder, Holiday holiday) {
        holder.userNameView.setText(holiday.getEmployeeName());
        holder.userNameView.setTypeface(AppUtils.mediumTypeface);

        // Holidays have no type name of their own, so the type line always shows the
        // discretionary_holiday string resource.
        holder.typeView.setText(holder.itemView.getContext().getString(R.string.discretionary_holiday));

        // Status text, colour and dates follow exactly the same rules as in bindLeave.
        if(holiday.getStatus() != null && holiday.getStatus().length() > 0) {
            holder.statusView.setText(holiday.getStatus().substring(0, 1).toUpperCase() + holiday.getStatus().substring(1));
        }
        else {
            holder.statusView.setText(holiday.getStatus());
        }

        if("approved".equals(holiday.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        } else if("rejected".equals(holiday.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }else if("pending".equals(holiday.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        } else if("cancelled".equals(holiday.getStatus())){
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        } else {
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
        holder.statusView.setTypeface(AppUtils.mediumTypeface);


        if(holiday.getValidFrom().equals(holiday.getValidTill())) {
            String fromStr = AppUtils.formatDate(AppUtils.parseDate(holiday.getValidFrom(), "yyyy-MM-dd"), "dd MMM, yyyy");
            holder.appliedDateView.setText(fromStr);
        }
        else {
            String fromStr = AppUtils.formatDate(AppUtils.parseDate(holiday.getValidFrom(), "yyyy-MM-dd"), "dd MMM, yyyy");
            String tillStr = AppUtils.formatDate(AppUtils.parseDate(holiday.getValidTill(), "yyyy-MM-dd"), "dd MMM, yyyy");
            holder.appliedDateView.setText(fromStr + " to " + tillStr);
        }

        holder.leaveCard.setOnClickListener(v -> onHolidayClick(holiday, v));
    }

    @Override
    public AppliedLeaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_applied_leave_list, parent, false);
        return new AppliedLeaveViewHolder(view);
    }

    /**
     * Looks up the card's five views once, when the holder is created, so that binding only sets
     * their values.
     */
    public class AppliedLeaveViewHolder extends RecyclerView.ViewHolder {

        TextView userNameView;
        TextView appliedDateView;
        TextView statusView;
        TextView typeView;
        CardView leaveCard;
        public AppliedLeaveViewHolder(View itemView) {
            super(itemView);
            userNameView = itemView.findViewById(R.id.userName);
            appliedDateView = itemView.findViewById(R.id.appliedDate);
            statusView = itemView.findViewById(R.id.status);
            typeView = itemView.findViewById(R.id.type);
            leaveCard = itemView.findViewById(R.id.appliedLeaveCard);
        }
    }

    private void onLeaveClick(LeaveRequest leave, View v) {
        // The listener is called without a null check, so the constructor must be given a non-null
        // listener before any card is tapped.
        listener.onItemClick(leave);
    }

    private void onHolidayClick(Holiday holiday, View v) {
        listener.onItemClick(holiday);
    }

    /**
     * Both kinds of row report through this one callback, and the receiver tells a leave from a
     * holiday by checking the item's type.
     */
    public interface LeaveActionListener {
        void onItemClick(Categorized item);
    }
}
