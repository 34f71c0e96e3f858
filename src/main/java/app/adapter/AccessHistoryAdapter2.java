/*
 * Binds AccessLog records into history rows, filling in name, time, direction, access point,
 * source icon and event label, and flashes rows whose id is above latestTime. On each bind it
 * reads the session user's roles and the groups list. From these it decides whether the viewer is
 * a site admin and which home sites they may inspect, and that state decides whether a row's
 * options text is active. Tapping options opens a popup whose item ids 1 and 2 are routed by
 * handleMenuItem to the AccessOptionListener given by the caller.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import app.model.AccessLog;
import app.model.OrgUnit;
import app.model.UserAccount;

import androidx.core.content.ContextCompat;

import app.main.AppUtils;

import app.session.SessionManager;

public class AccessHistoryAdapter2 extends RecyclerView.Adapter<AccessHistoryAdapter2.AccessHistoryViewHolder> {

    private static final String TAG = "x";
    public Context context;
    public List<AccessLog> events;
    public int viewType;
    /**
     * Set to true in onBindViewHolder when the session user has a role named site_admin; nothing
     * shown sets it back to false.
     */
    boolean siteAdmin = false;
    /**
     * Highest event id treated as already seen: rows with a larger id flash, and flashNewEvent
     * raises this value once the flash has run.
     */
    public int latestTime;
    UserAccount currentUser;
    public List<OrgUnit> groups;
    /**
     * Filled from groups during binding; a site admin gets user details only for users whose home
     * site id is in here.
     */
    private List<Integer> accessibleGroupIds = new ArrayList<>();
    private AccessOptionListener optionListener;

    /**
     * The events and groups lists are stored by reference, so later changes the caller makes to
     * them appear on the next bind.
     */
    public AccessHistoryAdapter2(Context context, List<AccessLog> events, int viewType, AccessOptionListener optionListener, List<OrgUnit> groups) {
        this.context = context;
        this.events = events;
        this.viewType = viewType;
        this.optionListener = optionListener;
        this.groups = groups;
    }

    private void showOptions(View v, AccessLog accessLog) {
        Log.d(TAG, "showOptions: CALLED");
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        // Non-admins always get the details item, but a site admin gets it only when the user's
        // home site is listed. Ids 1 and 2 must match the cases in handleMenuItem.
        if (!siteAdmin || accessibleGroupIds.contains(accessLog.getUser().getHomeSiteId()))
            popupMenu.getMenu().add(0, 1, 0, "Show user details");
        // Location is offered for geo access whatever the admin check says, so a restricted admin
        // on a geo row sees only this item.
        if ("geo".equals(accessLog.getAccessType()))
            popupMenu.getMenu().add(0, 2, 0, "Show Location");

        popupMenu.setOnMenuItemClickListener((item) -> handleMenuItem(accessLog, item));
        popupMenu.show();

    }


    private void flashNewEvent(AccessHistoryViewHolder holder, final AccessLog event) {

        // Animates the row background from 0 (transparent) to a fixed RGB color.
        ValueAnimator flashAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                0, Color.rgb(235, 170, 171));
        flashAnimator.setDuration(1000);
        // REVERSE with a repeat count of 4 gives five one-second passes (up, down, up, down, up),
        // after which onAnimationEnd resets the background to 0 so the row does not stay colored.
        flashAnimator.setRepeatMode(ValueAnimator.REVERSE);
        flashAnimator.setRepeatCount(4);
        flashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int animatedValue = (int) animator.getAnimatedValue();
                holder.mainLayout.setBackgroundColor(animatedValue);
            }
        });
        flashAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                holder.mainLayout.setBackgroundColor(0);
            }
        });
        // Kept on the holder so a later bind of the same holder can cancel a flash that is still
        // running.
        holder.flashAnim = flashAnimator;
        flashAnimator.start();

        // The delay is 1000 * (4 + 1) = 5000 ms, the full animation. Only then does latestTime
        // rise to this event's id, so a rebind within those five seconds still treats the event as
        // new.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (event.getId() > latestTime)
                    latestTime = event.getId();
            }
        }, flashAnimator.getDuration() * (flashAnimator.getRepeatCount() + 1));
    }


    /**
     * Restricted and normal clicks open the same popup; which items appear is decided inside
     * showOptions by the siteAdmin and access-type checks.
     */
    private void onRestrictedOptionsClick(AccessLog accessLog, View view) {
        showOptions(view, accessLog);
    }

    private void onOptionsClick(final AccessLog accessLog, View view) {
        showOptions(view, accessLog);
    }

    /**
     * Returns true for the two ids built in showOptions so the menu treats the click as handled;
     * any other id returns false.
     */
    private boolean handleMenuItem(AccessLog log, MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                optionListener.showUserDetails(log);
                return true;
            case 2:
                optionListener.showLocation(log);
                return true;
            default:
                return false;
        }

    }

    @Override
    public AccessHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history,
                parent, false);
        return new AccessHistoryViewHolder(view);
    }


    /**
     * Only events with a larger id flash: with 120 set, an event with id 121 flashes and one with
     * id 120 does not.
     */
    public void setLatestTime(int latestTime) {
        this.latestTime = latestTime;
    }


    public void setViewType(int viewType) {
        this.viewType = viewType;
    }


    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public void onBindViewHolder(AccessHistoryViewHolder holder, int position) {

        // Views changed below (hidden, retinted, resized) are not reset by later binds, so the
        // holder is kept from being recycled to another position.
        holder.setIsRecyclable(false);
        final AccessLog accessHistory = events.get(position);

        // Read on every bind, and the user value is dereferenced without a check, so the session
        // must hold a user before rows are bound.
        currentUser = SessionManager.getInstance().getUserAccount().getValue();
        for (int i = 0; i < currentUser.getUserInfo().getRoles().size(); i++) {

            String sRole = currentUser.getUserInfo().getRoles().get(i).getName();
            Log.d(TAG, "setItem: Role: " + sRole);
            if (sRole.equals("site_admin")) {
                siteAdmin = true;
            }
        }


        // Appends every group id on each bind; the later contains() checks only care whether an id
        // is present.
        for (int i = 0; i < groups.size(); i++)
            accessibleGroupIds.add(groups.get(i).getId());


        // A user with an empty name is shown by credential id instead.
        if (!accessHistory.getUser().getName().equals(""))
            holder.userNameView.setText(accessHistory.getUser().getName());
        else {
            Log.i(TAG, "onBindViewHolder: Access history credential Id @@@@@@" + accessHistory.getCredentialId());
            holder.userNameView.setText(accessHistory.getCredentialId());
        }

        holder.timeView.setText(accessHistory.getTimezonedAccess().getTime() + " (" + accessHistory.getTimezonedAccess().getTzAbbr() + ")");

        // A null or empty direction hides the view; otherwise it is shown upper-cased, so "entry"
        // becomes "ENTRY".
        if (accessHistory.getDirection() == null || "".equals(accessHistory.getDirection()))
            holder.entryTypeView.setVisibility(View.GONE);
        else
            holder.entryTypeView.setText(accessHistory.getDirection().toUpperCase());

        // Cancelling first also runs the end listener, which clears the background, before a new
        // flash may start for this row.
        if (holder.flashAnim != null)
            holder.flashAnim.cancel();
        if (accessHistory.getId() > latestTime)
            flashNewEvent(holder, accessHistory);

        // Forced visible before the text is chosen. A fire-alarm row shows panel and channel names
        // joined by "/", and a row with no access point gets empty text.
        holder.barrierNameView.setVisibility(View.VISIBLE);
        if ("geo".equals(accessHistory.getAccessType())) {
            holder.barrierNameView.setText("GPS Access");
        } else if (accessHistory.getEventType() != null && accessHistory.getEventType().equals("fire_alarm_triggered")) {
            holder.barrierNameView.setText(accessHistory.getFirePanel().getName() + "/" + accessHistory.getFirePanel().getChannelName());
        } else if (accessHistory.getAccessPoint() == null)
            holder.barrierNameView.setText(null);
        else {
            Log.d(TAG, "onBindViewHolder: AccessPointName: " + accessHistory.getAccessPoint() + " AccessPoint");
            holder.barrierNameView.setText(accessHistory.getAccessPoint().getName());
        }
        holder.barrierNameView.setTypeface(AppUtils.mediumTypeface);


        // The comparison ignores case, so "Entry" and "ENTRY" both give green. Null or any other
        // value gives black.
        if ("entry".equalsIgnoreCase(accessHistory.getDirection()))
            holder.entryTypeView.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
        else if ("exit".equalsIgnoreCase(accessHistory.getDirection()))
            holder.entryTypeView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        else
            holder.entryTypeView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        holder.userNameView.setTypeface(AppUtils.mediumTypeface);
        holder.timeView.setTypeface(AppUtils.regularTypeface);
        holder.entryTypeView.setTypeface(AppUtils.mediumTypeface);

        // The icon is chosen from the access type first; the event-type switch below may then
        // replace it, so that block must stay after this one.
        if (accessHistory.getAccessType() != null) {
            Log.d(TAG, "onBindViewHolder: Source: " + accessHistory.getAccessType());

            // The primary-color tint applies to every icon set here except the mobile click and
            // tap icons, which clear it to show their own colors.
            holder.sourceIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary));
            Log.d(TAG, "onBindViewHolder: Source: " + accessHistory.getAccessType());
            switch (accessHistory.getAccessType()) {
                case "card":
                    holder.sourceIcon.setImageResource(R.drawable.ic_nfc);
                    break;

                case "geo":
                    holder.sourceIcon.setImageResource(android.R.drawable.ic_dialog_map);
                    break;

                case "remote":
                    holder.sourceIcon.setImageResource(R.drawable.ic_cloud);
                    break;

                case "face":  /// Face access
                    holder.sourceIcon.setImageResource(R.drawable.face_icon);
                    break;

                case "fingerprint":  /// Finger print access
                    holder.sourceIcon.setImageResource(R.drawable.ic_fingerprint);
                    break;

                case "mobile":
                    Log.d(TAG, "onBindViewHolder: AccessMode: " + accessHistory.getMobileAccessMode());
                    if ("clicktoaccess".equalsIgnoreCase(accessHistory.getMobileAccessMode())) {
                        holder.sourceIcon.clearColorFilter();
                        holder.sourceIcon.setImageTintList(null);
                        holder.sourceIcon.setImageResource(R.drawable.click_to_access);
                    } else if ("taptoaccess".equalsIgnoreCase(accessHistory.getMobileAccessMode())) {
                        holder.sourceIcon.clearColorFilter();
                        holder.sourceIcon.setImageTintList(null);
                        holder.sourceIcon.setImageResource(R.drawable.tap_to_access);
                    } else holder.sourceIcon.setImageResource(R.drawable.ic_bluetooth);
                    break;

                default:  /// NA any other access type
                    holder.sourceIcon.setImageResource(R.drawable.na_icon_foreground);
            }
        } else {
            holder.sourceIcon.setImageResource(R.drawable.na_icon_foreground);
        }
        // Sets the event label, and several cases clear the tint and swap out the icon chosen
        // above.
        if (accessHistory.getEventType() != null) {
            switch (accessHistory.getEventType()) {
                case "authorised_access":
                    String nonAccessType = "";
                    // For authorised access the label depends on access type: app_remote and
                    // web_remote get their own icons and labels, and anything else reads "Auth
                    // Access".
                    switch (accessHistory.getAccessType()) {
                        case "app_remote":
                            nonAccessType = "App Remote";
                            holder.sourceIcon.clearColorFilter();
                            holder.sourceIcon.setBackgroundTintList(null);
                            holder.sourceIcon.setImageResource(R.drawable.ic_app_remote);
                            break;

                        case "web_remote":
                            nonAccessType = "Web Remote";
                            holder.sourceIcon.clearColorFilter();
                            holder.sourceIcon.setBackgroundTintList(null);
                            // Fixes the icon width at 24 dp, converted to pixels for this device's
                            // density.
                            holder.sourceIcon.getLayoutParams().width = AppUtils.dipToPixels(context.getResources(), 24);
                            holder.sourceIcon.setImageResource(R.drawable.ic_web_remote);
                            break;

                        default:
                            nonAccessType = "Auth Access";
                    }
                    holder.eventTypeView.setText(nonAccessType);
                    break;

                case "door_open_too_long":
                    holder.eventTypeView.setText("DOTL");
                    break;

                case "door_open_too_long_reset":
                    holder.eventTypeView.setText("DOTL-reset");
                    break;

                case "door_break_in":
                    holder.sourceIcon.clearColorFilter();
                    holder.sourceIcon.setBackgroundTintList(null);
                    holder.sourceIcon.setImageResource(R.drawable.door_break_in);
                    holder.eventTypeView.setText("Door Break-in");
                    break;

                case "door_break_in_reset":
                    holder.sourceIcon.clearColorFilter();
                    // This icon is decoded and scaled to 100 x 100 pixels instead of being set as
                    // a resource.
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.door_break_in_reset);
                    holder.sourceIcon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 100, 100, true));
                    holder.sourceIcon.setBackgroundTintList(null);
                    holder.eventTypeView.setText("Door Break-in reset");
                    break;

                case "fire_alarm_triggered":
                    holder.sourceIcon.clearColorFilter();
                    holder.sourceIcon.setBackgroundTintList(null);
                    holder.sourceIcon.setImageResource(R.drawable.ic_fire_24);
                    holder.eventTypeView.setText("Fire Alarm Triggered");
                    break;

                case "access_denied":
                    holder.eventCauseView.setVisibility(View.VISIBLE);
                    holder.eventCauseView.setText(accessHistory.getEventCause());
                    holder.eventTypeView.setText("Access Denied");
                    break;

                case "door_state_changed":
                    // This row shows only label and cause: the icon and direction are hidden, the
                    // label drops to 11 sp and the cause turns orange.
                    holder.eventTypeView.setTextSize(11);
                    holder.eventCauseView.setVisibility(View.VISIBLE);
                    holder.sourceIcon.setImageResource(0);
                    holder.sourceIcon.setVisibility(View.GONE);
                    holder.entryTypeView.setVisibility(View.GONE);
                    holder.eventCauseView.setText(accessHistory.getEventCause());
                    holder.eventCauseView.setTextColor(context.getResources().getColor(R.color.colorPrimaryOrange));
                    holder.eventTypeView.setText("Door State changed");
                    break;

                case "door_open":
                    holder.eventTypeView.setText("Door Open");
                    break;

                case "door_close":
                    holder.eventTypeView.setText("Door Close");
                    break;

                case "door_unlocked":
                    // Only a "fire" cause swaps in the fire icon; any other cause keeps the icon
                    // chosen by access type.
                    switch (accessHistory.getEventCause()) {
                        case "fire":
                            holder.sourceIcon.clearColorFilter();
                            holder.sourceIcon.setBackgroundTintList(null);
                            holder.sourceIcon.setImageResource(R.drawable.ic_fire_24);
                            break;

                        default:
                    }
                    holder.eventTypeView.setText("Door Unlocked");
                    break;

                case "exit_button":
                    holder.eventTypeView.setText("Exit Button");
                    break;

                default:
                    holder.eventTypeView.setText("");
                    break;

            }
        } else
            holder.eventTypeView.setVisibility(View.GONE);

        // A row with no event type ends here, so its options view keeps the state the layout gives
        // it.
        if (accessHistory.getEventType() == null) return;

        Log.d(TAG, "onBindViewHolder Access History @@@@@ accessHistory.getEventType(): " + accessHistory.getEventType());

        // Door and fire-alarm events get no options. Other events show options only for a real
        // user, meaning a user id other than 0.
        switch (accessHistory.getEventType()) {
            case "door_open":
            case "door_close":
            case "door_open_too_long":
            case "door_open_too_long_reset":
            case "door_break_in":
            case "door_break_in_reset":
            case "fire_alarm_triggered":
                holder.optionsView.setVisibility(View.GONE);
                break;

            default:
                if (accessHistory.getUser().getId() != 0) {
                    holder.optionsView.setVisibility(View.VISIBLE);
                    // A site admin viewing a user whose home site is not in accessibleGroupIds
                    // gets grey, unclickable options. The exception is geo access, where the popup
                    // still opens with only Show Location.
                    if (siteAdmin && !accessibleGroupIds.contains(accessHistory.getUser().getHomeSiteId())) {
                        if (!"geo".equals(accessHistory.getAccessType())) {
                            holder.optionsView.setTextColor(context.getResources().getColor(R.color.colorGreyLight));
                            holder.optionsView.setOnClickListener(null);

                        } else {
                            holder.optionsView.setTextColor(context.getResources().getColor(R.color.colorBlack));
                            holder.optionsView.setOnClickListener((v) -> onRestrictedOptionsClick(accessHistory, v));
                        }
                    } else {
                        holder.optionsView.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        holder.optionsView.setOnClickListener((v) -> onOptionsClick(accessHistory, v));

                    }
                } else holder.optionsView.setVisibility(View.GONE);
                break;
        }


    }

    /**
     * Implemented by the host to act on the two popup choices; the adapter only passes the clicked
     * log row through.
     */
    public interface AccessOptionListener {
        void showUserDetails(AccessLog log);

        void showLocation(AccessLog log);
    }
    /**
     * flashAnim holds this row's flash, if one has started, so onBindViewHolder can cancel it
     * before binding again.
     */
    public class AccessHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView userNameView, timeView, entryTypeView, barrierNameView, eventTypeView, optionsView, eventCauseView;
        ImageView sourceIcon;
        LinearLayout mainLayout;
        ValueAnimator flashAnim;

        public AccessHistoryViewHolder(View view) {
            super(view);
            userNameView = (TextView) view.findViewById(R.id.userName);
            timeView = (TextView) view.findViewById(R.id.time);
            entryTypeView = (TextView) view.findViewById(R.id.entryType);
            barrierNameView = (TextView) view.findViewById(R.id.barrierName);
            sourceIcon = (ImageView) view.findViewById(R.id.source);
            eventTypeView = (TextView) view.findViewById(R.id.eventType);
            optionsView = (TextView) view.findViewById(R.id.options);
            eventCauseView = (TextView) view.findViewById(R.id.eventCause);
            mainLayout = (LinearLayout) view.findViewById(R.id.main);
        }
    }
}
