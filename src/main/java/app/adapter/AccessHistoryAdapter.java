/*
 * Binds access log entries from a Realm ordered collection into history rows that show month, day,
 * time, access point name, direction and an icon for the access mode. Rows whose log id exceeds
 * highlightThreshold get a five-second background flash. After the flash the threshold is raised
 * to that id, so the same entry does not flash again on a later bind. Each view holder keeps its
 * running animator so that a recycled holder can cancel it before it shows another entry.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import io.realm.OrderedRealmCollection;

import app.main.AppUtils;
import app.model.AccessLog;

public class AccessHistoryAdapter extends RecyclerView.Adapter<AccessHistoryAdapter.AccessHistoryViewHolder> {
    private Context context;
    private OrderedRealmCollection<AccessLog> entries;
    /**
     * Log ids strictly greater than this value count as new and are flashed. The delayed task in
     * highlightIfNew only ever raises it, while callers can set it to any value directly or
     * through setHighlightThreshold.
     */
    public int highlightThreshold;

    public AccessHistoryAdapter(Context context, OrderedRealmCollection<AccessLog> entries) {
        this.entries = entries;
        this.context = context;
    }

    private void highlightIfNew(final AccessHistoryViewHolder holder, final AccessLog accessLog) {
        // Holders are recycled, so an animation started for a previous entry must be stopped
        // first. Cancelling also fires onAnimationEnd, which resets the background to transparent.
        if (holder.highlightAnimator != null) {
            holder.highlightAnimator.cancel();
            holder.highlightAnimator = null;
        }
        if (accessLog.getId() > highlightThreshold) {
            // Fades from 0, which is fully transparent, to a light red. With REVERSE and 4 repeats
            // it plays 5 passes of 1000 ms (forward, back, forward, back, forward), so it ends on
            // the red, which onAnimationEnd then clears.
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, Color.rgb(241, 170, 170));
            valueAnimator.setDuration(1000);
            valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            valueAnimator.setRepeatCount(4);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.mainLayout.setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            valueAnimator.start();
            holder.highlightAnimator = valueAnimator;
            // The delay equals the whole animation: 1000 × (4 + 1) = 5000 ms. Only then is the
            // threshold raised, and only if this id is still above it, so the threshold never
            // moves down. An entry rebound during the flash restarts it. The no-argument Handler
            // uses the looper of the binding thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (accessLog.getId() > highlightThreshold) {
                        highlightThreshold = accessLog.getId();
                    }
                }
            }, valueAnimator.getDuration() * (valueAnimator.getRepeatCount() + 1));
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(AccessHistoryAdapter.AccessHistoryViewHolder holder, int position) {
        final AccessLog accessLog = entries.get(position);

        holder.monthView.setText(accessLog.getAccessedAt("MMM"));
        holder.dateView.setText(accessLog.getAccessedAt("dd"));
        holder.timeView.setText(accessLog.getAccessedAt("hh:mm a"));
        // Every field is set or cleared on each bind, because a recycled holder would otherwise
        // keep the previous entry's text, colour and icon.
        if (accessLog.getAccessPoint() == null)
            holder.doorView.setText(null);
        else
            holder.doorView.setText(accessLog.getAccessPoint().getName());

        if (accessLog.getDirection() != null)
            holder.typeView.setText(accessLog.getDirection().toUpperCase());
        else
            holder.typeView.setText(null);

        highlightIfNew(holder, accessLog);

        holder.monthView.setTypeface(AppUtils.mediumTypeface);
        holder.dateView.setTypeface(AppUtils.regularTypeface);
        holder.timeView.setTypeface(AppUtils.mediumTypeface);
        holder.doorView.setTypeface(AppUtils.mediumTypeface);
        holder.typeView.setTypeface(AppUtils.boldTypeface);

        // equalsIgnoreCase returns false for a null direction, so a missing direction falls
        // through to black.
        if ("entry".equalsIgnoreCase(accessLog.getDirection()))
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        else if ("exit".equalsIgnoreCase(accessLog.getDirection()))
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        else
            holder.typeView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        // A switch on a null String throws NullPointerException, hence the null check. Modes other
        // than "qr" and "card" also clear the icon.
        if (accessLog.getAccessMode() != null) {
            switch (accessLog.getAccessMode()) {
                case "qr":
                    holder.sourceIcon.setImageResource(R.drawable.ic_baseline_qr_code_2_24);
                    break;
                case "card":
                    holder.sourceIcon.setImageResource(R.drawable.ic_nfc);
                    break;
                default:
                    holder.sourceIcon.setImageDrawable(null);
                    break;
            }
        } else {
            holder.sourceIcon.setImageDrawable(null);
        }
    }

    @Override
    public AccessHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the layout params are resolved.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_user_details, parent, false);
        return new AccessHistoryViewHolder(layout);
    }

    public void setHighlightThreshold(int highlightThreshold) {
        this.highlightThreshold = highlightThreshold;
    }

    public class AccessHistoryViewHolder extends RecyclerView.ViewHolder {
        CoordinatorLayout mainLayout;
        View cardView;
        ImageView sourceIcon;
        TextView monthView;
        TextView dateView;
        TextView timeView;
        TextView doorView;
        TextView typeView;
        /**
         * The animator currently flashing this holder's row, or null. It is kept so that the next
         * bind can cancel it.
         */
        ValueAnimator highlightAnimator;


        public AccessHistoryViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            monthView = itemView.findViewById(R.id.month);
            dateView = itemView.findViewById(R.id.date);
            timeView = itemView.findViewById(R.id.time);
            doorView = itemView.findViewById(R.id.door);
            typeView = itemView.findViewById(R.id.type);
            sourceIcon = itemView.findViewById(R.id.source);
            mainLayout = itemView.findViewById(R.id.main);
        }
    }
}
