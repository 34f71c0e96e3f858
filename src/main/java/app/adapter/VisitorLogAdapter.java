/*
 * Shows a visitor's access log entries and flashes rows whose entries are newer than a seen
 * threshold. Each bind first cancels any highlight still running on the recycled holder. It then
 * fills in the time, visitor name, access point and direction, colours the direction and picks an
 * icon for the access mode. A log whose id is above seenThreshold gets a pulsing background. The
 * threshold rises to that id only after the pulse has finished, so rebinding the row before then
 * flashes it again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import io.realm.RealmList;

import app.main.AppUtils;
import app.model.AccessLog;
import androidx.core.content.ContextCompat;

public class VisitorLogAdapter extends RecyclerView.Adapter<VisitorLogAdapter.VisitorLogViewHolder> {

    private RealmList<AccessLog> logs;
    private Context context;
    /**
     * Log ids at or below this value count as already seen and are not highlighted.
     */
    public int seenThreshold;

    public VisitorLogAdapter(Context context, RealmList<AccessLog> logs) {
        this.logs = logs;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VisitorLogViewHolder holder, int position) {
        AccessLog log = logs.get(position);
        // Cancelling also fires onAnimationEnd, which resets the background, so a recycled row
        // does not keep flashing for a different entry.
        if (holder.highlightAnim != null)
            holder.highlightAnim.cancel();
        holder.time.setText(log.getAccessedAt("hh:mm a"));
        holder.userName.setText(log.getVisitor().getVisitorName());

        if (log.getAccessPoint() == null)
            holder.barrierName.setText(null);
        else
            holder.barrierName.setText(log.getAccessPoint().getName());

        // The direction is shown upper-cased, so "entry" reads "ENTRY", and a missing direction
        // clears the text. The colouring that follows ignores case and shows any value other than
        // entry or exit, null included, in black.
        if (log.getDirection() != null)
            holder.entryType.setText(log.getDirection().toUpperCase());
        else
            holder.entryType.setText(null);

        if (log.getId() > seenThreshold)
            animateHighlight(holder, log); // will also increase threshold

        // fonts
        holder.time.setTypeface(AppUtils.mediumTypeface);
        holder.barrierName.setTypeface(AppUtils.mediumTypeface);
        holder.entryType.setTypeface(AppUtils.boldTypeface);

        // color
        if ("entry".equalsIgnoreCase(log.getDirection()))
            holder.entryType.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        else if ("exit".equalsIgnoreCase(log.getDirection()))
            holder.entryType.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        else
            holder.entryType.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));



        // set entry type image
        if (log.getAccessMode() != null) {
            // Each return skips the final line so the icon just set is kept. An unknown or null
            // mode falls through and clears the image, which matters for recycled rows.
            switch (log.getAccessMode()) {
                case "qr":
                    holder.source.setImageResource(R.drawable.ic_baseline_qr_code_2_24);
                    return;
                case "card":
                    holder.source.setImageResource(R.drawable.card);
                    return;
            }
        }
        holder.source.setImageDrawable(null);
    }


    @NonNull
    @Override
    public VisitorLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_visitor_logs, parent, false);
        return new VisitorLogViewHolder(view);
    }

    public class VisitorLogViewHolder extends RecyclerView.ViewHolder {
        TextView barrierName;
        TextView userName;
        TextView time;
        TextView entryType;
        ImageView source;
        LinearLayout main;
        ValueAnimator highlightAnim;

        public VisitorLogViewHolder(@NonNull View itemView) {
            super(itemView);

            barrierName = (TextView) itemView.findViewById(R.id.barrierName);
            userName = (TextView) itemView.findViewById(R.id.userName);
            time = (TextView) itemView.findViewById(R.id.time);
            entryType = (TextView) itemView.findViewById(R.id.entryType);
            source = (ImageView) itemView.findViewById(R.id.source);
            main = (LinearLayout) itemView.findViewById(R.id.main);
        }
    }

    private void animateHighlight(VisitorLogViewHolder holder, AccessLog log) {
        // Animates from 0, a fully transparent colour, to a light red.
        final ValueAnimator colorAnim = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                0,
                Color.rgb(235, 170, 171));

        colorAnim.setDuration(1000);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        // Four repeats give five runs of 1000 ms each, alternating direction, so the colour pulses
        // up and down and finishes on the light red. The end listener then clears it.
        colorAnim.setRepeatCount(4);

        colorAnim.addUpdateListener((ValueAnimator animator) -> {
            int color = (Integer) animator.getAnimatedValue();
            holder.main.setBackgroundColor(color);
        });

        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                holder.main.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        holder.highlightAnim = colorAnim;
        colorAnim.start();

        // The delay is 1000 × (4 + 1) = 5000 ms, the pulse's total length. After it, the threshold
        // moves up to this log's id unless it is already higher.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (log.getId() > seenThreshold)
                    seenThreshold = log.getId();
            }
        }, colorAnim.getDuration() * (colorAnim.getRepeatCount() + 1));
        // above line works as a callback after animation end
    }

    /**
     * Changes which ids count as new but does not rebind, so the change applies as rows are next
     * bound.
     */
    public void setSeenThreshold(int itemId) {
        seenThreshold = itemId;
    }
}
