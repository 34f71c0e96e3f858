/*
 * Shows a flat list of Holiday objects. Entries whose category is exactly "HOLIDAY_HEADER" render
 * as section headers titled with their validFrom text. Every other entry renders as a card with
 * date, name, category and status. Card, Apply and Withdraw taps are forwarded to the
 * HolidayActionListener passed in, and the adapter never changes the list itself.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.Date;
import java.util.List;

import app.main.AppUtils;
import app.model.Holiday;

public class HolidayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Holiday> holidays;
    private HolidayActionListener listener;

    public HolidayAdapter(List<Holiday> holidays, HolidayActionListener listener) {
        this.holidays = holidays;
        this.listener = listener;
    }

    private void onApplyClicked(final Holiday holiday, View view) {
        listener.onApply(holiday);
    }

    private void onWithdrawClicked(final Holiday holiday, View view) {
        listener.onWithdraw(holiday);
    }

    private void onCardClicked(final Holiday holiday, View view) {
        listener.onCardClick(holiday);
    }

    @Override
    public int getItemCount() {
        return holidays.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 2 is a header and 1 is a holiday card, and onCreateViewHolder inflates by the
        // same numbers. Category must be non-null here because equals is called on it.
        if (holidays.get(position).getCategory().equals("HOLIDAY_HEADER"))
            return 2;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HolidayAdapter.HolidayViewHolder) {
            final HolidayAdapter.HolidayViewHolder item = (HolidayAdapter.HolidayViewHolder) holder;
            final Holiday holiday = holidays.get(position);
            // validFrom is parsed with the pattern yyyy-MM-dd. The result then feeds the "MMM" and
            // "dd" date views.
            Date date = AppUtils.parseDate(holiday.getValidFrom(), "yyyy-MM-dd");

            item.monthView.setText(AppUtils.formatDate(date, "MMM"));
            item.dayOfMonthView.setText(AppUtils.formatDate(date, "dd"));
            item.holidayNameView.setText(holiday.getHolidayName());
            // Upper-cases only the first letter, so "public" becomes "Public". An empty category
            // would make substring(0, 1) throw, so the category must be non-empty.
            item.categoryView.setText(holiday.getCategory().substring(0, 1).toUpperCase() + holiday.getCategory().substring(1));
            item.applyButton.setOnClickListener(view -> onApplyClicked(holiday, view));
            item.withdrawButton.setOnClickListener(view -> onWithdrawClicked(holiday, view));

            /* if the holiday status is non empty, show it and hook it up to the card */
            if (holiday.getStatus() != null && !holiday.getStatus().isEmpty()) {
                item.statusView.setText(holiday.getStatus().substring(0, 1).toUpperCase() + holiday.getStatus().substring(1));
                item.statusView.setVisibility(View.VISIBLE);
                item.card.setOnClickListener(view -> onCardClicked(holiday, view));
            } else {
                // INVISIBLE keeps the status's space in the layout. The card listener is cleared
                // so that a recycled holder does not keep the click of an earlier holiday that had
                // a status.
                item.statusView.setVisibility(View.INVISIBLE);
                item.card.setOnClickListener(null);
            }

            // A discretionary holiday with no status shows Apply only. One whose status is
            // "pending" shows Withdraw only. Any other status, or any other category, shows
            // neither button. Both click listeners are attached on every bind whatever the
            // visibility.
            if ("discretionary".equalsIgnoreCase(holiday.getCategory())) {
                if (holiday.getStatus() == null || holiday.getStatus().isEmpty()) {
                    item.applyButton.setVisibility(View.VISIBLE);
                } else if ("pending".equalsIgnoreCase(holiday.getStatus())) {
                    item.applyButton.setVisibility(View.GONE);
                    item.withdrawButton.setVisibility(View.VISIBLE);
                    // Returns early so that the Withdraw-hiding step below is skipped for pending
                    // holidays.
                    return;
                } else {
                    item.applyButton.setVisibility(View.GONE);
                }
            } else {
                item.applyButton.setVisibility(View.GONE);
            }

            item.withdrawButton.setVisibility(View.GONE);

        } else {
            final HolidayAdapter.HolidayHeaderViewHolder item = (HolidayAdapter.HolidayHeaderViewHolder) holder;
            item.titleView.setText(holidays.get(position).getValidFrom());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1 gets the header layout.
        if (viewType == 1) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_holiday_list, parent, false);
            return new HolidayViewHolder(item);
        } else {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_holiday_list, parent, false);
            return new HolidayHeaderViewHolder(item);
        }
    }

    class HolidayViewHolder extends RecyclerView.ViewHolder {
        private CardView card;

        private TextView monthView;
        private TextView dayOfMonthView;

        private TextView holidayNameView;
        private TextView categoryView;
        private TextView statusView;
        private Button applyButton;
        private Button withdrawButton;

        public HolidayViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.card);
            monthView = itemView.findViewById(R.id.month);
            dayOfMonthView = itemView.findViewById(R.id.dayOfMonth);
            holidayNameView = itemView.findViewById(R.id.holidayName);
            categoryView = itemView.findViewById(R.id.holidayCategory);
            statusView = itemView.findViewById(R.id.holidayStatus);
            applyButton = itemView.findViewById(R.id.applyButton);
            withdrawButton = itemView.findViewById(R.id.withdrawButton);
        }
    }

    class HolidayHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HolidayHeaderViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Receives the holiday whose Apply, Withdraw or card was tapped. onCardClick can only fire for
     * holidays with a non-empty status, since only those get a card listener.
     */
    public interface HolidayActionListener {
        void onApply(final Holiday holiday);
        void onWithdraw(final Holiday holiday);

        void onCardClick(final Holiday holiday);
    }

}
