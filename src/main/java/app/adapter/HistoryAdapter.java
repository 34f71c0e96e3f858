/*
 * Renders AccessLog entries from a RealmList as history rows. Each row shows month, day, time with
 * its timezone abbreviation, a door or access-point name, a direction and an icon for the access
 * method. Binding also marks denied-access and door-state events, and flashes rows whose id is
 * greater than latestTime. flashEvent then raises latestTime once the flash has finished, so those
 * rows are not treated as new again. Row taps go to an optional OnItemClickListener set through
 * setListener, and callers can set latestTime to choose which rows count as new.
 */
package app.adapter;

import static android.content.ContentValues.TAG;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.main.AppUtils;
import app.model.AccessLog;

import com.pelnetro.smartaccess.R;

import io.realm.RealmList;

import androidx.core.content.ContextCompat;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {
    /**
     * Backing list given at construction; every bind and the item count read it by position.
     */
    private RealmList<AccessLog> events;
    private Context context;
    /**
     * Threshold compared with AccessLog ids: an event whose id exceeds it is treated as new and
     * flashed. It is public, and it can also be set through setLatestTime.
     */
    public int latestTime;
    /**
     * Stays null until setListener is called; onItemClicked checks for null.
     */
    private OnItemClickListener listener;

    public HistoryAdapter(Context context, RealmList<AccessLog> items) {
        this.events = items;
        this.context = context;
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int i) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.item_history_user_details, parent, false);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(final HistoryHolder holder, final int i) {
        // Keeps this holder out of the recycle pool, so its views and any flash animation are not
        // handed to another position.
        holder.setIsRecyclable(false);
        final AccessLog current = events.get(i);
        holder.month.setText(current.getMonthShortName());
        holder.date.setText(current.getDayOfMonth());
        // The time text is the zoned time followed by the zone abbreviation in parentheses, so
        // "10:15" with "CET" shows as "10:15 (CET)".
        holder.time.setText(current.getTimezonedAccess().getTime()+" ("+current.getTimezonedAccess().getTzAbbr()+")");
        // Geo events get a fixed label instead of a door name; other events without an access
        // point show empty text.
        if("geo".equals(current.getAccessType()))
            holder.door.setText("GPS Access");
        else if (current.getAccessPoint() == null)
            holder.door.setText(null);
        else
            holder.door.setText(current.getAccessPoint().getName());
            
        // A null or empty direction hides the direction label; otherwise the label is upper-cased,
        // so "entry" shows as "ENTRY".
        if (null == current.getDirection() || "".equals(current.getDirection())) {
            holder.type.setVisibility(View.GONE);
        } else {
            holder.type.setText(current.getDirection().toUpperCase());
        }

        // Cancels any animation left on this holder before deciding whether to start a new one.
        if (holder.flashAnim != null)
            holder.flashAnim.cancel();
        // With latestTime 100, an event with id 105 flashes and an event with id 100 does not.
        if (current.getId() > latestTime) {
            flashEvent(holder, current);
        }

        holder.month.setTypeface(AppUtils.mediumTypeface);
        holder.date.setTypeface(AppUtils.regularTypeface);
        holder.time.setTypeface(AppUtils.mediumTypeface);
        holder.door.setTypeface(AppUtils.mediumTypeface);
        holder.type.setTypeface(AppUtils.boldTypeface);

        // Direction colour is matched ignoring case: entry is green, exit is red, and anything
        // else, including null, is black.
        if ("entry".equalsIgnoreCase(current.getDirection())) {
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        } else if("exit".equalsIgnoreCase(current.getDirection())){
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }
        else{
            holder.type.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        }

        // Picks the source icon from the access type string; a null type leaves the icon empty.
        if (null != current.getAccessType()) {
            Log.d(TAG, "onBindViewHolder: Type: " + current.getAccessType());
            switch (current.getAccessType()) {
                case "mobile":
                    Log.d(TAG, "onBindViewHolder: AccessMode: " + current.getMobileAccessMode());
                    // Both named mobile modes clear any tint and colour filter so their drawables
                    // show in their own colours; any other mobile mode gets the bluetooth icon
                    // without clearing the tint.
                    if ("clicktoaccess".equalsIgnoreCase(current.getMobileAccessMode())) {
                        holder.source.clearColorFilter();
                        holder.source.setImageTintList(null);
                        holder.source.setImageResource(R.drawable.click_to_access);
                    } else if ("taptoaccess".equalsIgnoreCase(current.getMobileAccessMode())) {
                        holder.source.clearColorFilter();
                        holder.source.setImageTintList(null);
                        holder.source.setImageResource(R.drawable.tap_to_access);
                    } else {
                        holder.source.setImageResource(R.drawable.ic_bluetooth);
                    }
                    break;
                case "card":
                    holder.source.setImageResource(R.drawable.ic_nfc);
                    break;
                case "fingerprint":
                    holder.source.setImageResource(R.drawable.ic_fingerprint);
                    break;
                case "geo":
                    holder.source.setImageResource(android.R.drawable.ic_dialog_map);
                    break;
                case "face":
                    holder.source.setImageResource(R.drawable.face_icon);
                    break;
                case "remote":
                    holder.source.setImageResource(R.drawable.ic_cloud);
                    break;
                case "app_remote":
                    holder.source.clearColorFilter();
                    holder.source.setImageTintList(null);
                    holder.source.setImageResource(R.drawable.ic_app_remote);
                    break;
                case "web_remote":
                    holder.source.clearColorFilter();
                    holder.source.setImageTintList(null);
                    // The web-remote icon also sets its view width to 24 dp, converted to pixels
                    // by AppUtils.dipToPixels.
                    holder.source.getLayoutParams().width = AppUtils.dipToPixels(context.getResources(), 24);
                    holder.source.setImageResource(R.drawable.ic_web_remote);
                    break;
                // Unrecognised access types leave the icon empty.
                default:
                    holder.source.setImageDrawable(null);
                    break;
            }
        } else {
            holder.source.setImageDrawable(null);
        }

        // Denied access shows a red "Access Denied" label. This check runs before the door-state
        // check, which can replace the label text.
        if(current.getEventType() != null && current.getEventType().equals("access_denied")){
            holder.eventType.setVisibility(View.VISIBLE);
            holder.eventType.setText("Access Denied");
            holder.eventType.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        }

        // Door-state events hide the type/source row and show the cause; every other event hides
        // the cause and shows the type/source row.
        if(current.getEventType() != null && current.getEventType().equals("door_state_changed")) {
            holder.typeSourceLayout.setVisibility(View.GONE);
            holder.eventType.setVisibility(View.VISIBLE);
            holder.eventType.setText("Door State Changed");
            holder.eventCause.setVisibility(View.VISIBLE);
            holder.eventCause.setText(current.getEventCause());
        } else {
            holder.eventCause.setVisibility(View.GONE);
            holder.typeSourceLayout.setVisibility(View.VISIBLE);
        }


        // The click handler captures this bind's AccessLog itself rather than a position.
        holder.card.setOnClickListener(v -> onItemClicked(current, v));
    }

    // Pulses the row background for an event newer than latestTime, then records it as seen.
    private void flashEvent(final HistoryHolder holder, final AccessLog current) {
        // Animates from transparent to a light red, each leg lasting 1000 ms.
        final ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, Color.rgb(241, 170, 170));
        colorAnim.setDuration(1000);
        colorAnim.setRepeatMode(ValueAnimator.REVERSE);
        // Repeat count 4 with REVERSE gives five legs (to red, back, to red, back, to red), after
        // which onAnimationEnd resets the background to transparent.
        colorAnim.setRepeatCount(4);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int col = (int) animator.getAnimatedValue();
                holder.mainLayout.setBackgroundColor(col);
            }
        });
        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        // Stored on the holder so the next bind can cancel it.
        holder.flashAnim = colorAnim;
        colorAnim.start();

        // The delay equals the full run, (4 + 1) × 1000 ms = 5000 ms, and the new Handler posts to
        // the looper of the thread that binds the row, which is the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked because another row's delayed task may already have raised latestTime
                // past this id.
                if (current.getId() > latestTime) {
                    latestTime = current.getId();
                }
            }
        }, (colorAnim.getRepeatCount() + 1) * colorAnim.getDuration());
    }

    private void onItemClicked(AccessLog current, View v) {
        // With no listener set, taps are ignored.
        if (listener != null) {
            listener.onItemClick(current);
        }
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * For example, setting this to the newest id already seen makes only later events flash.
     */
    public void setLatestTime(int latestTime) {
        this.latestTime = latestTime;
    }

    public class HistoryHolder extends RecyclerView.ViewHolder {

        TextView month, date, time, door, type;
        ImageView source;
        View card;
        TextView eventType, eventCause;
        LinearLayout typeSourceLayout;
        CoordinatorLayout mainLayout;
        /**
         * This row's current flash animation, or null if none has been started on this holder.
         */
        ValueAnimator flashAnim;

        public HistoryHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            month = itemView.findViewById(R.id.month);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
            door = itemView.findViewById(R.id.door);
            type = itemView.findViewById(R.id.type);
            source = itemView.findViewById(R.id.source);
            eventType = itemView.findViewById(R.id.eventType);
            eventCause = itemView.findViewById(R.id.eventCause);
            typeSourceLayout = itemView.findViewById(R.id.typeSourceLayout);
            mainLayout = itemView.findViewById(R.id.main);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(AccessLog event);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
